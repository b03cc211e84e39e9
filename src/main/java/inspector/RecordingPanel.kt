/*
 * Shows a recorder's session from one state snapshot that is collected from the controller. The
 * panel has a status row, warning banners, either a placeholder or a scrolling list of the
 * recorded steps, and a bottom bar with Discard and Accept. The buttons call back into the
 * controller through record, stopRecording, exportSteps and clearState. The panel then redraws
 * from whatever state the controller publishes next. Accept hands the exported steps to onExport
 * and then clears the controller's state, in that order.
 */
package inspector

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.uiId

/**
 * Used for the "Recording" status label and for the Stop button.
 */
private val recordingColor = Color(0xFFEF4444)

/**
 * Used for the "Paused" status label and as the color of every warning banner in the panel.
 */
val pausedColor = Color(0xFFF59E0B)

@Composable
public fun RecordingPanel(
    controller: RecordingController,
    onExport: ((flow: String) -> Unit)?,
    modifier: Modifier = Modifier,
    annotate: @Composable (source: String) -> AnnotatedString = { AnnotatedString(it) },
) {
    // collectAsState recomposes the panel each time the controller emits a new state. The fields
    // are copied into locals so that each recomposition reads one consistent snapshot.
    val recorder by controller.state.collectAsState()
    val state = recorder.phase
    val error = recorder.error
    val connectFailed = recorder.connectFailed
    val dropped = recorder.dropped
    val steps = recorder.steps
    val playing = recorder.playing
    val playNote = recorder.playNote
    Column(modifier = modifier.background(ConductorChromeTokens.bg1).uiId("editor.record")) {
        StepStatusRow(
            state = state,
            stepCount = steps.size,
            controller = controller,
            playing = playing,
            hasError = connectFailed != null,
        )
        HDivider()
        // When steps already exist, the connection problem is shown inline above the list so the
        // steps stay visible. With no steps, it takes the full body instead.
        if (connectFailed != null && steps.isNotEmpty()) {
            ConnectProblem(message = connectFailed, onRetry = controller::record, inline = true)
            HDivider()
        }
        if (error != null) {
            SectionHeader(text = error, color = pausedColor)
        }
        if (playNote != null) {
            SectionHeader(text = playNote, color = pausedColor)
        }
        // The banner only appears for a positive count. For example, 3 gives "3 actions were
        // missed. Check the steps."
        if (dropped > 0L) {
            SectionHeader(text = "$dropped actions were missed. Check the steps.", color = pausedColor)
        }
        // With no steps, STARTING takes precedence over a connection failure, which takes
        // precedence over the plain empty message. Every body branch uses weight(1f), so it fills
        // the leftover height and keeps the review bar pinned at the bottom.
        if (steps.isEmpty()) {
            if (state == RecordState.STARTING) {
                ConnectingContent(modifier = Modifier.weight(1f))
            } else if (connectFailed != null) {
                ConnectProblem(
                    message = connectFailed,
                    onRetry = controller::record,
                    inline = false,
                    modifier = Modifier.weight(1f),
                )
            } else {
                EmptyState(state = state, modifier = Modifier.weight(1f))
            }
        } else {
            val listState = rememberLazyListState()
            // Keep the newest step in view.
            LaunchedEffect(recorder.steps.size) {
                listState.animateScrollToItem(recorder.steps.size - 1)
            }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 6.dp),
                state = listState,
            ) {
                // Keying rows by step.id keeps each row's state attached to its step when the list
                // changes. The ids must be unique within the list.
                itemsIndexed(
                    items = recorder.steps,
                    key = { _, step -> step.id },
                ) { index, step ->
                    RecordedStepRow(
                        step = step,
                        controller = controller,
                        index = index,
                        annotate = annotate,
                    )
                }
            }
        }
        HDivider()
        ReviewActions(state, steps.isNotEmpty(), controller, onExport)
    }
}

@Composable
private fun StepStatusRow(
    state: RecordState,
    stepCount: Int,
    controller: RecordingController,
    playing: Boolean,
    hasError: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ConductorChromeTokens.bg2)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Playback overrides the phase label with a teal "Playing" dot and label, whatever the
        // phase is.
        val (label, color) = if (playing) Pair("Playing", ConductorChromeTokens.teal) else statusLabel(state)
        Box(Modifier.size(7.dp).clip(CircleShape).background(color))
        Text(
            text = label.uppercase(),
            color = color,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
            maxLines = 1,
        )
        // Only a count of exactly 1 is singular. A count of 0 shows "0 steps".
        Text(
            text = if (stepCount == 1) "1 step" else "$stepCount steps",
            color = ConductorChromeTokens.textDim,
            fontSize = 11.sp,
            maxLines = 1,
        )
        // Pushes the action button to the right end of the row.
        Spacer(Modifier.weight(1f))
        when (state) {
            RecordState.RECORDING, RecordState.PAUSED -> ActionButton(
                text = "Stop",
                color = recordingColor,
                onClick = { controller.stopRecording() },
            )
            // "Record more" is hidden while a connection failure is set, because the
            // ConnectProblem block shown in that case already offers a retry.
            RecordState.REVIEW, RecordState.IDLE ->
                if (!hasError) {
                    ActionButton(
                        text = "Record more",
                        color = ConductorChromeTokens.textDim,
                        onClick = { controller.record() },
                    )
                }
            RecordState.STARTING -> Unit
        }
    }
}

/**
 * Maps each phase to a label and a dot color. REVIEW and IDLE both read as "Draft".
 */
@Composable
private fun statusLabel(state: RecordState): Pair<String, Color> = when (state) {
    RecordState.RECORDING -> Pair("Recording", recordingColor)
    RecordState.PAUSED -> Pair("Paused", pausedColor)
    RecordState.REVIEW, RecordState.IDLE -> Pair("Draft", ConductorChromeTokens.indigo)
    RecordState.STARTING -> Pair("Connecting", ConductorChromeTokens.textDim)
}

@Composable
private fun ReviewActions(
    state: RecordState,
    hasSteps: Boolean,
    controller: RecordingController,
    onExport: ((flow: String) -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // STARTING counts as capturing, so Accept stays disabled while the recorder is still
        // connecting, just as it does while recording or paused.
        val capturing = state == RecordState.RECORDING || state == RecordState.PAUSED || state == RecordState.STARTING
        Text(
            text = if (capturing) "Stop to review, then accept." else "Nothing is in the flow until you accept.",
            modifier = Modifier.weight(1f),
            color = ConductorChromeTokens.textMuted,
            fontSize = 11.sp,
            maxLines = 1,
        )
        ActionButton(text = "Discard", color = ConductorChromeTokens.textDim, onClick = rememberDiscardAction(controller, "Discard"))
        // Accept needs an export callback, at least one step and a phase that is not capturing.
        // The click exports before it calls clearState. Reversing the two calls would read the
        // steps after they were cleared.
        ActionButton(
            text = "Accept",
            color = ConductorChromeTokens.indigo,
            highlighted = true,
            enabled = onExport != null && hasSteps && !capturing,
            onClick = {
                onExport?.invoke(controller.exportSteps())
                controller.clearState()
            },
        )
    }
}

@Composable
private fun EmptyState(state: RecordState, modifier: Modifier) {
    // The else branch covers REVIEW and IDLE. STARTING never reaches this point, because the
    // caller shows ConnectingContent for that phase instead.
    val message = when (state) {
        RecordState.RECORDING, RecordState.PAUSED -> {
            "Use the app on the device. Steps appear here as you go.\nLong-press an element to assert on it."
        }
        else -> "Nothing was recorded."
    }
    Box(modifier = modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(
            text = message,
            color = ConductorChromeTokens.textDim,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun SectionHeader(text: String, color: Color) {
    // The background is the same color as the text at 8% alpha, which gives a faint tinted band.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.08f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = color,
        fontSize = 11.sp,
    )
}

@Composable
internal fun ActionButton(
    text: String,
    color: Color,
    highlighted: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A highlighted, enabled button shows white text on the given color. An enabled button that is
    // not highlighted shows colored text on bg3. A disabled button always shows muted text on bg3,
    // highlighted or not. For example, a disabled Accept looks like a plain muted chip.
    val fg = when {
        highlighted && enabled -> Color.White
        enabled -> color
        else -> ConductorChromeTokens.textMuted
    }
    val bg = if (highlighted && enabled) color else ConductorChromeTokens.bg3
    // The modifiers are applied clip, then background, then clickable, then padding. This order
    // rounds both the fill and the press area, and it makes the padding part of the clickable
    // region.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}
