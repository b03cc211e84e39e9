package inspector

import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.CoroutineScope

/** Asks the device to finish, off the main thread. */
private class StopRecordingJob(
  private val recording: Recording,
  private val controller: RecordingController,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    runCatching { RecordingCommands.stop(recording) }
      .onFailure {
        AppLogger.w("Recorder", "Couldn't stop recording", it)
        // The stop didn't go through: drop the recording job and tell the user to stop on the device.
        controller.recordingJob?.cancel()
        // The message is meant for the user and makes isBusy true until it is cleared.
        controller.setError("The device didn't answer Stop. Tap Stop on the device.")
      }
  }
}

/** The controller's Stop, run in the coroutine that [RecordingController.stopRecording] launches. */
internal suspend fun CoroutineScope.stopOnDevice(recording: Recording, controller: RecordingController) =
  StopRecordingJob(recording, controller)(this)
