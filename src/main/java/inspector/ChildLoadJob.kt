package inspector

import kotlinx.coroutines.CoroutineScope

class ChildLoadJob(
    private val client: InspectorClient
) {
    /**
     * This delegates directly to the client reachability check, and the scope parameter is not
     * used.
     */
    suspend fun runChildLoad(scope: CoroutineScope): InspectorClient.Reachability {
        return client.checkStatus()
    }
}
