package inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.util.ProcessRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Wraps UiDriver lifecycle, focused-app detection, and error recovery.
 *
 * Handles:
 * - Resolving the target app (explicit or auto-detected)
 * - Starting/stopping the in-app driver connection
 * - Forwarding driver StateFlows into InspectorState
 * - Throttling dump attempts before falling back to UIAutomator
 * - Force-restarting the app when the driver doesn't answer
 */
internal class DriverController(
    private val deviceId: String?,
    private val targetAppId: String,
    private val driverState: InspectorState,
    private val scope: CoroutineScope,
) {
    private val appDetector = FocusedWindowCache(deviceId)
    @Volatile private var pendingTarget: Pair<String, String>? = null
    @Volatile private var collected: UiDriver? = null
    private var collectors: Job? = null
    private val throttle = ThrottleGate()

    /**
     * Try dumping UI via the in-app driver. Returns null if driver is unavailable/failed.
     */
    fun dumpUi(serialId: String): AppLayoutFlow? {
        // Check throttle — skip expensive retries if recently failed
        val target = resolveTarget()
        if (throttle.isThrottled(target.appId)) return null

        // Runs before the new driver is created, releasing the previous target when the serial or
        // app changed, so at most one target is held in pendingTarget.
        releaseTarget(serialId, target.appId)
        val driver = if (target.appId != null)
            UiDriver.forApp(serialId, target.appId, AppPaths.driverDir())
        else
            UiDriver.forDevice(serialId, AppPaths.driverDir())
        // Only app-scoped drivers are recorded; a device-wide driver leaves pendingTarget as
        // whatever releaseTarget left.
        if (target.appId != null) pendingTarget = serialId to target.appId
        startCollectors(driver)

        return try {
            val result = retryDump(driver.dumper())
            throttle.reset() // success — clear throttle
            result
        } catch (e: Throwable) {
            // A successful recovery clears the throttle; only a null result counts as a failed
            // attempt for this app id.
            recoverFromError(driver, target, e).also { dump ->
                if (dump != null) throttle.reset()
                else throttle.markAttempt(target.appId)
            }
        }
    }

    fun clearPendingTarget() {
        PairFilter.keepIfNotForced(pendingTarget, FlagStore.flag.value)?.let { (serial, appId) ->
            runCatching { UiDriver.release(serial, appId) }
        }
        // Cleared regardless of whether the filter kept the pair or release failed.
        pendingTarget = null
    }

    // ── Target resolution ───────────────────────────────────────────────────

    private data class DriverTarget(val appId: String?, val autoDetected: Boolean)

    private fun resolveTarget(): DriverTarget {
        val appId = targetAppId
        /**
         * Blank or "*" means auto-detect; any other value is used as-is and marked not
         * auto-detected.
         */
        if (appId.isNotBlank() && appId != "*") return DriverTarget(appId, false)
        val detected = appDetector.getFocusedPackage()
        /**
         * autoDetected is true only when a focused package was found; a null appId falls back to a
         * device-wide driver.
         */
        return DriverTarget(detected, detected != null)
    }

    private fun releaseTarget(serialId: String, currentAppId: String?) {
        val (prevSerial, prevAppId) = PairFilter.keepIfChanged(pendingTarget, serialId, currentAppId, FlagStore.flag.value)
            ?: return
        runCatching { UiDriver.release(prevSerial, prevAppId) }
        pendingTarget = null
    }

    // ── Error recovery ──────────────────────────────────────────────────────

    /**
     * Handles dump failures by trying escalating recovery strategies:
     * 1. Soft reconnect (connection error)
     * 2. Force-restart an explicitly targeted app (connection error or no response)
     * 3. Return null (caller falls back to UIAutomator)
     */
    private fun recoverFromError(
        driver: UiDriver,
        target: DriverTarget,
        e: Throwable,
    ): AppLayoutFlow? {
        // When the flag check fails, every recovery step is skipped and the caller goes straight
        // to UIAutomator.
        if (!PairFilter.negate(FlagStore.flag.value)) return null

        // Strategy 1: Soft reconnect for connection errors
        if (isConnectionError(e)) {
            val reconnected = softReconnect(driver)
            if (reconnected != null) return reconnected
        }

        // Strategy 2: Force-restart for connection errors or no response (non-auto-detect mode only)
        if (target.appId != null && !target.autoDetected && isRetryableError(e)) {
            return restartAndRetry(driver, target.appId, e)
        }

        // Give up — caller will try UIAutomator
        AppLogger.i("Inspector", "In-app SDK didn't answer; UIAutomator instead: ${e.message}")
        return null
    }

    private fun softReconnect(driver: UiDriver): AppLayoutFlow? {
        // Reset failures are ignored so the dump retry still runs.
        runCatching { driver.resetConnection() }
        return runCatching {
            retryDump(driver.dumper())
        }.onFailure {
            AppLogger.d("Inspector", "Soft reconnect failed: ${it.message}")
        }.getOrNull()
    }

    private fun restartAndRetry(driver: UiDriver, appId: String, e: Throwable): AppLayoutFlow? {
        // Message is cut to 80 characters to keep the log line short.
        AppLogger.w("Inspector", "Devtool driver dump failed (${e.message?.take(80)}); restarting $appId to re-read port map")
        // Restart failures are ignored; the retry dump below decides the outcome.
        runCatching { forceRestartApp(appId) }
        return try {
            retryDump(driver.dumper())
        } catch (retry: Throwable) {
            AppLogger.w("Inspector", "In-app SDK still didn't answer after restarting $appId; UIAutomator instead: ${retry.message}")
            null
        }
    }

    /** Dumps up to 3 times, 200ms apart, while the result is incomplete, then returns one last dump. */
    private fun retryDump(dumper: LayoutDumper): AppLayoutFlow {
        // Makes up to three attempts, each followed by a 200ms sleep, then one final unchecked
        // dump, so at most four dumps and about 600ms of waiting; the last result is returned even
        // if still incomplete.
        repeat(3) {
            val result = dumper.dump()
            if (!result.isIncomplete()) return result
            Thread.sleep(200)
        }
        return dumper.dump()
    }

    /**
     * Same phrases as isConnectionError plus "did not respond", so a silent driver can trigger a
     * restart but not a soft reconnect. Matching is on the lowercased message; a null message
     * matches nothing.
     */
    private fun isRetryableError(e: Throwable): Boolean {
        val msg = (e.message ?: "").lowercase()
        return msg.contains("tcp/ws connect failed")
            || msg.contains("connection refused")
            || msg.contains("broken pipe")
            || msg.contains("did not accept websocket")
            || msg.contains("did not respond")
    }

    private fun isConnectionError(e: Throwable): Boolean {
        val msg = (e.message ?: "").lowercase()
        return msg.contains("tcp/ws connect failed")
            || msg.contains("connection refused")
            || msg.contains("broken pipe")
            || msg.contains("did not accept websocket")
    }

    private fun forceRestartApp(appId: String) {
        val prefix = AdbCommand.adbCommand(deviceId)
        ProcessRunner.runBlocking(prefix + listOf("shell", "am", "force-stop", appId))
        // Launches the app through monkey with one LAUNCHER event, so the app needs a launcher
        // activity.
        ProcessRunner.runBlocking(
            prefix + listOf("shell", "monkey", "-p", appId, "-c", "android.intent.category.LAUNCHER", "1"),
        )
        // Fixed 1500ms wait after relaunch before the retry dump; this blocks the calling thread.
        Thread.sleep(1500)
    }

    // ── Flow collectors ─────────────────────────────────────────────────────

    private fun startCollectors(driver: UiDriver) {
        // Collectors follow the current driver: a new driver (the serial or app changed) replaces
        // the previous driver's collectors.
        if (collected === driver) return
        collected = driver
        collectors?.cancel()
        collectors = scope.launch {
            launch { driver.connectionState.collect { driverState.connectionState.value = it } }
            launch { driver.connectedSdk.collect { driverState.connectedSdk.value = it } }
            launch { driver.driverVersion.collect { driverState.driverVersion.value = it } }
            launch { driver.outdatedSdk.collect { driverState.outdatedSdk.value = it } }
            launch { driver.latencyStats.collect { stats ->
                driverState.apply {
                    latencyStats.value = stats
                }
            } }
        }
    }
}
