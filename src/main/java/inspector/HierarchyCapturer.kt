package inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "Inspector"

/** Captures a screenshot via ADB and refreshes the UI hierarchy from the live driver or UIAutomator fallback. */
internal class HierarchyCapturer(
    private val deviceId: String?,
    targetAppId: String,
    private val state: InspectorState,
    scope: CoroutineScope
) {

    private val uiAutomatorDumper = UiAutomatorDumper(deviceId)
    val driverController = DriverController(deviceId, targetAppId, state, scope)

    suspend fun captureScreenshot() = withContext(Dispatchers.IO) {
        val cmd = AdbCommand.adbCommand(deviceId) + listOf("exec-out", "screencap", "-p")
        AppLogger.d(TAG, "captureScreenshotAndroid: ${cmd.joinToString(" ")}")
        val process = try {
            ProcessRunner.prepare(ProcessBuilder(cmd))
                .redirectErrorStream(false)
                .start()
        } catch (e: Exception) {
            AppLogger.e(TAG, "captureScreenshotAndroid: failed to start: ${e.message}", e)
            throw InspectorException("Failed to start ADB — is a device connected? (${e.message})")
        }
        // Stdout is drained before stderr; a full stderr pipe could stall the process while stdout
        // is still being read.
        val pngBytes = process.inputStream.readBytes()
        val errText = process.errorStream.bufferedReader().readText()
        val exitCode = process.waitFor()
        AppLogger.d(TAG, "captureScreenshotAndroid: exit=$exitCode bytes=${pngBytes.size}")
        // A zero exit with no bytes is also treated as failure, since ImageIO cannot decode an
        // empty stream.
        if (exitCode != 0 || pngBytes.isEmpty()) {
            throw InspectorException("screencap failed (exit=$exitCode): ${errText.ifBlank { "no output" }}")
        }
        // ImageIO.read returns null rather than throwing when no reader recognises the bytes.
        val image = ImageIO.read(ByteArrayInputStream(pngBytes))
            ?: throw InspectorException("Failed to decode PNG from screencap output (${pngBytes.size} bytes)")
        state.updateScreenshot(image)
    }

    suspend fun refreshHierarchy() = withContext(Dispatchers.IO) {
        // The driver kind is read once per refresh; the fallback flag is re-read after the dump so
        // a change made meanwhile is honoured.
        val deviceState = DeviceStateHolder.state.value
        val kind = deviceState.driverKind

        // Without a device id the in-app driver cannot be queried, so UIAutomator is used
        // directly.
        if (kind == DriverKind.IN_APP_SDK && deviceId != null) {
            val dump = driverController.dumpUi(deviceId)
            if (dump != null && captureDevtoolDump(dump)) {
                return@withContext
            }
            // No usable driver dump: without auto fallback, report "no screen" instead of using UIAutomator.
            if (!DeviceStateHolder.state.value.driverAutoFallback) {
                showNoScreenState(kind)
                return@withContext
            }
        }

        captureUiAutomatorHierarchy()
    }

    private fun captureUiAutomatorHierarchy() {
        AppLogger.d(TAG, "captureHierarchyAndroid: starting uiautomator dump")
        val dumpResult = uiAutomatorDumper.dump()
        val xml = dumpResult.xml
        val diagnostic = dumpResult.error

        // A blank dump clears nodes and selection, but the status is shown only when a screenshot
        // exists to keep on screen.
        if (xml.isBlank()) {
            // Drop the stale tree from a previous dump.
            state.nodes.value = emptyList()
            state.composeCount.value = 0
            // Keep the screenshot but surface a diagnostic.
            if (state.screenshot.value != null) {
                state.showStatus(
                    diagnostic
                        ?: "UI hierarchy dump returned empty — device may be busy or app may block accessibility"
                )
            }
            return
        }

        // Messages are cleared only once a non-blank dump is parsed, so an earlier diagnostic
        // stays visible until then.
        state.clearMessages()
        val nodes = HierarchyParser.parseXml(xml)
        publishNodes(nodes, "UIAutomator")
        // This logs the Compose count that publishNodes stored in the state.
        AppLogger.d(TAG, "captureHierarchyAndroid: ${nodes.size} nodes, ${state.composeCount.value} compose")
    }

    /** Updates state with a new node list and resolves package names from the hierarchy. */
    private fun publishNodes(nodes: List<InspectorNode>, source: String) {
        val composeCount = nodes.count { it.isCompose }
        state.updateNodes(nodes, source, composeCount)
        // Package names are stored in appIds, most frequent first, with launcher packages
        // removed.
        state.appIds.value = FocusedPackageResolver.collectPackageNames(nodes)
    }

    /**
     * Parses a devtool dump and commits it to state.
     * @return true when the dump produced at least one on-screen node,
     * false when it has none.
     */
    private fun captureDevtoolDump(flow: AppLayoutFlow): Boolean {
        val nodes = HierarchyParser.onScreenNodes(flow)

        DumpDiagnostics.report(flow)

        AppLogger.d(TAG, "Devtool dump: ${flow.nodeCount()} nodes, ${nodes.size} on screen")

        // Non-empty devtool dump: use the devtool nodes.
        if (nodes.isNotEmpty()) {
            state.clearMessages()
            publishNodes(
                nodes,
                if (state.connectedSdk.value == "in-app-sdk") LabelFormatter.formatLabel("In-app SDK", nodes.size)
                else LabelFormatter.formatLabel("Dev Scenario", nodes.size)
            )
            return true
        }

        // No on-screen nodes; the caller decides whether to fall back to UIAutomator.
        if (flow.isEmpty()) {
            AppLogger.d(TAG, "Devtool dump without nodes — fallback to UIAutomator")
        } else {
            AppLogger.w(TAG, "Devtool dump had ${flow.nodeCount()} nodes but none on screen — fallback to UIAutomator")
        }
        return false
    }

    /**
     * Surfaces a diagnostic when the active driver has nothing to render and
     * auto fallback rules out UIAutomator. Clears the current nodes and search query.
     */
    private fun showNoScreenState(kind: DriverKind) {
        state.nodes.value = emptyList()
        state.composeCount.value = 0
        // The search query is also reset here, unlike the blank UIAutomator path, which keeps it.
        state.sourceLabel.value = ""
        val driverLabel = if (kind == DriverKind.IN_APP_SDK) "In-app SDK" else "selected"
        state.showStatus(
            "The $driverLabel driver has no screen to show — another app may be in front (file chooser, " +
                "permission dialog) or the driver isn't reachable. Auto fallback is off, so UIAutomator " +
                "isn't used."
        )
    }
}
