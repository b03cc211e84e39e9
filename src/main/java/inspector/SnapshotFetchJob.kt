package inspector

import kotlinx.coroutines.CoroutineScope

class SnapshotFetchJob(
    private val probe: ReachabilityProbe,
    private val client: InspectorClient
) {
    suspend fun runSnapshotFetch(scope: CoroutineScope): ReachabilityProbe.Result {
        // The probe decides reachability by calling the client check itself, and the scope
        // parameter is not used.
        return probe.evaluate(client::reachability)
    }
}
