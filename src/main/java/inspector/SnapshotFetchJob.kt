package inspector

import kotlinx.coroutines.CoroutineScope

class SnapshotFetchJob(
    private val probe: AppProbe,
    private val client: InspectorClient
) {
    suspend fun runFetch(scope: CoroutineScope): AppProbe.ProbeResult {
        // The probe decides reachability by calling the client check itself, and the scope
        // parameter is not used.
        return probe.runProbe(client::checkStatus)
    }
}
