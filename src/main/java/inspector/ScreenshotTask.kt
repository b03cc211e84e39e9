/*
 * Captures a screenshot through the hierarchy fetcher, wrapped in a timed capture labelled
 * "Screenshot".
 */
package inspector

class ScreenshotTask(private val controller: InspectorController) {
    suspend fun launchScreenshot(scope: kotlinx.coroutines.CoroutineScope) {
        controller.runTimedCapture("Screenshot") { controller.hierarchyFetcher.captureScreenshot() }
    }
}
