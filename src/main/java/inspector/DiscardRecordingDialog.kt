/*
 * Provides a discard callback for a recording that asks before throwing away recorded steps.
 * Calling the callback discards at once when there are no steps. Otherwise it sets a flag, and the
 * next composition shows a confirmation dialog that states how many steps will be lost. Confirming
 * clears the flag and then discards. Dismissing only clears the flag. The flag is remembered per
 * recording, so a new controller starts with the dialog hidden.
 */
package inspector

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import ge.devtool.app.ui.chrome.ConfirmDialog
import ge.devtool.app.ui.chrome.uiId

/** Returns an action that discards the recording, asking for confirmation first while steps are pending. */
@Composable
fun rememberDiscardAction(
    recording: RecordingController,
    subject: String,
): () -> Unit {
    var showDiscardDialog: Boolean by remember(recording) { mutableStateOf(false) }
    if (showDiscardDialog) {
        // The step count is collected only while the flag is set. With 3 steps the dialog reads
        // "The 3 recorded steps aren't in the flow yet".
        val pending: Int = recording.state.collectAsState().value.steps.size
        // If the steps become empty while the flag is set, the flag is cleared and no dialog is
        // shown, because nothing would be lost.
        if (pending == 0) {
            showDiscardDialog = false
        } else {
            ConfirmDialog(
                title = "Discard the recording?",
                message =
                    if (pending == 1) {
                        "The recorded step isn't in the flow yet. It will be lost."
                    } else {
                        "The $pending recorded steps aren't in the flow yet. They will be lost."
                    },
                subject = subject,
                onConfirm = {
                    showDiscardDialog = false
                    recording.discard()
                },
                onDismiss = { showDiscardDialog = false },
                modifier = Modifier.uiId("editor.record.discardConfirm"),
            )
        }
    }
    // The same lambda is kept for each recording. It reads the state's current value when called
    // rather than a collected snapshot, so the choice between discarding and asking uses the steps
    // present at click time.
    return remember(recording) {
        {
            if (recording.state.value.steps
                    .isEmpty()
            ) {
                recording.discard()
            } else {
                showDiscardDialog = true
            }
        }
    }
}
