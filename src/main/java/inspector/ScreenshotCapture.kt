package inspector

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException

class ScreenshotCapture(
    private val primary: IosScreenshotCapture,
    private val fallback: HierarchyCaptor,
    private val useRunnerFallback: Boolean,
    private val logger: InspectorState,
) {

    suspend fun captureScreenshot(client: InspectorClient): Boolean {
        try {
            primary.captureScreenshot(client)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Returning false skips the hierarchy capture and lets the caller use the XCUITest
            // runner.
            if (useRunnerFallback) {
                AppLogger.i("Inspector", "In-app SDK screenshot failed; XCUITest runner instead: ${e.message}")
                return false
            }
            logger.showStatus("Screenshot: ${e.message}")
        }
        return fallback.captureHierarchy(client, quiet = true)
    }
}
