package inspector

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.Spinner
import ge.devtool.app.ui.chrome.uiId
import inspector.chrome.ChromeColors

/*
 * The inspector's small UI pieces.
 */

/** The dot beside the top bar's title: green while a device is attached, grey without one. */
@Composable
fun DetailHeaderBar() {
    // collectAsState redraws the dot whenever the connection flag changes.
    val connected = DeviceStateHolder.state.collectAsState().value.connected
    Box(
        Modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(if (connected) ChromeColors.borderColor else ConductorChromeTokens.textMuted)
            .semantics { contentDescription = if (connected) "Device attached" else "No device" },
    )
}

/** A round-ended badge: [text] in [subtle] on a faint fill of the same colour. */
@Composable
fun CircleBadge(text: String, subtle: Color) {
    // The fill is the text colour at 12% opacity, so the badge takes the hue of [subtle].
    Surface(shape = CircleShape, color = subtle.copy(alpha = 0.12f)) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = subtle,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/** A chip with a spinner for work under way, tagged [id] so tests and tooling find it. */
@Composable
fun SpinningBadge(title: String, id: String) {
    // uiId puts [id] on the chip itself, not on the spinner or text inside it.
    Surface(shape = CircleShape, color = ChromeColors.inspectorChipBg, modifier = Modifier.uiId(id)) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner keeps turning for as long as the chip stays in the composition.
            Spinner(size = 10.dp)
            Text(title, color = ChromeColors.inspectorChipFg, fontSize = 11.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}

/** A pill button with [icon] and its [label], for actions that read as words ("Retry", "Pair app"). */
@Composable
fun IconButton(
    icon: IconDef,
    label: String,
    background: Color = Color.Transparent,
    foreground: Color = ConductorChromeTokens.text,
    hoverBackground: Color = if (background == Color.Transparent) ConductorChromeTokens.bg2 else background,
    onClick: () -> Unit,
) {
    // Remembered so the hover state survives recomposition. By default a transparent button gets
    // bg2 on hover, and a filled one keeps its fill.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // The clip comes before the background and clickable, so the hover fill and the ripple keep
    // the pill shape. The padding comes last, so it lies inside the clickable area.
    Row(
        modifier = Modifier
            .height(28.dp)
            .clip(CircleShape)
            .hoverable(interactionSource)
            .background(if (hovered) hoverBackground else background)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes no colour here, so [foreground] applies only to the label.
        Icon(icon, size = 11.dp)
        Text(label, color = foreground, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/** [ChromeButtons]' close icon; Kotlin sees its Java lambda as a function of the composer. */
@Composable
internal fun closeButton() = ChromeButtons.INSTANCE.closeButtonIcon(currentComposer, 0)

/** [ChromeButtons]' capture-once icon. */
@Composable
internal fun refreshButton() = ChromeButtons.INSTANCE.refreshButtonIcon(currentComposer, 0)
