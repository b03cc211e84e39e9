/*
 * Builds the inspector's 48dp header row: a title, a caller-supplied slot, a status badge, a
 * driver version badge and a driver status panel on the left, then a weighted spacer that pushes
 * the error panel, pairing button, capture controls, settings launcher and optional close button
 * to the right edge. Values come from flows on InspectorController and RunnerManager read through
 * collectAsState, so the bar recomposes whenever they emit. The showActions flag hides the error
 * panel, pairing button and capture controls together, while the settings launcher always stays.
 */
package inspector

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import inspector.chrome.ChromeColors.borderColor
import inspector.chrome.ChromeColors.inspectorChipBg
import inspector.chrome.ChromeColors.inspectorChipFg
import inspector.chrome.ChromeColors.muted

@Composable
fun InspectorTopBar(
    controller: InspectorController,
    onClose: (() -> Unit)?,
    /** Slot rendered in a padded box next to the title. */
    driverDot: @Composable () -> Unit = {},
    showActions: Boolean = true,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .padding(start = 16.dp, top = 0.dp, end = 10.dp, bottom = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (controller.isIos()) "iOS Inspector" else "Inspector",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = ConductorChromeTokens.text,
            maxLines = 1,
        )
        Box(modifier = Modifier.padding(start = 4.dp), contentAlignment = Alignment.TopStart) {
            driverDot()
        }
        StatusContent(controller)
        VersionLabel()
        DriverStatusPanel(controller)

        // The weight of 1f takes all leftover width, so every item after this spacer sits flush
        // against the right edge.
        Spacer(Modifier.weight(1f))

        if (showActions) {
            ErrorPanel(controller)
            PairAppButton(controller)
        }

        ActionButtons(controller, onClose, showActions)
    }
}

@Composable
private fun ActionButtons(controller: InspectorController, onClose: (() -> Unit)?, showActions: Boolean) {
    if (showActions) CaptureControls(controller)

    // The settings launcher is drawn whatever showActions is.
    settingsLauncher()

    // A null onClose means no close button at all, not a disabled one.
    if (onClose != null) {
        IconButton(onClose) { closeButton() }
    }
}

@Composable
private fun CaptureControls(controller: InspectorController) {
    val isPaused by controller.isPaused.collectAsState()

    // While paused, the button gets a tinted background and a play icon. Because that background
    // is not transparent, IconButton's hover fill does not apply, so the tint stays steady under
    // the pointer.
    IconButton(
        onClick = { controller.togglePause() },
        background = if (isPaused) muted.copy(alpha = 0.15f) else Color.Transparent,
    ) {
        val icon = if (isPaused) ConductorIcons.play else ConductorIcons.pause
        val color = if (isPaused) muted else ConductorChromeTokens.textDim
        Icon(icon, size = 12.dp, tint = color, contentDescription = if (isPaused) "Resume capture" else "Pause capture")
    }

    // The refresh button only asks the controller for a capture tick. It works whether or not
    // capture is paused.
    IconButton(onClick = { controller.requestCaptureTick() }) { refreshButton() }
}

@Composable
fun IconButton(
    onClick: () -> Unit,
    background: Color = Color.Transparent,
    content: @Composable () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()

    // The height is fixed at 28dp and the width is at least 28dp, so a small icon renders as a
    // circle and wider content as a pill. The hover fill bg2 is used only when the caller passed a
    // transparent background.
    Box(
        modifier = Modifier
            .height(28.dp).widthIn(min = 28.dp)
            .clip(CircleShape)
            .hoverable(interactionSource)
            .background(if (isHovered && background == Color.Transparent) ConductorChromeTokens.bg2 else background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
private fun StatusContent(controller: InspectorController) {
    val status by controller.sourceLabel.collectAsState()
    val connectionState by controller.connectionState.collectAsState()
    val launching by RunnerManager.launchingState.collectAsState()
    val restarting by RunnerManager.busyState.collectAsState()

    // The branch order sets priority: connecting beats auto-restarting, which beats launching,
    // which beats the source label. For example, if restarting and launching are both true, the
    // bar shows "Driver: auto-restarting…". When none of these hold and the label is blank,
    // nothing is drawn.
    when {
        connectionState.isConnecting -> {
            // Read once, not observed as state.
            val isAndroidDriver = DeviceStateHolder.state.value.driverKind == DriverKind.IN_APP_SDK
            val driverName = connectionState.stage
            // The IN_APP_SDK driver kind gets fixed wording. Any other kind shows the connection
            // stage, for example a stage of "WDA" gives "Driver: WDA…".
            val title = if (isAndroidDriver) "In-app SDK: connecting…" else "Driver: $driverName…"
            SpinningBadge(title, "devtool-driver-spinner")
        }

        restarting -> {
            SpinningBadge("Driver: auto-restarting…", "wda-spinner")
        }

        launching -> {
            SpinningBadge("Driver: starting…", "wda-spinner")
        }

        status.isNotBlank() -> {
            // Labels starting with "Driver" use the border colour. Labels starting with "Dev
            // Scenario" or "In-app SDK" use indigo, for example "In-app SDK ready" shows indigo
            // text on indigo at 12% alpha. Any other label falls back to the plain chip colours.
            val isScenario = status.startsWith("Dev Scenario") || status.startsWith("In-app SDK")
            val hasDriverPrefix = status.startsWith("Driver")
            val statusColor = when {
                hasDriverPrefix -> borderColor
                isScenario -> ConductorChromeTokens.indigo
                else -> null
            }
            FilledBadge(
                status,
                background = statusColor?.copy(alpha = 0.12f) ?: inspectorChipBg,
                foreground = statusColor ?: inspectorChipFg
            )
        }
    }
}

@Composable
private fun VersionLabel() {
    val endpointState by RunnerManager.endpointState.collectAsState()
    // A null or blank string hides the badge. A value such as "5.1" renders as "Driver v5.1".
    val driverVersion = endpointState?.takeIf { it.isNotBlank() }
    
    if (driverVersion != null) {
        FilledBadge(
            content = "Driver v$driverVersion",
            background = inspectorChipBg,
            foreground = inspectorChipFg
        )
    }
}
