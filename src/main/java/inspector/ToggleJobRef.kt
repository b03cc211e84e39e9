/*
 * Starts a device session for the toggled runner and returns its job.
 */
package inspector

import kotlinx.coroutines.Job

class ToggleJobRef(private val controller: InspectorController) {
    fun jobForToggle(runner: RunnerKind): Job =
        controller.startDeviceSession(runner)
}
