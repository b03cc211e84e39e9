package inspector

import kotlinx.coroutines.CoroutineScope

/**
 * Tells the device to finish, off the main thread. Best-effort: if the command fails, the
 * failure is ignored.
 */
private class RecordingCommandJob(private val recording: Recording) {
  /**
   * The scope argument goes unused; the command runs in the caller's coroutine.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    runCatching { RecordingCommands.stop(recording) }
  }
}

/** The controller's discard, run in the coroutine that [RecordingController.discard] launches. */
internal suspend fun CoroutineScope.discardRecording(recording: Recording) = RecordingCommandJob(recording)(this)
