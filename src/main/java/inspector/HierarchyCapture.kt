package inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Captures the accessibility hierarchy on iOS via the tool from
 * [HierarchyToolCompiler]. If Accessibility permission is denied,
 * opens System Settings → Privacy & Security → Accessibility and shows
 * a warning.
 */
class HierarchyCapture(
    private val state: InspectorState,
) {

    /** Tracks whether we've already prompted the user for permissions. */
    private var accessibilityPrompted = false

    /**
     * Captures the accessibility hierarchy by running the hierarchy tool
     * and parsing its stdout.
     *
     * If Accessibility is denied, opens System Settings so the user can grant it.
     *
     * @param udid             optional device identifier passed to the tool
     * @param screenshotWidth  screenshot pixel width
     * @param screenshotHeight screenshot pixel height
     */
    fun captureHierarchy(udid: String?, screenshotWidth: Int, screenshotHeight: Int) {
        val command = buildList {
            add(HierarchyToolCompiler.toolFile().absolutePath)
            if (udid != null) add(udid)
        }
        val process = try {
            ProcessRunner.prepare(ProcessBuilder(command))
                .redirectErrorStream(false)
                .start()
        } catch (e: Exception) {
            AppLogger.e("Inspector", "captureHierarchyIos: failed to start: ${e.message}", e)
            state.showStatus("Failed to start hierarchy tool: ${e.message}")
            return
        }

        // Stdout is read fully before waiting, so a large output cannot fill the pipe and block
        // the tool before it exits.
        val stdout = process.inputStream.bufferedReader().readText()
        // Stderr is drained and discarded, since it is not merged into stdout and an unread pipe
        // could stall the process.
        process.errorStream.bufferedReader().readText()

        // The wait only starts after both streams reach end of file, so a tool that holds its
        // streams open is not bounded by this timeout.
        val exited = process.waitFor(10, TimeUnit.SECONDS)
        // On timeout, the process is killed and the existing nodes and messages are left
        // unchanged.
        if (!exited) {
            process.destroyForcibly()
            AppLogger.w("Inspector", "captureHierarchyIos: timed out")
            return
        }

        // The exit code is only logged, and parsing goes ahead whatever its value.
        val exitCode = process.exitValue()
        AppLogger.d("Inspector", "captureHierarchyIos: exit=$exitCode json=${stdout.length} chars")

        // ----------------------------------------------------------------
        // Permission check — prompt the user if denied.
        // ----------------------------------------------------------------
        if (HierarchyParser.isAccessDenied(stdout)) {
            promptAccessibility()
            return
        }

        // Reset flag so we can re-prompt if the user revokes and re-denies
        if (accessibilityPrompted) {
            accessibilityPrompted = false
            AppLogger.i("Inspector", "Accessibility permission now granted!")
        }

        state.clearMessages()

        val nodes = HierarchyParser.parse(stdout, screenshotWidth, screenshotHeight)
        // The query slot receives a label holding the node count, for example "AX Bridge (42)".
        state.updateNodes(nodes, "AX Bridge (${nodes.size})", 0)
        AppLogger.d("Inspector", "captureHierarchyIos: ${nodes.size} nodes parsed")
    }

    /**
     * On the first denial, resets TCC and opens System Settings →
     * Privacy & Security → Accessibility; always shows the grant instructions.
     */
    private fun promptAccessibility() {
        // The TCC reset and the Settings launch run only once per denial streak, so repeated
        // captures don't reopen Settings each time.
        if (!accessibilityPrompted) {
            accessibilityPrompted = true
            AppLogger.i("Inspector", "Accessibility denied — opening System Settings and resetting TCC")
            resetTccAndOpenSettings()
        }
        val appName = resolveAppName()
        state.showStatus(
            "⚠️ Grant Accessibility: System Settings → Privacy & Security → Accessibility → " +
                "enable '$appName', then the inspector will start working automatically"
        )
        // The stale hierarchy is cleared so no outdated nodes stay visible while access is denied.
        state.nodes.value = emptyList()
    }

    /**
     * Resets the Accessibility TCC entry for this app, then opens
     * System Settings to the Privacy & Security → Accessibility pane.
     */
    private fun resetTccAndOpenSettings() {
        try {
            val bundleId = "com.devscenario.app"
            try {
                // The exit status is ignored, and a timeout after 5 seconds simply continues.
                ProcessBuilder(
                    "tccutil", "reset", "Accessibility", bundleId,
                )
                    .redirectErrorStream(true)
                    .start()
                    .waitFor(5, TimeUnit.SECONDS)
                AppLogger.d("Inspector", "TCC reset attempted for $bundleId")
            } catch (e: Exception) {
                // non-fatal
                AppLogger.d("Inspector", "TCC reset failed (non-fatal): ${e.message}")
            }

            // Settings are opened even if the reset failed, and an error here is logged and
            // swallowed.
            ProcessBuilder(
                "open",
                "x-apple.systempreferences:com.apple.preference.security?Privacy_Accessibility",
            ).start()
            AppLogger.i("Inspector", "Opened System Settings → Accessibility")
        } catch (e: Exception) {
            AppLogger.e("Inspector", "Failed to open System Settings: ${e.message}", e)
        }
    }

    /**
     * Resolves a human-friendly app name from the current process,
     * e.g. "Dev Scenario" from "Dev Scenario.app/Contents/MacOS/Dev Scenario".
     */
    private fun resolveAppName(): String {
        return try {
            // When the command is unavailable, the empty string fails the ".app/" test and the
            // fallback name is used.
            val command = ProcessHandle.current().info().command().orElse("")
            if (command.contains(".app/")) {
                (command.substringBefore(".app/") + ".app")
                    .let { File(it).name }
                    .removeSuffix(".app")
            } else {
                "Dev Scenario"
            }
        } catch (e: Exception) {
            "Dev Scenario"
        }
    }
}
