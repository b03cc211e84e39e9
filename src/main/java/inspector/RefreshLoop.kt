/*
 * Runs exactly one capture tick on the controller per launch.
 */
package inspector

class RefreshLoop(private val controller: InspectorController) {
    suspend fun launch(scope: kotlinx.coroutines.CoroutineScope) {
        controller.runCaptureTick()
    }
}
