package inspector

import ge.devtool.app.storage.AppLogger

/**
 * Translates the on-device Driver's state ([RunnerManager]) into
 * banners the inspector can show in plain language.
 */
class HierarchyStatusReporter(
    /** True when the target is a physical device (vs. simulator). */
    private val physical: Boolean,
    private val status: InspectorState,
) {

    /**
     * Update [status] with a Driver-state banner, or log a pending retry.
     * Returns false only when no state applies and the runner isn't active.
     */
    fun reportStatus(): Boolean {
        val budget = RunnerManager.getBudgetStatus().value
        // Branch order is priority: a budget message outranks a restart, which outranks a launch,
        // which outranks failure counting.
        when {
            budget != null -> status.showStatus(budget)
            RunnerManager.isBusy -> {
                AppLogger.d("Inspector", "captureHierarchyIos: WDA auto-recovering, holding banner")
                status.showWarning("⏳ Driver stopped responding — auto-restarting runner…")
            }
            RunnerManager.isLaunching() -> {
                AppLogger.d("Inspector", "captureHierarchyIos: WDA starting, skipping AX Bridge fallback")
                status.showWarning(
                    if (physical) "⏳ Building & launching Driver on device — first build can take 30–90s…"
                    else "⏳ Starting Driver…"
                )
            }
            // Below the failure threshold: only log and let the next request retry.
            RunnerManager.isRunnerActive && RunnerManager.getConsecutiveFailures() < 3 -> {
                AppLogger.d("Inspector",
                    "captureHierarchyIos: WDA active but request failed (${RunnerManager.getConsecutiveFailures()} consecutive), will retry")
            }
            // Runner stays alive; the repeated failures are surfaced to the user.
            RunnerManager.isRunnerActive -> reportDriverUnresponsive()
            else -> return false
        }
        // True means the state was handled, even when only a log line was written.
        return true
    }

    /**
     * This only reports; the runner is not stopped or restarted here.
     */
    private fun reportDriverUnresponsive() {
        val target = if (physical) "device" else "simulator"
        val failures = RunnerManager.getConsecutiveFailures()
        AppLogger.w("Inspector", "captureHierarchyIos($target): WDA active but $failures consecutive failures — keeping WDA, surfacing error")
        status.showStatus(
            "⚠️ Driver stopped responding ($failures failures). Restart the inspector to relaunch, or check the logs for the underlying cause."
        )
    }

    /**
     * Reports the Driver's startup state: the startup error if there is
     * one, otherwise a "still warming up" banner.
     */
    fun reportStartupState() {
        val startupErr = RunnerManager.errorState.value
        // The error keeps its own paragraph after a blank line, since startup errors can span
        // several lines.
        if (startupErr != null) {
            status.showStatus("📱 Driver on device failed to start:\n\n$startupErr")
        } else {
            status.showWarning("📱 Driver on device is not ready yet — waiting for build & launch to complete…")
        }
    }

    /**
     * Reports that the Driver returned no elements, naming the first
     * displayed app when there is one.
     */
    fun reportEmptyHierarchy(currentDisplayApps: List<String>) {
        // Only the first displayed app is named, even when several are listed.
        status.showWarning(
            if (currentDisplayApps.isEmpty()) {
                "ℹ️ Driver returned 0 elements — no foreground app detected. Open the app you want to inspect."
            } else {
                "ℹ️ Driver returned 0 elements for ${currentDisplayApps.first()}. " +
                    "If this persists, the app may be mid-transition, backgrounded, or drawing on a Canvas " +
                    "(Compose / Flutter / SwiftUI Canvas) without accessibility semantics. " +
                    "Tap the JSON tab to see the raw response."
            }
        )
    }
}
