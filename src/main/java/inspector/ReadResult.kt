package inspector

/** Where the app's recording stands: recording, paused on the device, ended there, or gone (the app closed it). */
enum class ReadStatus { RECORDING, PAUSED, ENDED, CLOSED }

/** One read of the app's recording: the events after the cursor, its status and how many actions it missed in all. */
data class ReadResult(
    val events: List<StepEvent>,
    val status: ReadStatus,
    val dropped: Long = 0,
)
