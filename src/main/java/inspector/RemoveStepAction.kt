package inspector

/** 以 [step] 的 id 调用 [RecordingController.removeEvent]。
 * @param recording 录制控制器
 * @param step 录制步骤数据
 */
internal class RemoveStepAction(
    private val recording: RecordingController,
    private val step: RecordedStep,
) : () -> Unit {
    /**
     * Removes the step from the list.
     */
    fun removeStep() {
        recording.removeEvent(step.id)
    }

    override fun invoke() {
        removeStep()
    }
}
