/*
 * Renders one entry of a lazy list of recorded steps. It reads the item at the given index as a
 * RecordedStep, builds remove, rename and toggle actions bound to that step's id, and passes them
 * with the content callback to RecordedStepRow.
 */
package inspector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString

/**
 * 渲染单个 [RecordedStep] 项，并为其记住删除、重命名与切换回调。
 * @param items 列表数据
 * @param recording 录制控制器
 * @param content 传给 [RecordedStepRow] 的内容回调
 */
internal class StepItemContent(
    private val items: List<Any?>,
    private val recording: RecordingController,
    private val content: @Composable (source: String) -> AnnotatedString,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ): Unit = renderStepItem(scope, index)

    @Composable
    fun renderStepItem(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if the index is out of range or if the item is not a RecordedStep.
        val step: RecordedStep = items[index] as RecordedStep
        // Keyed on both recording and step, so recompositions reuse the same action objects. A new
        // step object or controller gets fresh ones.
        val onRemove = remember(recording, step) { RemoveStepAction(recording, step) }
        val onRename = remember(recording, step) { RenameStepAction(recording, step) }
        val onToggle = remember(recording, step) { ToggleStepAction(recording, step) }
        RecordedStepRow(index, step, onRemove, onRename, onToggle, content)
    }
}
