package inspector

import kotlinx.coroutines.CoroutineScope

class FlowCollectJob(
    private val driver: UiDriver,
    private val owner: capture
) {
    suspend fun runCollect(scope: CoroutineScope) {
        // Collection suspends until the flow completes, and the scope parameter is not used here.
        driver.stateFlow().collect(StateCollector(owner))
    }
}
