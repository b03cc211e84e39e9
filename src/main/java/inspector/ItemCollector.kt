/*
 * Collects device snapshots from a flow and starts a device session for every emitted snapshot's
 * runner kind, without skipping repeats.
 */
package inspector

class ItemCollector(private val controller: InspectorController) : kotlinx.coroutines.flow.FlowCollector<DeviceSnapshot> {
    override suspend fun emit(value: DeviceSnapshot) { handleItem(value) }
    private fun handleItem(item: DeviceSnapshot) {
        controller.startDeviceSession(item.runnerKind)
    }
}
