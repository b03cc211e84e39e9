/*
 * Small chrome controls drawn in ConductorChromeTokens colours. None of them keeps its own value:
 * the caller passes the current state and gets each change back through a callback, so a control
 * shows a new state only after the caller passes it back in. IconButton keeps only its hover, and
 * hover changes only its background.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Corner radius shared by inset cards and popups. */
object InsetCards {
    val Radius = 12.dp
}

/** A one-pixel rule in the border colour. */
@Composable
fun HDivider(modifier: Modifier = Modifier) {
    // Thickness is fixed at 1dp; callers set only length and spacing through modifier.
    HorizontalDivider(modifier, thickness = 1.dp, color = ConductorChromeTokens.border)
}

/** An indeterminate progress ring of [size]. */
@Composable
fun Spinner(size: Dp = 16.dp, modifier: Modifier = Modifier) {
    // The stroke stays 2dp at any size, so a larger ring looks thinner against its width.
    CircularProgressIndicator(modifier.size(size), color = ConductorChromeTokens.indigo, strokeWidth = 2.dp)
}

/**
 * A round button holding [icon]; the icon has no word of its own, so [contentDescription] shows
 * beside it as the button's word.
 */
@Composable
fun IconButton(
    icon: @Composable () -> Unit,
    contentDescription: String?,
    onClick: () -> Unit,
    size: Dp = 28.dp,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same source, and with it the hover state, survives recomposition; a new
    // source on each pass would lose hover.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Order matters: clip comes before hoverable and background so the hover fill is round, and
    // padding comes after clickable so the 6dp sides are part of the click target. The minimum
    // height and width let a button with a word grow wide while an icon alone stays at least size
    // square.
    Row(
        modifier = modifier
            .heightIn(min = size)
            .widthIn(min = size)
            .clip(CircleShape)
            .hoverable(interactionSource)
            .background(if (hovered) ConductorChromeTokens.bg2 else Color.Transparent)
            .clickable(onClick = onClick, role = Role.Button)
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription }
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        // With a null description the button is the icon alone and has no description in
        // semantics; otherwise one string is both the visible word and the description.
        if (contentDescription != null) {
            Text(contentDescription, color = ConductorChromeTokens.textDim, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/**
 * A row of segments, one per option, with [selected] filled; a click on a segment hands its option
 * to [onSelect]. [label] draws an option in the content colour its segment sets.
 */
@Composable
fun <T> SegmentedControl(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (T) -> Unit,
) {
    // One shape for clip and border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(7.dp)
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ConductorChromeTokens.bg2)
            .border(1.dp, ConductorChromeTokens.border, shape),
    ) {
        for (option in options) {
            // Options compare with equals: if selected is not in options no segment fills, and
            // every option equal to it fills.
            val isSelected = option == selected
            // weight(1f) gives every segment an equal share of the width whatever its label; a
            // click on the already selected segment still calls onSelect.
            Box(
                Modifier
                    .weight(1f)
                    .background(if (isSelected) ConductorChromeTokens.primary else Color.Transparent)
                    .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(option) })
                    .padding(vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                val color = if (isSelected) Color.White else ConductorChromeTokens.textDim
                // A label that reads LocalContentColor, such as a Text with no colour of its own,
                // gets white on the filled segment and textDim elsewhere.
                CompositionLocalProvider(LocalContentColor provides color) { label(option) }
            }
        }
    }
}

/** An on/off switch: a pill track with its knob at the end for on, at the start for off. */
@Composable
fun Toggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // The 3dp padding leaves a 28 by 14dp inside, exactly the knob's height, so the knob touches
    // top and bottom and moves 14dp between start and end.
    Box(
        modifier
            .size(width = 34.dp, height = 20.dp)
            .clip(CircleShape)
            .background(if (checked) ConductorChromeTokens.primary else ConductorChromeTokens.bg3)
            .border(1.dp, if (checked) Color.Transparent else ConductorChromeTokens.border, CircleShape)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(3.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(Modifier.size(14.dp).clip(CircleShape).background(if (checked) Color.White else ConductorChromeTokens.textDim))
    }
}

/**
 * Asks before an action that loses work: [title], [message], a confirm button named [subject]
 * and Cancel. Dismissing the dialog is the same as Cancel.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    subject: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Confirming calls only onConfirm, so the caller has to stop showing the dialog there as well
    // as in onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(subject, color = ConductorChromeTokens.warn) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = ConductorChromeTokens.textDim) } },
        modifier = modifier,
        title = { Text(title, color = ConductorChromeTokens.text, fontSize = 15.sp) },
        text = { Text(message, color = ConductorChromeTokens.textDim, fontSize = 12.5.sp) },
        containerColor = ConductorChromeTokens.bg2,
    )
}
