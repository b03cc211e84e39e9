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
    controller.mutableState.update { it.copy(playing = false) }
    runCatching {
      // Prefer the stepRunner link when there is one; otherwise use the captured connection.
      val target = controller.stepRunner ?: recording
      // A failure here only logs a warning; playing stays false either way.
      RecordingCommands.a(target)
    }.onFailure { AppLogger.w("Recorder", "Couldn't resume recording after playing", it) }
  }
}
