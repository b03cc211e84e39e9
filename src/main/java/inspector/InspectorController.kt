package inspector

import androidx.compose.ui.graphics.ImageBitmap

import ge.devtool.app.iosdriver.WdaGateBusyException
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.supervisedScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the UI-hierarchy inspector: owns the screen and node state flows and
 * runs the capture loop through its collaborators.
 */
class InspectorController(
    private val serial: String? = null,
    private val platform: DevicePlatform = DevicePlatform.ANDROID,
    private val isPhysicalIos: Boolean = false,
    private val bundleId: String = "",
) {

    private val scope = supervisedScope()
    private val state = InspectorState()

    internal val hierarchyFetcher = HierarchyCapturer(serial, bundleId, state, scope)
    internal val captureEngine = IosDriverMode(isPhysicalIos, bundleId, state)

    /** Capture-dispatch collaborators. */
    internal val screenshotCapturer = IosScreenshotCapture(
        serial,
        isPhysicalIos,
        state,
        { stopCapturing() },
    )
    internal val hierarchyCaptor = HierarchyCaptor(
        serial,
        isPhysicalIos,
        bundleId,
        state,
    )
    private val frameCapture = ScreenshotCapture(
        screenshotCapturer,
        hierarchyCaptor,
        isPhysicalIos,
        state,
    )

    // --- StateFlow exposures (delegated from InspectorState) ---

    val screenshot: StateFlow<ImageBitmap?> = state.screenshot.asStateFlow()
    val screenWidth: StateFlow<Int> = state.width.asStateFlow()
    val screenHeight: StateFlow<Int> = state.height.asStateFlow()
    val nodes: StateFlow<List<InspectorNode>> = state.nodes.asStateFlow()
    val selectedNode: StateFlow<InspectorNode?> = state.selectedNode.asStateFlow()
    val hoveredNode: StateFlow<InspectorNode?> = state.hoveredNode.asStateFlow()
    val isCapturing: StateFlow<Boolean> = state.isCapturing.asStateFlow()
    val statusMessage: StateFlow<String?> = state.statusMessage.asStateFlow()
    val warningMessage: StateFlow<String?> = state.warningMessage.asStateFlow()
    val isPaused: StateFlow<Boolean> = state.isPaused.asStateFlow()
    val composeCount: StateFlow<Int> = state.composeCount.asStateFlow()
    val appIds: StateFlow<List<String>> = state.appIds.asStateFlow()
    val sourceLabel: StateFlow<String> = state.sourceLabel.asStateFlow()
    val connectionState: StateFlow<ConnectionState> = state.connectionState.asStateFlow()
    val connectedSdk: StateFlow<String?> = state.connectedSdk.asStateFlow()
    val driverVersion: StateFlow<String?> = state.driverVersion.asStateFlow()
    val outdatedSdk: StateFlow<OutdatedSdk?> = state.outdatedSdk.asStateFlow()
    val latencyStats: StateFlow<LatencyStats?> = state.latencyStats.asStateFlow()
    val driverMismatch: StateFlow<Boolean> = combine(
        state.connectedSdk,
        DeviceStateHolder.state,
    ) { connectedSdkTag, dev ->
        val targetSdkTag = sdkTag(dev.driverKind)
        // True only when both tags are known and differ; a null on either side (no connected tag
        // yet, or DriverKind.UIAUTOMATOR) always yields false.
        connectedSdkTag != null && targetSdkTag != null && connectedSdkTag != targetSdkTag
    }.stateIn(scope, SharingStarted.Eagerly, initialValue = false)

    private var captureJob: Job? = null
    /**
     * Guards a single capture execution. Each tick is skipped (an attempt, not a
     * queue) when a capture is already running.
     */
    private val captureLock = ExclusiveRunner()
    /**
     * Delay between capture ticks. Seeded from the device state; the device-state
     * observer started in [init] keeps it live.
     */
    @Volatile
    var interval: Long = DeviceStateHolder.state.value.refreshIntervalMs
        private set

    /**
     * Set when this controller turned [InspectorState.isPaused] on in response to
     * the global flag, so only that case is turned off again when the flag clears.
     */
    @Volatile
    private var ownsPause: Boolean = false

    init {
        // Keep the capture interval in sync with the device state.
        scope.launch {
            DeviceStateHolder.state.collect { dev ->
                interval = dev.refreshIntervalMs
            }
        }

        // The pause follows the global flag (see [observeRecordingFlag]).
        scope.launch { observeRecordingFlag() }
        scope.launch { watchDeviceStateChanges() }
    }

    /** Tracks the device-session job. */
    internal val sessionHelper = ContextJobCache()
    /**
     * Exposed read-only; only state writes change it.
     */
    val isAccessibilityEnabled: StateFlow<Boolean> = state.isAccessibilityEnabled.asStateFlow()

    fun isIos(): Boolean = platform == DevicePlatform.IOS

    /**
     * Only IN_APP_SDK has a tag; UIAUTOMATOR maps to null, which keeps the derived flag false.
     */
    private fun sdkTag(kind: DriverKind): String? = when (kind) {
        DriverKind.IN_APP_SDK -> "in-app-sdk"
        DriverKind.UIAUTOMATOR -> null
    }

    /** Start the capture tick loop. */
    fun startCapturing() {
        // Calling start twice while the loop runs is a no-op, so only one loop job exists.
        if (captureJob?.isActive == true) return
        AppLogger.i("Inspector", "startCapturing: platform=$platform serial=$serial isPhysicalIos=$isPhysicalIos")
        state.isCapturing.value = true
        state.clearMessages()

        if (isIos()) {
            // ensureJob is given the current runner kind and startDeviceSession; the loop starts
            // without waiting for the job.
            sessionHelper.ensureJob(DeviceStateHolder.state.value.runnerKind, ::startDeviceSession)
        }

        // One tick every [interval]; no tick is started while paused.
        captureJob = scope.launch {
            while (isActive) {
                // The tick is launched as a child instead of run inline, so a slow capture never
                // stretches the loop period; overlapping ticks are dropped by captureLock in
                // runCaptureTick.
                if (!state.isPaused.value) launch { runCaptureTick() }
                // interval is read on every pass, so a change from the device state applies from
                // the next delay.
                delay(interval)
            }
        }
    }

    /** Manual refresh. */
    fun refresh() {
        if (!canCapture()) return
        val sessionJob = if (isIos()) {
            // Unlike startCapturing, the returned job is kept so the tick below can join it. On
            // Android this is null and the tick runs at once.
            sessionHelper.reuseOrLaunch(DeviceStateHolder.state.value.runnerKind, ::startDeviceSession)
        } else null
        scope.launch {
            // The capture waits for the device session job to finish so the engine has its device
            // id and context first, then canCapture is checked again because the flags may have
            // changed while waiting.
            sessionJob?.join()
            if (canCapture()) runCaptureTick()
        }
    }

    /**
     * Whether a fresh capture may start now: not while paused and not
     * while the global [FlagStore.flag] is set.
     */
    internal fun canCapture(): Boolean =
        !state.isPaused.value && !FlagStore.flag.value


    /**
     * Resolves the device serial (looked up when none was given and the device is not
     * a physical iPhone), hands it to [captureEngine] and [sessionHelper] and, when one
     * is found, switches [captureEngine] to the context for [kind].
     */
    internal fun startDeviceSession(kind: RunnerKind): Job {
        // The warm-up runs in parallel with the session job and is not awaited by it.
        if (!isPhysicalIos) scope.launch(Dispatchers.IO) { DeviceProbe.warmUp() }
        return scope.launch {
            // A given serial is used as is; a physical iPhone without one keeps a null serial and
            // no lookup is tried.
            val resolvedSerial = serial ?: if (!isPhysicalIos)
                withContext(Dispatchers.IO) { DeviceProbe.findSerial() }
            else
                null
            captureEngine.setDeviceId(resolvedSerial)
            // A null serial marks the session invalid and leaves the engine's mode unchanged.
            sessionHelper.setValid(resolvedSerial != null)
            if (resolvedSerial != null) {
                val ctx = sessionHelper.resolveContext(kind)
                captureEngine.switchMode(ctx)
            }
        }
    }

    fun stopCapturing() {
        // Cancelling the loop also cancels its child ticks; ticks started by refresh or
        // requestCaptureTick run in the scope and are not cancelled here.
        captureJob?.cancel()
        captureJob = null
        state.isCapturing.value = false
    }

    fun togglePause() {
        state.isPaused.value = !state.isPaused.value
    }

    /** Public capture-tick entry; runs the same tick the capture loop runs. */
    fun requestCaptureTick() {
        scope.launch { runCaptureTick() }
    }

    /**
     * Shared capture-tick body. Skipped when a previous capture is still running.
     */
    internal suspend fun runCaptureTick() {
        // runIfIdle returns false when another capture holds the lock, so loop, manual and public
        // ticks never run two captures at once.
        if (!captureLock.runIfIdle { captureSafely() })
            AppLogger.d("Inspector", "capture tick skipped: previous capture still running")
    }

    fun moveNode(screenX: Int, screenY: Int) {
        // A hit test against the current node list; a miss sets the selection to whatever hitTest
        // returns for no match.
        state.selectedNode.value = ElementHitTester.hitTest(state.nodes.value, screenX, screenY)
    }

    fun refreshAll() {
        scope.launch {
            captureEngine.pairInAppSdk()
            runCaptureTick()
        }
    }

    fun clearNodes() {
        state.selectedNode.value = null
    }

    /** Errors inside [captureFrame] are reported to the status bar instead of propagating. */
    private suspend fun captureSafely() {
        try {
            captureFrame()
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is cooperative — propagate, never swallow.
            throw e
        } catch (e: Exception) {
            // Any other failure is shown in the status bar and the loop keeps ticking.
            state.showStatus("Capture error: ${e.message}")
        }
    }

    /**
     * Captures one frame (screenshot and hierarchy) for the current platform.
     */
    private suspend fun captureFrame(): Unit = coroutineScope {
        when (platform) {
            DevicePlatform.ANDROID -> {
                // Screenshot and hierarchy are fetched concurrently.
                val screenJob = async(Dispatchers.IO) { ScreenshotTask(this@InspectorController).launchScreenshot(this) }
                val nodesJob = async(Dispatchers.IO) { HierarchyTask(this@InspectorController).launchHierarchy(this) }
                // Both results are awaited inside coroutineScope; each task shows its own failure
                // (runTimedCapture), so the other part of the frame still runs.
                screenJob.await()
                nodesJob.await()
            }
            DevicePlatform.IOS -> {
                captureEngine.recoverInAppSdk()

                // No in-app session while the iOS device is busy: skip this frame.
                if (captureEngine.getInAppSession() == null && RunnerManager.isChannelClosed()) {
                    AppLogger.d("Inspector", "capture tick skipped: iOS device busy")
                    return@coroutineScope
                }
                // The session is read again instead of reusing the check above, because
                // recoverInAppSdk may have changed it.
                val session = captureEngine.getInAppSession()
                if (session != null && captureEngine.isFallbackEnabled()) {
                    // A false result from the combined capture is taken as the in-app SDK having
                    // stopped.
                    if (!frameCapture.captureScreenshot(session))
                        captureEngine.reportInAppSdkStopped()
                } else {
                    // No session (or fallback disabled): capture screenshot and
                    // hierarchy separately.
                    runTimedCapture("Screenshot") { screenshotCapturer.captureScreenshot(session) }
                    runTimedCapture("Hierarchy") { hierarchyCaptor.captureHierarchy(session) }
                }
                // Runs after every iOS frame that is not skipped, whichever capture path was
                // taken.
                captureEngine.refreshConnectionState()
            }
        }
    }

    internal suspend fun runTimedCapture(label: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation must be rethrown before the generic catch below, which would otherwise
            // swallow it.
            throw e
        } catch (e: WdaGateBusyException) {
            // A busy gate is routine, so it is only logged and the status bar is not touched.
            AppLogger.d("Inspector", "$label skipped: ${e.message}")
        } catch (e: Exception) {
            // A failure of one part is reported alone; the other part of the frame still runs.
            state.showStatus("$label: ${e.message}")
        }
    }

    /**
     * Runs for the controller's whole lifetime, independent of the capture loop, and
     * mirrors the global flag onto [InspectorState.isPaused] while the driver is
     * ready (see [ownsPause]).
     */
    private suspend fun observeRecordingFlag() {
        FlagStore.flag.collect { recording ->
            if (!DeviceStateHolder.state.value.pauseWhileRunning) {
                return@collect
            }

            if (recording) {
                // If already paused, ownership is not taken, so clearing the flag
                // later leaves the user's setting alone.
                if (!state.isPaused.value) {
                    // Flag set while idle: pause and own the pause.
                    ownsPause = true
                    state.isPaused.value = true
                }
            } else if (ownsPause) {
                // Flag cleared: release the pause this controller turned on.
                ownsPause = false
                state.isPaused.value = false
            }
        }
    }

    private suspend fun watchDeviceStateChanges() {
        // The iOS runner switch and in-app SDK check run first, then the refresh below.
        val selection = SelectionCollector(this)
        var initialSeen = false
        // Seeded before collecting so the comparison has a baseline from the first emission.
        var previousDriver: Pair<RunnerKind, Boolean> = DeviceStateHolder.state.value.let {
            it.runnerKind to it.connected
        }
        DeviceStateHolder.state.collect { dev ->
            selection.emit(dev)
            val driver = dev.runnerKind to dev.connected
            // The first emission of a StateFlow repeats the value seeded above, so it is only
            // recorded; refreshAll fires only on a later change of runner kind or connection.
            val driverChanged = driver != previousDriver
            previousDriver = driver

            if (!initialSeen) {
                initialSeen = true
            } else if (driverChanged) refreshAll()
        }
    }

    fun stopForDevice() {
        stopCapturing()
        RunnerManager.stopIfDeviceUnavailable()
    }

    fun disposeSession() {
        stopCapturing()
        hierarchyFetcher.driverController.clearPendingTarget()
        // Cancelling the scope ends the observers started in init; the controller cannot be
        // restarted after this.
        scope.cancel()
    }

    fun shutdown() {
        // The device is stopped before the session is disposed, so the runner pool is checked
        // while the scope is still alive.
        stopForDevice()
        disposeSession()
    }

    fun setSelectedNode(node: InspectorNode?) {
        state.hoveredNode.value = node
    }

    companion object
}
