package inspector

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Auto driver mode for iOS: captures through the in-app SDK when it answers and falls back to
 *  the XCUITest runner when it doesn't. Progress and failures are reported on [InspectorState].
 *  [inAppSession] and [deviceId] are read at call time. */
class IosDriverMode(
    /** Real devices route through CoreDevice — the in-app SDK is reached via the CoreDevice tunnel. */
    private val useCoreDevice: Boolean,
    /** Target bundle id. May be empty. */
    private val bundleId: String,
    private val status: InspectorState,
    /** Runs device commands (tunnel-address lookup, terminate / launch). Defaults to [NoDeviceCommands]. */
    private val deviceCommands: DeviceCommands = NoDeviceCommands,
    /** Whether the Auto mode capture fallback is on; read on every use. Defaults to the
     *  live runner fallback setting. */
    private val fallbackEnabled: () -> Boolean = { DeviceStateHolder.state.value.runnerAutoFallback },
) {
    @Volatile private var inAppSession: InspectorClient? = null
    @Volatile private var deviceId: String? = null

    /** In-app SDK client kept while the XCUITest runner serves; promoted to [inAppSession]
     *  once it answers. */
    @Volatile private var pendingSession: InspectorClient? = null

    /** Throttles in-app SDK recovery attempts per bundle. */
    private val relaunchLimiter = ThrottleGate()

    fun getInAppSession(): InspectorClient? = inAppSession

    fun setDeviceId(id: String?) { deviceId = id }

    /** The capture-fallback gate, read live on each call. */
    fun isFallbackEnabled(): Boolean = fallbackEnabled()

    suspend fun switchMode(mode: RunnerKind) {
        // Without a device id, switching is a no-op and the spinner is left untouched.
        val session = deviceId ?: return
        // Restore the previous spinner state rather than forcing it off, so a switch inside
        // another refresh doesn't stop that refresh's spinner.
        val wasPaused = status.isPaused.value
        status.isPaused.value = true
        // The spinner is restored after the switch, also on error.
        try {
            when (mode) {
                RunnerKind.IN_APP_SDK -> connectInAppSdk(session)
                RunnerKind.XCUITEST -> launchDriver(session)
            }
        } catch (e: CancellationException) {
            // Propagate cancellation without a status message.
            throw e
        } catch (e: Exception) {
            status.showStatus("Failed to switch iOS driver mode to $mode: ${e.message}")
        } finally {
            status.isPaused.value = wasPaused
        }
    }

    private suspend fun connectInAppSdk(target: String) {
        status.showWarning(
            if (useCoreDevice)
                "⏳ In-app SDK: resolving CoreDevice tunnel + connecting to target app…"
            else
                "⏳ In-app SDK: connecting to target app…"
        )
        val client = InspectorClient(target, bundleId, useCoreDevice)
        // A failed probe isn't an abort: the result carries why the in-app SDK couldn't
        // answer and the caller routes to the XCUITest runner.
        val probe = AppProbe(
            deviceId = target,
            bundleId = bundleId,
            useCoreDevice = useCoreDevice,
            allowFallback = fallbackEnabled(),
            relaunch = {
                // The in-app SDK stopped answering: relaunch the app and drop the cached endpoint.
                status.showWarning("⏳ In-app SDK not reachable — relaunching target app…")
                restartApp(target)
                client.invalidateEndpoint()
            },
            installedBuild = { AppBuildResolver.resolve(deviceCommands, target, bundleId) },
            readyCheck = {
                ReachabilityProbe(environment = LaunchEnvironment.probeEnvironment(target))
                    .check(target, bundleId) is ProbeOutcome.Paused
            },
            answerPredicate = ::isUnreachable,
        )
        // Blocking network I/O runs on the IO dispatcher.
        when (val result = withContext(Dispatchers.IO) { ProbeJob(probe, client).runProbe(this) }) {
            is AppProbe.ProbeResult.SdkResult -> {
                // Set the pending slot as well, so later pairing or promotion still finds this
                // client.
                pendingSession = client
                inAppSession = client
                // A successful SDK probe can still carry a connection-level failure, and that sets
                // the accessibility flag.
                status.isAccessibilityEnabled.value = isUnreachable(result.probe)
                status.showWarning(null)
            }
            is AppProbe.ProbeResult.WdaResult ->
                fallbackToXcuitest(target, client, result.reason, isUnreachable(result.probe))
        }
    }

    /** Build/launch the XCUITest runner, keep [client] pending and count the attempt
     *  against the re-probe throttle. */
    private fun fallbackToXcuitest(
        target: String,
        client: InspectorClient,
        reason: String,
        fallbackActive: Boolean,
    ) {
        AppLogger.w("IosDriverMode", "$reason; Auto fallback captures through the XCUITest runner")
        // launchDriver clears pendingSession and the accessibility flag, so both are set again
        // after it. Swapping the order would drop the client kept for recovery.
        launchDriver(target)
        pendingSession = client
        // Counting this attempt makes recoverInAppSdk wait out the throttle before it re-probes
        // the bundle.
        relaunchLimiter.markAttempt(bundleId)
        status.isAccessibilityEnabled.value = fallbackActive
        status.showWarning(null)
    }

    /** The live in-app SDK session stopped answering: switch to the runner like the probe-path fallback. */
    suspend fun reportInAppSdkStopped() {
        val session = deviceId ?: return
        val client = inAppSession ?: return
        // Keep the current accessibility flag.
        val fallbackActive = status.isAccessibilityEnabled.value
        withContext(Dispatchers.IO) {
            fallbackToXcuitest(session, client, "$bundleId stopped answering with the in-app SDK", fallbackActive)
        }
    }

    suspend fun checkInAppSdk(reachable: Boolean) {
        val session = deviceId ?: return
        if (reachable) {
            // Promote the pending in-app SDK connection unless a live session already exists.
            val pending = pendingSession ?: return
            // Promotion happens once. An existing live session is never replaced by the pending
            // client.
            if (inAppSession != null) return   // already promoted
            inAppSession = pending
            status.showWarning(null)
            return
        }
        val client = inAppSession ?: return
        // With an empty bundle id there is nothing to load, so no fallback is triggered.
        if (bundleId.isEmpty()) return
        val result = withContext(Dispatchers.IO) {
            StatusCheckJob(client).runStatusCheck(this)
        }
        // Fall back only on failures that [isUnreachable] doesn't attribute to the connection itself.
        if (result !is InspectorClient.Reachability.Reachable && !isUnreachable(result)) {
            withContext(Dispatchers.IO) {
                fallbackToXcuitest(session, client, "$bundleId didn't answer with the in-app SDK", false)
            }
        }
    }

    suspend fun recoverInAppSdk() {
        // Retry the pending client while no live session exists, throttled per bundle.
        val client = pendingSession ?: return
        // Recovery runs only while the runner is serving (no live session), the fallback gate is
        // on and this bundle isn't throttled.
        if (inAppSession != null || !fallbackEnabled() || relaunchLimiter.isThrottled(bundleId)) return

        val result = withContext(Dispatchers.IO) { StatusCheckJob(client).runStatusCheck(this) }
        // Every failed attempt counts against the throttle.
        if (result !is InspectorClient.Reachability.Reachable) {
            // Repeated failures keep extending the throttle, so a dead SDK isn't polled on every
            // call.
            relaunchLimiter.markAttempt(bundleId)
            return
        }

        AppLogger.i("IosDriverMode", "In-app SDK answers again; capturing through it")
        // A successful recovery clears the throttle, so a later outage gets fresh attempts.
        relaunchLimiter.reset()
        // pendingSession still holds the same client, which checkInAppSdk relies on when it checks
        // for an existing promotion.
        inAppSession = client
        status.isAccessibilityEnabled.value = false
    }

    /** Keeps the accessibility flag in step with the in-app SDK session. Outside fallback mode
     *  ([InspectorState.statusMessage] is null) the flag is cleared; otherwise the session is probed. */
    suspend fun refreshConnectionState() {
        val client = inAppSession
        // Not on the in-app SDK, nothing to check.
        if (!useCoreDevice || client == null || bundleId.isEmpty()) return
        // Not in fallback mode → in-app SDK is the active connection.
        if (status.statusMessage.value == null) {
            // With no status message there is no fallback, so the flag is cleared without probing.
            status.isAccessibilityEnabled.value = false
            return
        }
        // In fallback mode: probe the session on the IO dispatcher.
        val result = withContext(Dispatchers.IO) {
            StatusCheckJob(client).runStatusCheck(this)
        }
        // The flag is true only when the probe fails at the connection level, for example with no
        // endpoint or no HTTP status.
        status.isAccessibilityEnabled.value = isUnreachable(result)
    }

    /** True when [reachability] is a connection-level failure of the in-app SDK. Always false
     *  without CoreDevice or a bundle id. */
    internal fun isUnreachable(reachability: InspectorClient.Reachability): Boolean {
        // Without CoreDevice or a bundle id, no failure is treated as connection-level, so callers
        // fall back instead.
        if (!useCoreDevice || bundleId.isEmpty()) return false
        return when (reachability) {
            is InspectorClient.Reachability.NoEndpoint ->
                true
            is InspectorClient.Reachability.Unauthorized ->
                true
            is InspectorClient.Reachability.Unreachable ->
                // Only a failure without an HTTP status counts.
                reachability.httpStatus == null
            is InspectorClient.Reachability.Reachable ->
                false
        }
    }

    /** Pair the target bundle with the in-app SDK instrumentation and activate it (fall back to
     *  the XCUITest runner on failure). */
    suspend fun pairInAppSdk() {
        val session = deviceId ?: return
        // Pairing works on the pending client. Without one, for example after launchDriver cleared
        // it, nothing happens.
        val client = pendingSession ?: return   // no in-app SDK connection to pair
        if (!useCoreDevice || bundleId.isEmpty()) return
        val wasPaused = status.isPaused.value
        status.isPaused.value = true
        // The flag is cleared while pairing runs and then set from the outcome below.
        status.isAccessibilityEnabled.value = false
        status.showWarning("⏳ Pairing $bundleId…")
        try {
            // Relaunch the app, drop the cached endpoint and wait for the in-app SDK to answer.
            val paired = withContext(Dispatchers.IO) {
                // Order matters: relaunch first, then drop the cached endpoint so the new process
                // is resolved, then poll.
                relaunchForPairing(session)
                client.invalidateEndpoint()
                awaitReady(client)
            }
            // The flag stays true only when pairing failed.
            status.isAccessibilityEnabled.value = !paired
            if (paired) {
                inAppSession = client
                status.showWarning(null)
            } else if (!fallbackEnabled() || inAppSession == null) {
                // Without the fallback or a live session, report the failure instead of
                // switching to the XCUITest runner.
                status.showStatus(
                    "Pairing $bundleId didn't connect. Check that the iPhone is unlocked and the " +
                        "app links DevScenarioAppInstrumentation, then try again.")
            } else {
                withContext(Dispatchers.IO) {
                    fallbackToXcuitest(session, client, "Pairing $bundleId didn't connect", true)
                }
            }
        } finally {
            // Runs on success, failure and cancellation, restoring the caller's spinner state.
            status.isPaused.value = wasPaused
        }
    }

    /** Poll the in-app SDK's reachability up to 30 times, 500 ms apart. */
    private suspend fun awaitReady(client: InspectorClient): Boolean {
        // 30 polls 500 ms apart wait about 15 s plus the time each checkStatus takes.
        repeat(30) {
            if (client.checkStatus() is InspectorClient.Reachability.Reachable) return true
            delay(500L)
        }
        return false
    }

    /** Kill then relaunch the bundle so the in-app SDK can connect (blocking; IO). */
    private fun relaunchForPairing(target: String) {
        // A failed relaunch is only logged. Polling still runs and reports the failure through the
        // paired result.
        try {
            CommandRunner().run(
                LaunchEnvironment.environmentFor(target),
                60.seconds,
                "launch", "--terminate-running-process", target, bundleId,
            )
        } catch (e: Exception) {
            AppLogger.e("IosDriverMode", "Couldn't relaunch $bundleId on $target to pair the in-app SDK", e)
        }
    }

    // Any in-app session is dropped here, so every path that reaches the runner loses its SDK
    // clients until they are set again.
    private fun launchDriver(target: String) {
        status.showWarning(
            if (useCoreDevice) "📱 Building & launching Driver on device — this can take 30–90s the first time…"
            else "⏳ Switching to Driver…"
        )
        // Drop any in-app SDK sessions; the runner captures now.
        inAppSession = null
        pendingSession = null
        status.isAccessibilityEnabled.value = false
        // The warning is cleared only once startRunner returns.
        RunnerManager.startRunner(target, useCoreDevice)
        status.showWarning(null)
    }

    /** Terminate and relaunch the app via [deviceCommands]. Errors are ignored. */
    fun restartApp(target: String) {
        // With no bundle id there is nothing to terminate or launch.
        if (bundleId.isEmpty()) return
        try {
            // Terminate and launch are tried separately, so an app that isn't running still gets
            // launched.
            deviceCommands.execute(arrayOf("terminate", target, bundleId))
        } catch (_: Exception) {
            // best-effort
        }
        try {
            deviceCommands.execute(
                env = LaunchEnvironment.environmentFor(target),
                timeout = Timeouts.getDefaultTimeout(),
                args = arrayOf("launch", target, bundleId),
            )
        } catch (_: Exception) {
            // best-effort
        }
    }

}
