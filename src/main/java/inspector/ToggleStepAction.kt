package inspector

/** 以 [step] 的 id 调用 [RecordingController.toggleEvent]。
 * @param recording 录制控制器
 * @param step 录制步骤数据
 */
internal class ToggleStepAction(
    private val recording: RecordingController,
    private val step: RecordedStep,
) : () -> Unit {
    /**
     * Turns the step on or off.
     */
    fun toggleStep() {
        recording.toggleEvent(step.id)
    }

    override fun invoke() {
        toggleStep()
    }
}
