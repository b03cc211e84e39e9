/*
 * Mirrors the driver's connection-state flow into shared inspector state. runCollect collects
 * driver.connectionState with a StateCollector, which writes every emitted stage into owner.
 * runCollect suspends for as long as that flow keeps emitting.
 */
package inspector

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class FlowCollectJob(
    private val driver: UiDriver,
    private val owner: InspectorState
) {
    suspend fun runCollect(scope: CoroutineScope) {
        driver.connectionState.collect(StateCollector(owner))
    }
}

/** Copies the driver's connection stage into [owner]. */
class StateCollector(private val owner: InspectorState) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // Each emission overwrites the previous value, so only the latest stage is kept.
        owner.connectionState.value = value
    }
}
