/*
 * Captures a screenshot for the given client through the controller's screenshot capturer.
 */
package inspector

class CheckTaskRunner(private val controller: InspectorController, private val client: InspectorClient) {
    suspend fun runCheck() { controller.screenshotCapturer.captureScreenshot(client) }
}
