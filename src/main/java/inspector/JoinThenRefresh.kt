/*
 * Waits for an optional job to finish, then runs one capture tick if the controller allows
 * capturing.
 */
package inspector

import kotlinx.coroutines.Job

class JoinThenRefresh(private val job: Job?, private val controller: InspectorController) {
    suspend fun runJoin(scope: kotlinx.coroutines.CoroutineScope) {
        // A null job skips the wait, so the capture check runs at once.
        if (job != null) { job.join() }
        if (controller.canCapture()) { controller.runCaptureTick() }
    }
}
