/*
 * Renders the inspector's status pieces from InspectorController state flows: a driver badge, an
 * error chip and a pair button. Each public composable collects the flows it needs with
 * collectAsState, so it recomposes whenever the controller emits. The badge and the chip each sit
 * in a TooltipBox anchored above them, with hover text built by private message functions. All
 * visible pills go through BadgeSurface, a circle-shaped Surface holding one line of text.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package inspector

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import inspector.chrome.ChromeColors

/**
 * Status, error and pair controls for the inspector.
 */
@Composable
fun DriverStatusPanel(controller: InspectorController) {
    val driverVersion by controller.driverVersion.collectAsState()
    val connectedSdk by controller.connectedSdk.collectAsState()
    val isMismatch by controller.driverMismatch.collectAsState()
    val linkedSdk by controller.outdatedSdk.collectAsState()
    val latencyStats by controller.latencyStats.collectAsState()
    // A null or blank driver version hides the whole badge. Nothing below runs until the
    // controller reports one.
    if (driverVersion.isNullOrBlank()) return
    // With version 1.2, "in-app-sdk" gives "v1.2", null gives "Dev Scenario v1.2", and any other
    // name such as "foo" gives "foo v1.2".
    val driverSdk = when (connectedSdk) {
        "in-app-sdk" -> "v$driverVersion"
        null -> "Dev Scenario v$driverVersion"
        else -> "${connectedSdk} v$driverVersion"
    }
    // The warning look covers both a driver mismatch and an outdated linked SDK, but the tooltip
    // below explains only one of them.
    val mismatch = isMismatch || linkedSdk != null
    val mismatchColor = ConductorChromeTokens.warn
    // A delegated property read cannot be smart-cast, so the value is copied into a plain local
    // before the null check in the when below.
    val liveLatency = latencyStats

    // The mismatch text takes priority over the outdated-SDK text, which takes priority over
    // latency figures. A null result makes ErrorTooltip draw nothing on hover.
    val tooltip: String? = when {
        isMismatch -> driverMismatchMessage(connectedSdk, driverSdk)
        linkedSdk != null -> sdkVersionMessage(linkedSdk!!)
        liveLatency != null -> latencyMessage(liveLatency)
        else -> null
    }
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
            TooltipAnchorPosition.Above,
        ),
        tooltip = { ErrorTooltip(tooltip, this) },
        state = rememberTooltipState(),
    ) {
        StatusLine(mismatch, driverSdk, mismatchColor)
    }
}

/**
 * appName gets the same three-way mapping as the badge text. The selected kind is read from
 * DeviceStateHolder's current value at call time, so the message contrasts the configured driver
 * with the one actually answering.
 */
private fun driverMismatchMessage(appName: String?, driverVersion: String): String {
    val driverSdk = when (appName) {
        "in-app-sdk" -> "In-app SDK"
        null -> "Dev Scenario runtime"
        else -> appName
    }
    // The when is an exhaustive expression over DriverKind with no else branch. Adding a constant
    // to that enum stops this from compiling until it gets a label here.
    val selected = when (DeviceStateHolder.state.value.driverKind) {
        DriverKind.IN_APP_SDK -> "In-app SDK"
        DriverKind.UIAUTOMATOR -> "UIAutomator shell"
    }
    return "Driver mismatch: $selected is selected in settings, but the device is " +
        "answering with $driverSdk ($driverVersion). Likely causes: the in-app SDK " +
        "not linked into the target app build, a leftover Dev Scenario helper APK " +
        "from an older build still running, or app not running yet."
}

/**
 * Only the two versions taken from OutdatedSdk vary; the rest is fixed advice text.
 */
private fun sdkVersionMessage(info: OutdatedSdk): String {
    val actualSdk = info.linkedVersion()
    val expectedSdk = info.expectedVersion()
    return "Linked SDK $actualSdk is older than this Dev Scenario build's expected " +
        "$expectedSdk. The target app still bundles a stale " +
        "`app-instrumentation-android` AAR. Fix: rerun " +
        "`./app-instrumentation-android/android-instrumentation-publish.sh` then " +
        "rebuild the target app with `--refresh-dependencies`."
}

/**
 * Builds one or two paragraphs separated by a blank line. The round-trip line is always present.
 * The startup line appears only when startupTimes is non-empty, for example "Startup: attach=40ms
 * · dump=12ms".
 */
private fun latencyMessage(stats: LatencyStats): String {
    val rtt = "WS round-trip (last ${stats.recentCount()} calls): " +
        "median ${stats.medianMs()}ms · p95 ${stats.p95Ms()}ms"
    val startup = if (stats.startupTimes().isEmpty()) {
        null
    } else {
        "Startup: " + stats.startupTimes().entries.joinToString(" · ") {
            "${it.key}=${it.value.toLong()}ms"
        }
    }

    return listOfNotNull(rtt, startup).joinToString("\n\n")
}

@Composable
fun ErrorPanel(controller: InspectorController) {
    val statusMessage by controller.statusMessage.collectAsState()
    val warningMessage by controller.warningMessage.collectAsState()
    // Local copies let the null checks below smart-cast the delegated values.
    val hierarchyError = statusMessage
    val connectionError = warningMessage

    // A hierarchy error takes precedence: when both messages are set, only the hierarchy chip
    // shows. When neither is set, nothing is drawn.
    if (hierarchyError != null) {
        ErrorChip(
            label = "Hierarchy failed",
            tooltip = hierarchyError,
            color = ChromeColors.fgColor,
            background = ChromeColors.fgColor.copy(alpha = 0.12f),
            border = BorderStroke(1.dp, ChromeColors.fgColor.copy(alpha = 0.3f)),
        )
    } else if (connectionError != null) {
        // The label keeps only the first 48 characters, so a long warning stays a short chip while
        // the tooltip carries the full text.
        ErrorChip(
            label = connectionError.take(48),
            tooltip = connectionError,
            color = ChromeColors.muted,
            background = ChromeColors.inspectorChipBg,
            border = null,
        )
    }
}

@Composable
fun PairAppButton(controller: InspectorController) {
    val accessibilityEnabled by controller.isAccessibilityEnabled.collectAsState()
    val statusMessage by controller.statusMessage.collectAsState()
    // The button shows only while the accessibility flag is set and a status message shows.
    val canPair = accessibilityEnabled && statusMessage != null
    if (canPair) {
        // Tapping asks the controller to refresh everything.
        IconButton(
            icon = ConductorIcons.device,
            label = "Pair app",
            foreground = ChromeColors.surfaceColor,
            hoverBackground = ChromeColors.surfaceColor.copy(alpha = 0.12f),
        ) { controller.refreshAll() }
    }
}

@Composable
private fun ErrorChip(
    label: String,
    tooltip: String,
    color: Color,
    background: Color,
    border: androidx.compose.foundation.BorderStroke?,
) {
    // The hover text reuses the chip's colour. The hierarchy chip's tooltip text is therefore
    // fgColor, and the connection chip's is muted.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
            TooltipAnchorPosition.Above,
        ),
        tooltip = { DetailTooltip(tooltip, color, this) },
        state = rememberTooltipState(),
    ) {
        BadgeSurface(background, border, label, color)
    }
}

@Composable
private fun ErrorTooltip(
    tooltip: String?,
    scope: TooltipScope,
) {
    // With a null tooltip the slot stays empty, which is how DriverStatusPanel shows no popup when
    // there is nothing to explain.
    if (tooltip != null) {
        scope.PlainTooltip(containerColor = ChromeColors.inspectorTooltipBg) {
            TooltipLabel(tooltip)
        }
    }
}

@Composable
private fun TooltipLabel(text: String) {
    Text(text, color = ChromeColors.fg, fontSize = 10.sp)
}

@Composable
private fun StatusLine(
    isMismatch: Boolean,
    driverSdk: String,
    mismatchColor: Color,
) {
    // A mismatch adds a warning-glyph prefix and tints the chip with the warn colour at 16% alpha.
    // Otherwise the neutral chip background and muted text are used.
    val label = if (isMismatch) "⚠ $driverSdk" else driverSdk
    val background = if (isMismatch) mismatchColor.copy(alpha = 0.16f) else ChromeColors.inspectorChipBg
    val contentColor = if (isMismatch) mismatchColor else ChromeColors.muted
    FilledBadge(label, background, contentColor)
}

@Composable
private fun DetailText(text: String, color: Color) {
    // The width is capped at 400dp, so long messages such as the mismatch advice wrap instead of
    // stretching the popup.
    Text(
        text,
        modifier = Modifier.widthIn(max = 400.dp),
        color = color,
        fontSize = 11.sp,
    )
}

@Composable
private fun DetailTooltip(text: String, color: Color, scope: TooltipScope) {
    scope.PlainTooltip(containerColor = ChromeColors.inspectorTooltipBg) {
        DetailText(text, color)
    }
}

@Composable
private fun BadgeText(label: String, color: Color) {
    // maxLines = 1 keeps every badge a single row. Text beyond that row is clipped rather than
    // wrapped.
    Text(
        label,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

@Composable
private fun BadgeSurface(
    background: Color,
    border: androidx.compose.foundation.BorderStroke?,
    label: String,
    color: Color,
) {
    // CircleShape on a surface that is wider than it is tall gives pill-shaped ends.
    Surface(shape = CircleShape, color = background, border = border) {
        BadgeText(label, color)
    }
}

/** A chip of fixed colours: [content] in [foreground] on [background]. */
@Composable
fun FilledBadge(content: String, background: Color, foreground: Color) {
    // A null border is passed, so a filled badge never has an outline.
    BadgeSurface(background, null, content, foreground)
}
