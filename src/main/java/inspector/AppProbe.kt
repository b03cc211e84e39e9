package inspector

import kotlinx.coroutines.delay

class AppProbe(
    private val deviceId: String,
    private val bundleId: String,
    private val allowFallback: Boolean,
    private val useCoreDevice: Boolean,
    private val relaunch: () -> Unit,
    private val store: SdkStore = SdkStore.create(),
    private val installedBuild: () -> String? = { null },
    private val readyCheck: () -> Boolean = { false },
    private val answerPredicate: (InspectorClient.Reachability) -> Boolean = { false },
    private val waiter: suspend (Long) -> Unit = { delay(it) },
) {

    suspend fun runProbe(probe: () -> InspectorClient.Reachability): ProbeResult {
        val first = probe()
        if (first is InspectorClient.Reachability.Reachable) {
            return acceptSdk(first)
        }
        // With no bundle id nothing can be remembered or recorded, so the first probe result is
        // returned as is.
        if (bundleId.isEmpty()) {
            return ProbeResult.SdkResult(first)
        }
        if (allowFallback) {
            // In fallback mode the app is never relaunched; an unanswered first probe goes to the
            // runner only on a CoreDevice target.
            val noAuthHandshake = useCoreDevice && !answerPredicate(first)
            return if (noAuthHandshake) {
                ProbeResult.WdaResult(reason = unansweredMessage(), probe = first)
            } else {
                ProbeResult.SdkResult(first)
            }
        }
        // When the store already holds an answer for this device, bundle and build, the
        // relaunch is skipped and the runner is used directly.
        if (useCoreDevice && store.wasUnanswered(deviceId, bundleId, installedBuild)) {
            return ProbeResult.WdaResult(
                reason = "$bundleId didn't answer with the in-app SDK when it was opened earlier",
                probe = first,
            )
        }
        relaunch()
        if (!useCoreDevice) {
            return ProbeResult.SdkResult(first)
        }
        // Polls instead of probing once because the relaunched app may need time before its SDK
        // answers; worst case is about 15 seconds.
        val afterRelaunch = retryProbe(probe)
        if (afterRelaunch is InspectorClient.Reachability.Reachable) {
            return acceptSdk(afterRelaunch)
        }
        // A throwing ready check counts as not ready, so no answer gets recorded and the next
        // probe relaunches again.
        val ready = runCatching { readyCheck() }.getOrDefault(false)
        if (ready) {
            store.record(deviceId, bundleId, runCatching { installedBuild() }.getOrNull())
        }
        return ProbeResult.WdaResult(
            reason = unansweredMessage() + " after a relaunch",
            probe = afterRelaunch,
        )
    }

    // Only a named app is remembered, since the store is keyed by device and bundle id.
    private fun acceptSdk(probe: InspectorClient.Reachability.Reachable): ProbeResult {
        if (bundleId.isNotEmpty()) {
            store.forget(deviceId, bundleId)
        }
        return ProbeResult.SdkResult(probe)
    }

    // Polls up to 30 times, waiting 500 ms between attempts, until the SDK becomes reachable.
    private suspend fun retryProbe(
        probe: () -> InspectorClient.Reachability,
    ): InspectorClient.Reachability {
        // Stays NoEndpoint only when the loop runs zero times; after any attempt it holds the
        // latest unreachable result.
        var last: InspectorClient.Reachability = InspectorClient.Reachability.NoEndpoint
        repeat(30) {
            val result = probe()
            if (result is InspectorClient.Reachability.Reachable) return result
            last = result
            waiter(500)
        }
        return last
    }

    private fun unansweredMessage() = "$bundleId didn't answer with the in-app SDK"

    sealed interface ProbeResult {
        data class SdkResult(val probe: InspectorClient.Reachability) : ProbeResult {
            override fun toString() = "Sdk(probe=$probe)"
        }

        data class WdaResult(
            val reason: String,
            val probe: InspectorClient.Reachability,
        ) : ProbeResult {
            override fun toString() = "Wda(reason=$reason, probe=$probe)"
        }
    }
}
