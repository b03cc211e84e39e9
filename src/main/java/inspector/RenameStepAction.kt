package inspector

/** 以 [step] 的 id 和新名称调用 [RecordingController.renameEvent]。
 * @param recording 录制控制器
 * @param step 录制步骤数据
 */
internal class RenameStepAction(
    private val recording: RecordingController,
    private val step: RecordedStep,
) : (String) -> Unit {
    /**
     * The name is passed through unchanged; no trimming or empty check happens here.
     */
    fun renameStep(newName: String) {
        recording.renameEvent(step.id, newName)
    }

    override fun invoke(newName: String) {
        renameStep(newName)
    }
}
