/*
 * Takes a screenshot through the in-app SDK, then captures the view hierarchy quietly; if the
 * screenshot fails, it returns false when runner fallback is on, or shows a status and still
 * captures the hierarchy.
 */
package inspector

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException

class ScreenshotCapture(
    private val iosScreenshot: IosScreenshotCapture,
    private val hierarchyCaptor: HierarchyCaptor,
    private val useRunnerFallback: Boolean,
    private val state: InspectorState,
) {

    suspend fun captureScreenshot(client: InspectorClient): Boolean {
        try {
            iosScreenshot.captureScreenshot(client)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not handled as a failed screenshot.
            throw e
        } catch (e: Exception) {
            if (useRunnerFallback) {
                AppLogger.i("Inspector", "In-app SDK screenshot failed; XCUITest runner instead: ${e.message}")
                // Returning false here skips the hierarchy capture.
                return false
            }
            state.showStatus("Screenshot: ${e.message}")
        }
        return hierarchyCaptor.captureHierarchy(client, quiet = true)
    }
}
