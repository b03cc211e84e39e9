package inspector

class SelectionCollector(private val controller: InspectorController) : kotlinx.coroutines.flow.FlowCollector<DeviceSnapshot> {
    private var started: Boolean = false
    private var lastSelection: Pair<RunnerKind, Boolean>? = null
    override suspend fun emit(value: DeviceSnapshot) { onSelection(value) }
    private suspend fun onSelection(item: DeviceSnapshot) {
        val pair: Pair<RunnerKind, Boolean> = Pair(item.runnerKind, item.connected)
        // The first snapshot only records a baseline, so the initial selection never triggers a
        // capture.
        if (!started) { started = true; lastSelection = pair; return }
        // Repeated identical snapshots are ignored; only a change in runner or connection flag
        // proceeds.
        if (pair == lastSelection) return
        // Safe to dereference: the baseline was set on the first emission above.
        val runnerUnchanged: Boolean = pair.first == lastSelection!!.first
        // The baseline updates before the platform and connection checks, so changes skipped there
        // are not replayed later.
        lastSelection = pair
        if (!controller.isIos()) return
        if (!DeviceStateHolder.state.value.connected) return
        // A runner switch notifies the session helper and captures for the new runner, then stops.
        if (!runnerUnchanged) { controller.sessionHelper.setContext(item.runnerKind); controller.captureEngine.switchMode(item.runnerKind); return }
        // With the runner unchanged, only a connection-flag change on the in-app runner is
        // captured.
        if (item.runnerKind == RunnerKind.IN_APP_SDK) { controller.captureEngine.checkInAppSdk(item.connected) }
    }
}

