package inspector

import ge.devtool.app.iosdriver.WdaGateBusyException
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.supervisedScope
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.jvm.Synchronized
import kotlin.jvm.Volatile

/**
 * Manages the Devtool iOS WDA runner and provides access to its
 * view hierarchy and screenshot endpoints.
 *
 * Responsibilities:
 * - Launch the WDA runner via the `WdaRunner` abstraction.
 * - Track whether the runner is active and restart it when it stops answering.
 * - Expose runner state/endpoint metadata.
 */
object RunnerManager {
    private const val LOG_TAG = "RunnerManager"

    /**
     * Default endpoint used until a runner is marked active; physical runners may report another
     * base URL.
     */
    private val port = XcodebuildRunner.RUNNER_PORT
    private val baseUrl = "http://localhost:$port"
    private var activeUrl: String? = null   // base URL of the active runner, or null
    private val scope = supervisedScope(Dispatchers.IO)

    // Runner selection: simulator path is the default; physical devices are
    // routed explicitly based on the selected device.
    private val simulatorRunner: WdaRunner = WdaSimulatorRunner(
        resourceDir = File(AppPaths.dataDir, "ios-driver")
    )
    // Physical-device runner is created lazily, on first use.
    private val physicalRunner: WdaPhysicalRunner by lazy {
        WdaPhysicalRunner(
            resourceDir = File(AppPaths.dataDir, "ios-driver")
        )
    }

    private var runner: WdaRunner? = null          // currently selected runner instance
    private var udid: String? = null            // device this runner targets
    private var physical: Boolean = false          // whether this runner targets a physical device
    private var runnerJob: Job? = null             // background launch coroutine
    @Volatile
    private var runnerActive = false
    @Volatile
    private var launchingNow = false
    private val launchingFlow = MutableStateFlow(false)
    val launchingState: StateFlow<Boolean> = launchingFlow.asStateFlow()
    private val endpointFlow = MutableStateFlow<String?>(null)
    val endpointState: StateFlow<String?> = endpointFlow.asStateFlow()
    private val errorFlow = MutableStateFlow<String?>(null)
    val errorState: StateFlow<String?> = errorFlow.asStateFlow()

    /** Chooses the runner for a physical device or the simulator. */
    internal var runnerFactory: (physical: Boolean) -> WdaRunner = { isPhysical ->
        if (isPhysical) physicalRunner else simulatorRunner
    }

    @Volatile private var consecutiveFailures = 0
    @Volatile private var busy = false

    /**
     * Session of the current runner incarnation; requests run through its gate
     * while the runner is active.
     */
    @Volatile private var session: WdaSession? = null

    /** True when the request channel of the current device is closed. */
    fun isChannelClosed(): Boolean = requestChannel().isClosed

    private val busyFlow = MutableStateFlow(false)
    val busyState: StateFlow<Boolean> = busyFlow.asStateFlow()

    /**
     * Limits how often the runner is auto-restarted. Reset on an explicit
     * start/stop and on a successful hierarchy request.
     */
    private val restartBudget = DriverRestartGuard()
    private val budgetStatus: StateFlow<String?> = restartBudget.status

    init {
        // Stop the runner when the JVM shuts down without an explicit stop, unless the settings keep it running on close.
        Runtime.getRuntime().addShutdownHook(Thread({ runCatching { if (!DeviceStateHolder.state.value.keepRunnerRunning) stopRunner() } }, "wda-shutdown"))
    }

    // ── Accessors ─────────────────────────────────────────────────

    val isRunnerActive: Boolean get() = runnerActive && runner?.failure() == null

    fun isLaunching(): Boolean = launchingNow

    /**
     * The volatile field serves synchronous reads and the flow serves observers; both are written
     * together so they never disagree for long.
     */
    private fun setLaunching(value: Boolean) {
        launchingNow = value
        launchingFlow.value = value
    }

    /**
     * Falls back to the default localhost URL whenever no runner has been marked active.
     */
    private fun currentBaseUrl(): String = activeUrl ?: baseUrl

    // ── Runner launch ──────────────────────────────────────


    fun startRunner(
        udid: String,
        physical: Boolean,
    ) {
        // Only this entry point and stopRunner refill the budget. autoRestart calls launchRunner
        // directly, so its attempts keep counting.
        restartBudget.reset()
        launchRunner(udid, physical)
    }


    /**
     * Shares the object lock with teardown, markRunnerActive and autoRestart, so target fields and
     * the runner reference change together.
     */
    @Synchronized
    private fun launchRunner(
        udid: String,
        physical: Boolean,
    ) {
        // Asking again for the device and mode that are already active does nothing, so callers
        // can invoke startRunner repeatedly without restarting the runner.
        if (this.udid == udid && this.physical == physical && isRunnerActive) return

        // The old runner is only stopped when the target changes. For the same device it is left
        // running and a new launch job starts it again.
        if (runner != null && (this.udid != udid || this.physical != physical)) {
            runCatching { runner?.stop() }
        }

        this.udid = udid
        this.physical = physical

        val config = runnerFactory(physical)
        this.runner = config
        // Fresh session for this incarnation. The channel is resolved on each use.
        //
        // `runner` and `udid` move on a device switch; boot captures the incarnation
        // it was called for and bails out if the runner has since been replaced, so a
        // replaced runner is never marked active.
        session = WdaSession(
            udid = udid,
            runner = config,
            channel = ::requestChannel,
            boot = { bootRunner(udid, physical, config) },
        )

        // Cancel any existing launch job
        runnerJob?.cancel()
        // The launch job clears active state and the endpoint before starting, so until
        // markRunnerActive succeeds, requests use the default base URL and bypass the session
        // gate.
        runnerJob = scope.launch {
            runnerActive = false
            setLaunching(true)
            activeUrl = null
            endpointFlow.value = null
            // Start failures are captured rather than thrown, so a failed launch ends with
            // launching false and the message on errorState, and never reaches the supervised
            // scope.
            val startResult = runCatching { config.start(udid) }
            if (startResult.isSuccess) {
                // markRunnerActive may still decline if this runner was replaced while it was
                // starting.
                markRunnerActive(udid, physical, config)
            }
            startResult.onFailure { e ->
                AppLogger.e(LOG_TAG, "Failed to start Devtool iOS WDA runner: ${e.message}", e)
                errorFlow.value = e.message ?: "Unknown error"
            }
            setLaunching(false)
        }
    }

    /**
     * Boot hook of the session: starts [config] for [udid] and marks it active.
     * Start failures are published on [errorState] and rethrown.
     */
    private fun bootRunner(udid: String, physical: Boolean, config: WdaRunner) {
        // Cleared first so that, while booting, isRunnerActive is false and requests use the short
        // probe timeout.
        runnerActive = false
        setBusy(true)
        try {
            config.start(udid)
            markRunnerActive(udid, physical, config)
        } catch (e: Exception) {
            errorFlow.value = e.message ?: "Unknown error"
            // Rethrown after publishing so the session's caller sees the boot failure; the finally
            // block still clears busy on both paths.
            throw e
        } finally {
            setBusy(false)
        }
    }

    /**
     * Flips the runner to active for [config] only while it is *still* the selected
     * runner of the device it was launched for. A runner that comes up after a
     * device switch is not marked active.
     */
    private fun markRunnerActive(udid: String, physical: Boolean, config: WdaRunner) {
        // Same lock as launchRunner and teardown, so the identity check and the activation cannot
        // interleave with a runner switch.
        synchronized(this) {
            // Identity check, not equality: a runner that finishes starting after a device switch
            // or teardown no longer matches `runner` and is dropped here, so a replaced runner
            // never becomes active.
            if (this.udid != udid || runner !== config) {
                AppLogger.i(LOG_TAG, "Runner for $udid came up after the inspector moved on; not marking it active")
                return
            }
            // A physical runner reports its own base URL; the simulator is reached on localhost at
            // the fixed runner port.
            activeUrl = if (physical) physicalRunner.baseUrl() else baseUrl
            AppLogger.i(LOG_TAG, "Devtool iOS WDA runner is active at $activeUrl (physical=$physical)")
            runnerActive = true
            // The failure streak starts again from zero on every activation.
            consecutiveFailures = 0
            errorFlow.value = null
        }
        // Resolved outside the lock since it queries the runner.
        endpointFlow.value = resolveEndpoint()
    }

    /** Queries the runner at the current base URL for its endpoint description. */
    private fun resolveEndpoint(): String? = WdaClient.fetchRunnerVersion(currentBaseUrl())

    /** Stops the runner (user navigated away, cleanup). Resets budget. */
    fun stopRunner() {
        // An explicit stop refills the auto-restart budget, like an explicit start.
        restartBudget.reset()
        teardown()
    }

    @Synchronized
    private fun teardown() {
        // The job is cancelled first so a pending launch does not go on to mark anything active.
        runnerJob?.cancel()
        runnerJob = null
        udid = null
        physical = false
        activeUrl = null
        runnerActive = false
        session = null
        setLaunching(false)
        consecutiveFailures = 0
        endpointFlow.value = null
        errorFlow.value = null
        // The field is cleared before the old runner is stopped, so a launch finishing meanwhile
        // fails the identity check in markRunnerActive.
        val current = runner
        runner = null
        runCatching { current?.stop() }
    }

    /**
     * Stops the runner if the current device is no longer available/connected.
     * Called when the set of connected devices changes.
     */
    fun stopIfDeviceUnavailable() {
        val currentDevice = DeviceStateHolder.state.value
        // Both conditions must hold; with keepRunnerRunning on, the runner survives a disconnect.
        if (!currentDevice.connected && !currentDevice.keepRunnerRunning) {
            stopRunner()
        }
    }


    // ── Self-healing ───────────────────────────────────────────────

    /** Number of consecutive hierarchy request failures. */
    fun getConsecutiveFailures(): Int = consecutiveFailures

    /**
     * Whether the proxy is in the middle of an auto-restart.
     * When true, callers should skip requests and keep the last-good dump.
     */
    val isBusy: Boolean get() = busy

    private fun setBusy(value: Boolean) {
        busy = value
        busyFlow.value = value
    }

    /** Restart budget status text. */
    fun getBudgetStatus(): StateFlow<String?> = budgetStatus

    /**
     * Stops and restarts the WDA runner for the current device.
     *
     * The restart itself runs asynchronously.
     * Called when [consecutiveFailures] hits the threshold.
     *
     * **Budget:** Only as many attempts as the restart budget allows per
     * [startRunner] reset. After that, [startRunner] must be called again
     * (e.g. when the user explicitly asks to start the inspector).
     */
    fun autoRestart() {
        // The device and mode are read before taking the lock, so they capture the target of the
        // runner that kept failing.
        val deviceUdid = udid ?: return
        val usePhysical = physical

        synchronized(this) {
            // Prevent overlapping restarts
            if (busy || launchingNow) return

            // Each successful call here uses up one attempt of the budget.
            if (!restartBudget.tryRestart()) {
                AppLogger.e(
                    LOG_TAG,
                    "Auto-restart budget exhausted (${restartBudget.restartCount} attempts). " +
                            "Giving up."
                )
                return
            }

            // Busy is set inside the lock, so a second autoRestart arriving before the coroutine
            // starts sees it and returns.
            setBusy(true)
        }

        AppLogger.w(
            LOG_TAG,
            "Auto-restarting WDA runner after $consecutiveFailures consecutive failures " +
                    "(attempt ${restartBudget.restartCount}/${restartBudget.maxRestarts}, " +
                    "udid=$deviceUdid, physical=$usePhysical)"
        )

        // The restart runs on the IO scope, so the failing request's thread returns at once with
        // null.
        scope.launch {
            try {
                // 1. Tear down current runner
                teardown()

                // 2. Start a fresh runner (won't reset budget)
                launchRunner(deviceUdid, usePhysical)
            } finally {
                // Busy is cleared when launchRunner returns, which is right after the launch job
                // is queued, not when the runner is actually up; launchingState covers the
                // remaining wait.
                setBusy(false)
            }
        }
    }

    // ── Hierarchy endpoint ─────────────────────────────────────────

    private fun requestChannel(): RequestChannel =
        RequestChannels.channelOf(udid ?: "booted")

    /**
     * Runs [block] through the session gate while the runner is active,
     * and directly otherwise.
     */
    private fun <T> runInSession(block: () -> T): T {
        // The gate is only used while the runner is confirmed active; before that, requests run
        // directly so probe calls can reach a runner that is not yet marked active.
        val active = session?.takeIf { runnerActive }
        return if (active != null) active.runInGate(block) else block()
    }

    /**
     * Requests the view hierarchy for [appIds] from the runner.
     *
     * Tries twice while the runner is active, once otherwise. After 8 consecutive
     * failed calls on an active runner an auto-restart is triggered.
     *
     * @return The raw JSON string from the hierarchy endpoint, or `null` on failure.
     * @throws WdaGateBusyException when the channel's bounded wait is exhausted.
     */
    fun fetchViewHierarchy(appIds: List<String>): String? {
        AppLogger.d(LOG_TAG, "makeHierarchyRequest called, isRunnerActive=$isRunnerActive")

        // An unconfirmed runner gets a single probe attempt, so polling a runner that isn't up
        // costs one short timeout instead of two plus a one second pause.
        val attempts = if (isRunnerActive) 2 else 1

        // Blank ids are dropped. For example ["a", " ", "b"] becomes ["a","b"] with each id
        // JSON-escaped, and an empty list becomes [].
        val appIdsJson = appIds.filter { it.isNotBlank() }
            .joinToString(prefix = "[", postfix = "]") { appId ->
                WdaClient.toJsonString(appId)
            }
        // For ids ["a","b"] this is {"appIds":["a","b"],"excludeKeyboardElements":false}.
        val hierarchyPayload = "{\"appIds\":$appIdsJson,\"excludeKeyboardElements\":false}"
        // Resolved once per call, so all attempts use the same channel even if the device changes
        // meanwhile. With no udid set, requests share the "booted" channel.
        val channel = requestChannel()

        for (attempt in 1..attempts) {
            try {
                // If runner isn't confirmed active, use a short probe timeout
                val readTimeout = if (isRunnerActive) 5000 else 1500
                // The channel deadline is the read timeout plus 30 s, e.g. 5000 + 30000 = 35000 ms
                // when active and 1500 + 30000 = 31500 ms when probing.
                val timeoutMs = readTimeout + 30000L
                // The value the channel hands to the block is the time left of its deadline; it is
                // passed to postJson along with readTimeout.
                val (code, body) = runInSession {
                    channel.request(
                        RequestKind.HIERARCHY,
                        timeoutMs,
                        RequestPolicy.REPLAYABLE,
                    ) { replay -> WdaClient.postJson("${currentBaseUrl()}/viewHierarchy", hierarchyPayload, readTimeout, replay) }
                }

                AppLogger.d(LOG_TAG, "ViewHierarchy response code: $code (attempt $attempt)")

                // A non-2xx reply throws nothing, so the next attempt follows at once without the
                // one second pause.
                if (code !in 200..299) {
                    AppLogger.w(LOG_TAG, "ViewHierarchy error $code: $body")
                } else {
                    // Successful response — WDA driver is responsive.
                    // Also set runnerActive in case we optimistically bypassed the guard.
                    if (!runnerActive) {
                        AppLogger.i(LOG_TAG, "WDA server responding (optimistic check) — marking active")
                        // A 2xx reply marks the runner active even if no launch job confirmed it,
                        // which makes later calls use two attempts and the session gate.
                        runnerActive = true
                    }
                    consecutiveFailures = 0
                    // Any successful hierarchy reply refills the auto-restart budget, so the
                    // budget only runs out on failures with no success in between.
                    restartBudget.reset() // Success = fresh budget
                    return body
                }
            } catch (e: WdaGateBusyException) {
                // Gate-busy errors pass straight to the caller. They do not count as failures and
                // are never retried.
                throw e
            } catch (e: Exception) {
                AppLogger.w(LOG_TAG, "Hierarchy request failed (attempt $attempt/$attempts): ${e.message}")
                // A closed channel ends the retries at once instead of sleeping and trying again.
                if (attempt == attempts || channel.isClosed) break
                // Brief pause before retry
                try {
                    // Only a thrown failure sleeps before the next attempt.
                    Thread.sleep(1000)
                } catch (ie: InterruptedException) {
                    // The interrupt flag is restored so the calling thread still sees it after the
                    // loop gives up.
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }

        // All attempts failed — count consecutive failures for zombie detection.
        consecutiveFailures++

        // Only trigger crash recovery if runner is confirmed active AND we've
        // failed enough times to indicate the driver process is stuck.
        if (isRunnerActive && consecutiveFailures >= 8) {
            // autoRestart itself skips when a restart or launch is in progress or the budget is
            // spent, so calling it on every failure past the threshold is harmless.
            autoRestart()
        }

        // Callers cannot tell a non-2xx reply from a network failure; both end here as null.
        return null
    }

    // ── Screenshot endpoint ────────────────────────────────────────

    /**
     * Captures a screenshot from the runner's `/screenshot` endpoint.
     *
     * Returns the raw binary image data and pixel dimensions on success.
     * The caller is responsible for rendering if needed.
     *
     * @return [WdaScreenshot] containing the PNG byte array and dimensions, or `null`.
     * @throws WdaGateBusyException when the channel's bounded wait is exhausted.
     */
    fun takeScreenshot(): WdaScreenshot? {
        // Same probe-versus-active read timeouts as the hierarchy request.
        val readTimeout = if (isRunnerActive) 5000 else 1500
        // Screenshots get a shorter margin than the hierarchy: 5000 + 15000 = 20000 ms when
        // active, 16500 ms when probing.
        val timeoutMs = readTimeout + 15000L
        return try {
            val (code, body) = runInSession {
                requestChannel().request(
                    RequestKind.SCREENSHOT,
                    timeoutMs,
                    RequestPolicy.REPLAYABLE,
                ) { replay -> WdaClient.get("${currentBaseUrl()}/screenshot", readTimeout, replay) }
            }

            // A 2xx reply with no body is treated like an error reply.
            if (code !in 200..299 || body == null) {
                AppLogger.w(LOG_TAG, "Screenshot error $code: $body")
                return null
            }

            val json = Json.parseToJsonElement(body).jsonObject
            // A reply without a png field yields null even though the request succeeded.
            val base64 = json["png"]?.jsonPrimitive?.content ?: return null
            // A missing or non-numeric width or height becomes 0 instead of failing, so callers
            // must handle zero dimensions.
            val width = json["width"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            val height = json["height"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            // Malformed base64 throws IllegalArgumentException, which the generic catch below
            // turns into a null result.
            val png = Base64.getDecoder().decode(base64)
            WdaScreenshot(png, width, height)
        } catch (e: WdaGateBusyException) {
            // Rethrown before the generic catch, so a busy channel is reported instead of turning
            // into null.
            throw e
        } catch (e: Exception) {
            AppLogger.w(LOG_TAG, "Screenshot request failed: ${e.message}")
            null
        }
    }

}
