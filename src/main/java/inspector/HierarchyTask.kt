/*
 * Refreshes the hierarchy through the controller's fetcher, wrapped in a timed capture labelled
 * "Hierarchy".
 */
package inspector

class HierarchyTask(private val controller: InspectorController) {
    suspend fun launchHierarchy(scope: kotlinx.coroutines.CoroutineScope) {
        controller.runTimedCapture("Hierarchy") { controller.hierarchyFetcher.refreshHierarchy() }
    }
}
