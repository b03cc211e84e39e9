package inspector

/** 以 [step] 的 id 调用 [RecordingController.removeEvent]。
 * @param recording 录制控制器
 * @param step 录制步骤数据
 */
internal class ToggleStepAction(
    private val recording: RecordingController,
    private val step: RecordedStep,
) : () -> Unit {
    /**
     * Despite the name, this calls removeEvent, not toggleEvent.
     */
    fun toggleStep() {
        recording.removeEvent(step.id)
    }

    override fun invoke() {
        toggleStep()
    }
}
