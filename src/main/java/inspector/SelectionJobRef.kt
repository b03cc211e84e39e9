/*
 * Starts a device session for the given runner and returns its job.
 */
package inspector

import kotlinx.coroutines.Job

class SelectionJobRef(private val controller: InspectorController) {
    fun jobFor(runner: RunnerKind): Job =
        controller.startDeviceSession(runner)
}
