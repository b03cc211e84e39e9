package inspector

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The Android driver the inspector reads the hierarchy through. */
enum class DriverKind {
    IN_APP_SDK, UIAUTOMATOR;

    companion object {
        val IN_APP = IN_APP_SDK
        val InApp = IN_APP_SDK
        val UiAutomator = UIAUTOMATOR
    }
}

/** The iOS runner the inspector captures through. */
enum class RunnerKind {
    IN_APP_SDK, XCUITEST;

    companion object {
        val InApp = IN_APP_SDK
        val RECORDABLE = IN_APP_SDK
        val XcuiTest = XCUITEST
    }
}

/** The inspector's settings and the device's state, as one value. */
data class DeviceSnapshot(
    val refreshIntervalMs: Long = 2_000L,
    /** Pause the mirror while a unit runs ([FlagStore]'s flag is set). */
    val pauseWhileRunning: Boolean = true,
    val driverKind: DriverKind = DriverKind.IN_APP_SDK,
    val driverAutoFallback: Boolean = true,
    val runnerKind: RunnerKind = RunnerKind.IN_APP_SDK,
    val runnerAutoFallback: Boolean = true,
    val keepRunnerRunning: Boolean = false,
    val splitGroupedCells: Boolean = false,
    /** Whether the inspected device is connected. */
    val connected: Boolean = false,
) {
    val interval: Long get() = refreshIntervalMs
    val isDriverReady: Boolean get() = pauseWhileRunning
    val isSafetyAvailable: Boolean get() = runnerAutoFallback
    val isAvailable: Boolean get() = connected

    fun driverKind(): DriverKind = driverKind
    fun activeDriver(): DriverKind = driverKind
    fun autoFallbackEnabled(): Boolean = driverAutoFallback
    fun runner(): RunnerKind = runnerKind
    fun session(): RunnerKind = runnerKind
    fun recording(): Boolean = connected
}

/** The store the settings popup writes and the capture reads. */
object DeviceStateHolder {
    private val mutableState = MutableStateFlow(DeviceSnapshot())

    @get:JvmName("stateFlowValue")
    val state: StateFlow<DeviceSnapshot> = mutableState.asStateFlow()
    val stateFlow: StateFlow<DeviceSnapshot> get() = state
    val snapshot: StateFlow<DeviceSnapshot> get() = state
    val device: StateFlow<DeviceSnapshot> get() = state
    val session: StateFlow<DeviceSnapshot> get() = state

    fun state(): StateFlow<DeviceSnapshot> = state
    fun getState(): StateFlow<DeviceSnapshot> = state

    fun setInterval(value: Long) = mutableState.update { it.copy(refreshIntervalMs = value) }
    fun setPauseWhileRunning(value: Boolean) = mutableState.update { it.copy(pauseWhileRunning = value) }
    fun setDriverKind(value: DriverKind) = mutableState.update { it.copy(driverKind = value) }
    fun setDriverAutoFallback(value: Boolean) = mutableState.update { it.copy(driverAutoFallback = value) }
    fun setRunnerKind(value: RunnerKind) = mutableState.update { it.copy(runnerKind = value) }
    fun setRunnerAutoFallback(value: Boolean) = mutableState.update { it.copy(runnerAutoFallback = value) }
    fun setKeepRunnerRunning(value: Boolean) = mutableState.update { it.copy(keepRunnerRunning = value) }
    fun setSplitGroupedCells(value: Boolean) = mutableState.update { it.copy(splitGroupedCells = value) }
    fun setConnected(value: Boolean) = mutableState.update { it.copy(connected = value) }
}

typealias DriverSessionStore = DeviceStateHolder

/** What the host can drive. */
object PlatformInfo {
    /** iOS needs Apple's tools: a Mac, or `xcrun` on PATH. */
    val isIos: Boolean by lazy {
        System.getProperty("os.name").orEmpty().startsWith("Mac") ||
            File(ge.devtool.app.util.ProcessRunner.resolveCommand("xcrun")).isFile
    }
}
