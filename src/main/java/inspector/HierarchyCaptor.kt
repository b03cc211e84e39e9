/*
 * Captures an iOS view hierarchy into the shared InspectorState, trying sources in a fixed order.
 * When an in-app SDK client is passed, it is the only source used. Otherwise the screen size and
 * target app ids are resolved and the driver's hierarchy is fetched and parsed. If that yields
 * nothing usable, the accessibility reporter gets a chance to handle it, and after that simulators
 * fall back to the renderer while physical devices report their startup state. Nodes, app ids,
 * dimensions and user messages all flow through hierarchyState, which the reporter and renderer
 * also write to.
 */
package inspector

import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Orchestrates view hierarchy capture via the [iOS driver][WdaRunner],
 * with the accessibility-status layer delegated to [HierarchyStatusReporter]
 * and the renderer-aware responses to [HierarchyCapture].
 */
class HierarchyCaptor(
    private val deviceId: String?,
    private val physical: Boolean,
    private val targetAppId: String,
    private val hierarchyState: InspectorState
) {

    private val accessibility = HierarchyStatusReporter(physical, hierarchyState)
    private val renderer = HierarchyCapture(hierarchyState)

    /**
     * Returns false only when the in-app SDK path throws. Every driver path ends in true, so the
     * result says whether a source was reachable, not whether any nodes were found.
     */
    suspend fun captureHierarchy(inAppClient: InspectorClient? = null, quiet: Boolean = false): Boolean =
        withContext(Dispatchers.IO) {
            AppLogger.d("Inspector", "captureHierarchyIos: starting (physical=$physical)")

            if (inAppClient != null) {
                // In-app SDK path: bypasses the driver entirely.
                return@withContext captureViaInAppSdk(inAppClient, quiet)
            }

            // Only simulators need the compiled tool, so physical devices skip this check.
            // Returning true marks the attempt as handled once the failure has been shown.
            if (!physical && !HierarchyToolCompiler.isReady()) {
                hierarchyState.showStatus("Failed to compile iOS hierarchy tool")
                return@withContext true
            }

            // The screen size is resolved before fetching because the driver response is parsed
            // against this width and height.
            val screen = resolveScreenSize()
            val appIds = collectTargetAppIds()
            // App ids are published before the fetch, so the state shows what was requested even
            // when the driver returns null.
            hierarchyState.appIds.value = appIds
            AppLogger.d("Inspector", "captureHierarchyIos: appIds=$appIds")

            val json = RunnerManager.fetchViewHierarchy(appIds)

            // Without a driver response, let the accessibility reporter handle it
            if (json != null) {
                // captureViaWda returns false only for zero nodes with an inactive runner. In that
                // case control drops to the simulator/physical fallback below.
                if (captureViaWda(json, appIds, screen)) return@withContext true
            } else {
                if (accessibility.reportStatus()) return@withContext true
            }

            // Simulators fall back to the renderer; physical devices report
            // their status instead.
            if (!physical) {
                renderer.captureHierarchy(screen.deviceName, screen.width, screen.height)
            } else {
                accessibility.reportStartupState()
            }
            true
        }

    /**
     * Reads the view tree from the SDK embedded in the target app.
     */
    private fun captureViaInAppSdk(client: InspectorClient, quiet: Boolean): Boolean {
        // The SDK path uses the dimensions already stored in state, not resolveScreenSize, so
        // nodes are laid out against the last known screen.
        val screenWidth = hierarchyState.width.value
        val screenHeight = hierarchyState.height.value

        return try {
            // A blank target id gives an empty id list rather than a list holding a blank entry.
            val bundleId = targetAppId.takeIf { it.isNotBlank() }
            val appIds = if (bundleId != null) listOf(bundleId) else emptyList()
            hierarchyState.appIds.value = appIds
            val raw = client.fetchViewHierarchy(appIds)
            val decoded = HierarchyDecoder.decode(raw)
            val nodes = ElementTreeParser.parse(decoded, screenWidth, screenHeight)
            // Nodes are replaced even when the list is empty, so a stale tree from an earlier
            // capture is cleared.
            hierarchyState.updateNodes(nodes, LabelFormatter.formatLabel("In-app SDK", nodes.size))
            if (nodes.isNotEmpty()) {
                hierarchyState.clearMessages()
                AppLogger.d("Inspector", "captureHierarchyViaInAppSdk: ${nodes.size} nodes parsed (${raw.length} chars)")
            } else {
                // The SDK answered, but the tree was empty.
                hierarchyState.showWarning(
                    "\u2139\ufe0f The in-app SDK returned 0 elements. The target app may be backgrounded, mid-transition, or drawing only via Metal/Skia without UIKit semantics."
                )
            }
            true
        } catch (e: Exception) {
            AppLogger.w("Inspector", "captureHierarchyViaInAppSdk: ${e.message}")
            // quiet suppresses only the user-facing status. The failure is still logged and false
            // is still returned.
            if (!quiet) {
                val label = if (targetAppId.isBlank()) "your target app" else targetAppId
                hierarchyState.showStatus(
                    "\u26a0\ufe0f In-app SDK not reachable. Make sure $label is currently " +
                        "running on the simulator and that it links the " +
                        "`DevScenarioAppInstrumentation` Swift package (SDK 1.0.1 and " +
                        "older also need `DevScenarioAppInstrumentation.start()` at " +
                        "launch). Detail: ${e.message}"
                )
            }
            false
        }
    }

    private suspend fun resolveScreenSize(): IosScreen {
        // A cached screenshot is taken as proof that the stored width and height are valid.
        // Without one, the 1170×2532 defaults are used.
        val cachedScreenshot = hierarchyState.screenshot.value != null
        val base = IosScreen(
            width = if (cachedScreenshot) hierarchyState.width.value else 1170,
            height = if (cachedScreenshot) hierarchyState.height.value else 2532,
            deviceName = null
        )
        // Physical devices are never queried, so deviceName stays null and the dimensions stay as
        // chosen above.
        if (physical) return base

        val needsDimensions = !cachedScreenshot
        // needsDimensions is true only when the base size came from the defaults rather than a
        // screenshot.
        return IosDeviceInspector.fetchDeviceInfo(deviceId, base, needsDimensions)
    }

    /**
     * The target id comes first. On simulators, other running apps are appended: running [target,
     * com.apple.springboard, com.x] yields [target, com.x].
     */
    private fun collectTargetAppIds(): List<String> {
        val appIds = mutableListOf<String>()
        // Always request the target app's hierarchy first
        if (targetAppId.isNotBlank()) appIds.add(targetAppId)
        // Add other running apps
        if (!physical) {
            val running = IosDeviceInspector.listRunningApps(deviceId)
            val detected = running.filter { it != targetAppId && !isSystemApp(it) }
            if (detected.isNotEmpty()) {
                AppLogger.d("Inspector", "Detected running iOS apps: $detected")
                appIds.addAll(detected)
            }
        }
        return appIds
    }

    private fun captureViaWda(json: String, appIds: List<String>, screen: IosScreen): Boolean {
        val nodes = runCatching {
            // Decode or parse errors become an empty list, so a malformed response follows the
            // same path as a zero-node one.
            ElementTreeParser.parse(HierarchyDecoder.decode(json), screen.width, screen.height)
        }.getOrElse { e ->
            AppLogger.e("Inspector", "captureHierarchyIos(WDA): unreadable hierarchy", e)
            emptyList()
        }

        if (nodes.isNotEmpty()) {
            hierarchyState.updateNodes(nodes, LabelFormatter.formatLabel("Driver", nodes.size))
            hierarchyState.clearMessages()
            AppLogger.d("Inspector", "captureHierarchyIos(WDA): ${nodes.size} nodes parsed")
            return true
        }

        // 0 nodes — if the runner is not active, let the caller fall through to the
        // AX Bridge instead of showing an empty result.
        if (!RunnerManager.isRunnerActive) {
            AppLogger.w("Inspector", "captureHierarchyIos(WDA): 0 nodes \u2014 falling through to AX Bridge")
            return false
        }

        AppLogger.d("Inspector", "captureHierarchyIos(WDA): 0 nodes \u2014 response length=${json.length}, appIds=$appIds")
        // With the runner active, the empty result is shown as-is and the reporter explains why,
        // rather than falling back to another source.
        hierarchyState.updateNodes(emptyList(), LabelFormatter.formatLabel("Driver", 0))
        accessibility.reportEmptyHierarchy(appIds)
        return true
    }

    // ── System app filtering ──────────────────────────────────────────────────
    private companion object {
        val systemAppIds = setOf(
            "com.apple.Spotlight",
            "com.apple.springboard",
            "com.devscenario.ioswda.xctrunner"
        )
        val systemAppPrefixes = listOf("com.apple.chrono.")

        /**
         * An app counts as a system app on an exact id match or a prefix match:
         * "com.apple.chrono.widget" matches through "com.apple.chrono.".
         */
        fun isSystemApp(appId: String): Boolean {
            return appId in systemAppIds || systemAppPrefixes.any { appId.startsWith(it) }
        }
    }
}
