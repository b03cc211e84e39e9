/*
 * Runs the app probe with the client's checkStatus passed in as a function reference and returns
 * the probe's result.
 */
package inspector

import kotlinx.coroutines.CoroutineScope

class ProbeJob(
    private val probe: AppProbe,
    private val client: InspectorClient
) {
    suspend fun runProbe(scope: CoroutineScope): AppProbe.ProbeResult {
        return probe.runProbe(client::checkStatus)
    }
}
