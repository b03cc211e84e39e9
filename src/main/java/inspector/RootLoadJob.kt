package inspector

import kotlinx.coroutines.CoroutineScope

class RootLoadJob(
    private val client: InspectorClient
) {
    /**
     * This delegates directly to the client reachability check, and the scope parameter is not
     * used.
     */
    suspend fun runRootLoad(scope: CoroutineScope): InspectorClient.Reachability {
        return client.checkStatus()
    }
}
