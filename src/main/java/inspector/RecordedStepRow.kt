/*
 * Draws one recorded step in the recorder panel. The first overload builds the remove, rename and
 * toggle callbacks from the controller and the step, then hands them to the second overload. The
 * second overload only draws the row and reports clicks through those callbacks. Its only state is
 * the name draft, which is null while the label shows and holds a string while the text field
 * edits it.
 */
package inspector

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Toggle
import ge.devtool.app.ui.chrome.uiId

/** The recorder panel's row of [step], with its actions remembered per step as in [StepItemContent]. */
@Composable
internal fun RecordedStepRow(
    step: RecordedStep,
    controller: RecordingController,
    index: Int,
    annotate: @Composable (source: String) -> AnnotatedString,
) {
    // Keyed on the controller and the step, which is a data class compared by value, so a changed
    // step gets new callbacks bound to it.
    val onRemove = remember(controller, step) { RemoveStepAction(controller, step) }
    val onRename = remember(controller, step) { RenameStepAction(controller, step) }
    val onToggle = remember(controller, step) { ToggleStepAction(controller, step) }
    RecordedStepRow(index, step, onRemove, onRename, onToggle, annotate)
}

/**
 * One recorded step: its number, an on/off toggle, its text (click it or Rename to edit, Save to
 * keep a non-blank name), its flow command as [annotate] shows source, its note, and Remove.
 */
@Composable
internal fun RecordedStepRow(
    index: Int,
    step: RecordedStep,
    onRemove: () -> Unit,
    onRename: (String) -> Unit,
    onToggle: () -> Unit,
    annotate: @Composable (source: String) -> AnnotatedString,
) {
    // Keyed on step.id, so the draft survives recompositions and edits to the step's other fields,
    // but a different step starts with no draft.
    var draft by remember(step.id) { mutableStateOf<String?>(null) }
    val label = StepLabels.label(step)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).uiId("editor.record.step.${step.id}"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("${index + 1}", color = ConductorChromeTokens.textMuted, fontSize = 11.sp)
        Toggle(checked = step.enabled, onCheckedChange = { onToggle() })
        Column(Modifier.weight(1f)) {
            // Copied into a local because a delegated property cannot be smart-cast to non-null
            // inside the branch.
            val editing = draft
            if (editing != null) {
                BasicTextField(
                    value = editing,
                    onValueChange = { draft = it },
                    singleLine = true,
                    textStyle = TextStyle(color = ConductorChromeTokens.text, fontSize = 12.sp),
                    modifier = Modifier.fillMaxWidth().uiId("editor.record.step.name"),
                )
            } else {
                Text(
                    label,
                    modifier = Modifier.clickable { draft = label },
                    color = if (step.enabled) ConductorChromeTokens.text else ConductorChromeTokens.textMuted,
                    fontSize = 12.sp,
                )
            }
            // The command as the exported flow writes it, with the trailing line break removed so
            // the text ends without an empty line.
            Text(
                annotate(StepExporter.source(step).trimEnd()),
                color = ConductorChromeTokens.textDim,
                fontFamily = AppFonts.mono,
                fontSize = 10.5.sp,
            )
            if (step.note.isNotEmpty()) Text(step.note, color = pausedColor, fontSize = 10.5.sp)
        }
        // The first click opens the editor on the current label and the second one closes it. A
        // draft of "  Login  " calls onRename("Login"), while a blank draft or one equal to the
        // label closes the editor without a call.
        ActionButton(text = if (draft != null) "Save" else "Rename", color = ConductorChromeTokens.textDim) {
            val name = draft
            if (name == null) {
                draft = label
            } else {
                if (name.isNotBlank() && name.trim() != label) onRename(name.trim())
                draft = null
            }
        }
        ActionButton(text = "Remove", color = ConductorChromeTokens.textDim, onClick = onRemove)
    }
}
