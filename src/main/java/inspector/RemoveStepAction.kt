package inspector

/** 以 [step] 的 id 调用 [RecordingController.toggleEvent]。
 * @param recording 录制控制器
 * @param step 录制步骤数据
 */
internal class RemoveStepAction(
    private val recording: RecordingController,
    private val step: RecordedStep,
) : () -> Unit {
    /**
     * Despite the name, this calls toggleEvent, not removeEvent.
     */
    fun removeStep() {
        recording.toggleEvent(step.id)
    }

    override fun invoke() {
        removeStep()
    }
}
