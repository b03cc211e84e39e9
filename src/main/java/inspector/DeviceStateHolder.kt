package inspector

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The Android driver the inspector reads the hierarchy through. */
enum class DriverKind {
    IN_APP_SDK, UIAUTOMATOR
}

/** The iOS runner the inspector captures through. */
enum class RunnerKind {
    IN_APP_SDK, XCUITEST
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
)

/** The store the settings popup writes and the capture reads. */
object DeviceStateHolder {
    /**
     * Every setter goes through update, which retries on a concurrent write, so two setters racing
     * keep both changes.
     */
    private val mutableState = MutableStateFlow(DeviceSnapshot())

    /**
     * A read-only view; writes go only through the setters below.
     */
    val state: StateFlow<DeviceSnapshot> = mutableState.asStateFlow()

    /**
     * The value is stored as given; nothing here checks its range.
     */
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

/** What the host can drive. */
object PlatformInfo {
    /** iOS needs Apple's tools: a Mac, or `xcrun` on PATH. */
    val isIos: Boolean by lazy {
        // Evaluated once per process, so a PATH change later is not seen. A missing os.name reads
        // as empty, which is not a Mac, and leaves the xcrun check.
        System.getProperty("os.name").orEmpty().startsWith("Mac") ||
            File(ge.devtool.app.util.ProcessRunner.resolveCommand("xcrun")).isFile
    }
}
