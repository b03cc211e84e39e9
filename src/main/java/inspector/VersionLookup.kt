/*
 * Looks up the booted simulator's id, yielding null when there is none.
 */
package inspector

class VersionLookup {
    suspend fun launchVersion(scope: kotlinx.coroutines.CoroutineScope): String? =
        IosDeviceInspector.findBootedSimulatorId()
}
