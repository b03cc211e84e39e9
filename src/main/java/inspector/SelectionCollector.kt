package inspector

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SelectionCollector(private val controller: InspectorController) : kotlinx.coroutines.flow.FlowCollector<DeviceSnapshot> {
    private var started: Boolean = false
    private var lastSelection: Pair<RunnerKind, Boolean>? = null
    override suspend fun emit(value: DeviceSnapshot) { onSelection(value) }
    private suspend fun onSelection(item: DeviceSnapshot) {
        val pair: Pair<RunnerKind, Boolean> = Pair(item.runner(), item.recording())
        // The first snapshot only records a baseline, so the initial selection never triggers a
        // capture.
        if (!started) { started = true; lastSelection = pair; return }
        // Repeated identical snapshots are ignored; only a change in runner or recording flag
        // proceeds.
        if (pair == lastSelection) return
        // Safe to dereference: the baseline was set on the first emission above.
        val runnerUnchanged: Boolean = pair.first == lastSelection!!.first
        // The baseline updates before the platform and recording checks, so changes skipped there
        // are not replayed later.
        lastSelection = pair
        if (!controller.isIos()) return
        if (!controller.store.recording.value) return
        // A runner switch notifies the session helper and captures for the new runner, then stops.
        if (!runnerUnchanged) { controller.sessionHelper.onRunnerChanged(item.runner()); controller.captureEngine.capture(item.runner()); return }
        // With the runner unchanged, only a recording-flag change on a recordable runner is
        // captured.
        if (item.runner() == RunnerKind.RECORDABLE) { controller.captureEngine.capture(item.recording()) }
    }
}

/** The store's connection flag as this observer reads it: whether the inspected device is connected now. */
private val DeviceStateHolder.recording: StateFlow<Boolean> get() = MutableStateFlow(state.value.connected)

/** A runner switch: the engine changes to [mode]. */
private suspend fun IosDriverMode.capture(mode: RunnerKind) = switchMode(mode)

/** A connection change on the in-app runner: the engine checks (or promotes) its in-app SDK session. */
private suspend fun IosDriverMode.capture(reachable: Boolean) = checkInAppSdk(reachable)
