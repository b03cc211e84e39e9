package inspector

/** What the recorder panel shows. */
data class RecorderState(
  val phase: RecordState = RecordState.IDLE,
  val steps: List<RecordedStep> = emptyList(),
  /** An error message, if any. */
  val error: String? = null,
  /** Why the most recent connect attempt failed, in words. */
  val connectFailed: String? = null,
  /** How many recordings were dropped. */
  val dropped: Long = 0,
  /** True while the steps are being played back on the device. */
  val playing: Boolean = false,
  /** What came of the last Play attempt, in words. */
  val playNote: String? = null,
) {
  /**
   * Busy is true for any phase other than IDLE, or for any error or connect failure; dropped,
   * playing and playNote do not count.
   */
  val isBusy: Boolean get() = phase != RecordState.IDLE || error != null || connectFailed != null
}
