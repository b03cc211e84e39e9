package inspector

import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/** Best-effort: put recording back on after a playback run. */
private class ResumeRecordingJob(
  private val controller: RecordingController,
  private val recording: Recording,
) {
  /**
   * Playing is cleared before the command, so the panel leaves playing mode even if resume fails.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    // Leave playing mode before resuming capture.
    controller._state.update { it.copy(playing = false) }
    runCatching {
      // Recording goes on over the connection that asked for the play.
      // A failure here only logs a warning; playing stays false either way.
      RecordingCommands.play(recording)
    }.onFailure { AppLogger.w("Recorder", "Couldn't resume recording after playing", it) }
  }
}

/** The resume after a run, in the coroutine that the step runner's end launches. */
internal suspend fun CoroutineScope.resumeRecording(controller: RecordingController, recording: Recording) =
  ResumeRecordingJob(controller, recording)(this)
