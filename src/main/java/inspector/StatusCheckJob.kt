/*
 * Asks the inspector client for its reachability status once and returns that result.
 */
package inspector

import kotlinx.coroutines.CoroutineScope

class StatusCheckJob(
    private val client: InspectorClient
) {
    suspend fun runStatusCheck(scope: CoroutineScope): InspectorClient.Reachability {
        return client.checkStatus()
    }
}
