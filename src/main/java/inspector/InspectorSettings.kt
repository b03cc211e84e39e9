/*
 * Builds the inspector's preferences popup: an icon button opens a focusable Popup, and its panel
 * reads the shared DeviceStateHolder state and writes each change straight back through the
 * holder's setters. Data moves in one direction. The panel collects DeviceStateHolder.state as
 * Compose state and renders its sections from that snapshot, and each control calls a
 * DeviceStateHolder setter, so the panel recomposes when the holder publishes new state. The
 * capture interval is snapped to a fixed preset list for display and clamped before it is passed
 * on. Android driver settings are always shown, while iOS runner settings appear only when
 * PlatformInfo.isIos is true.
 */
package inspector

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.SegmentedControl
import ge.devtool.app.ui.chrome.Toggle
import ge.devtool.app.ui.chrome.uiId

import kotlin.math.abs

/**
 * Presets offered by the interval picker, in milliseconds and ascending order, so a tie in
 * nearestInterval goes to the lower value. Every entry lies within the 1,000–30,000 ms clamp of
 * applyInterval.
 */
private val pollIntervals = listOf(
    1_000L, 1_500L, 2_000L, 3_000L, 5_000L, 7_000L,
)

// Picks the preset closest to the given interval; the first one wins on ties.
fun nearestInterval(current: Long): Long =
    pollIntervals.minBy { abs(it - current) }

/**
 * Clamps to 1,000–30,000 ms before passing the value on. Every preset falls in that range, so a
 * picked preset arrives unchanged, while a value such as 45,000 would reach onChange as 30,000.
 */
private fun applyInterval(onChange: (Long) -> Unit, value: Long) {
    onChange(value.coerceIn(1_000L, 30_000L))
}

/**
 * Shared by shadow, clip and border in SettingsPanel so all three follow the same rounded outline.
 */
private val panelShape = RoundedCornerShape(InsetCards.Radius)

@Composable
fun settingsLauncher() {
    // Open state is local to this launcher and survives recomposition through remember. The button
    // flips it, and both the popup's dismiss request and the panel's close button reset it to
    // false.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { open = !open },
            content = InspectorComposables.settingsIconLambda,
        )
        if (open) {
            // IntOffset takes pixels, so the 32 dp gap is converted with the current density; at
            // density 2.0 that is 64 px.
            val gap = with(LocalDensity.current) { PopupGap.roundToPx() }
            // A focusable popup takes focus and reports dismiss gestures, such as clicks outside
            // it, through onDismissRequest, which closes it.
            Popup(
                alignment = Alignment.TopEnd,
                offset = IntOffset(x = 0, y = gap),
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                SettingsPanel(onClose = { open = false })
            }
        }
    }
}

@Composable
private fun SettingsPanel(onClose: () -> Unit) {
    // Collecting the holder's state here means a setter call below that publishes a new snapshot
    // recomposes the panel with the updated values.
    val settings by DeviceStateHolder.state.collectAsState()
    // The shadow is applied before clip so it is drawn outside the rounded area, and the border
    // comes last so it paints over the background.
    Column(
        modifier = Modifier
            .uiId("inspector.settings")
            .width(340.dp)
            .heightIn(max = 720.dp)
            .shadow(elevation = 16.dp, shape = panelShape)
            .clip(panelShape)
            .background(ConductorChromeTokens.bg1)
            .border(1.dp, ConductorChromeTokens.border, panelShape),
    ) {
        PanelHeader(onClose = onClose)
        HDivider()
        // weight with fill = false lets this scroll area shrink below its content once the 720 dp
        // cap is reached, keeping header and footer visible, without stretching it when the
        // content is short.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Section("Mirror") {
                IntervalPicker(settings.refreshIntervalMs, DeviceStateHolder::setInterval)
                SettingToggle(
                    title = "Pause while a unit runs",
                    description = "Keeps the mirror from racing the run's own screenshots.",
                    checked = settings.pauseWhileRunning,
                    onCheckedChange = DeviceStateHolder::setPauseWhileRunning,
                )
            }
            Section("Android") { DriverSelector(settings) }
            // The iOS section is left out entirely on other platforms, so runner settings cannot
            // be changed from this panel there.
            if (PlatformInfo.isIos) {
                Section("iOS") { RunnerSelector(settings) }
            }
        }
        HDivider()
        Text(
            text = "Driver changes apply the next time the inspector attaches.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = ConductorChromeTokens.textMuted,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}

@Composable
private fun PanelHeader(onClose: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 10.dp, top = 12.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Inspector preferences",
            modifier = Modifier.weight(1f),
            color = ConductorChromeTokens.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        IconButton(
            icon = InspectorComposables.closeIconLambda,
            contentDescription = "Close",
            onClick = onClose,
            size = 26.dp,
        )
    }
}

/**
 * Groups a muted heading with its controls; content runs in ColumnScope so callers can use Column
 * modifiers such as weight.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = title,
            color = ConductorChromeTokens.textMuted,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
        content()
    }
}

@Composable
private fun Title(title: String, description: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = title,
            color = ConductorChromeTokens.text,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
        )
        // A null description renders only the title, with no empty line below it.
        if (description != null) {
            Text(
                text = description,
                color = ConductorChromeTokens.textMuted,
                fontSize = 11.5.sp,
                lineHeight = 15.sp,
            )
        }
    }
}

@Composable
private fun SettingToggle(
    title: String,
    description: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row is toggleable with the Switch role, so clicking the text also flips the
    // setting, and clipping first keeps the click indication inside the rounded corners. The
    // Toggle receives the same callback, so both paths report the new value the same way.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .toggleable(
                value = checked,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weighted box takes the remaining width, which pushes the toggle to the row's end.
        Box(modifier = Modifier.weight(1f)) { Title(title, description) }
        Toggle(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Generic over the option type so Android drivers and iOS runners share one layout. The heading
 * text is fixed rather than passed in, and only the selected value's description is shown beneath
 * the control.
 */
@Composable
private fun <T> ChoiceSection(
    options: List<T>,
    value: T,
    label: (T) -> String,
    description: (T) -> String,
    onSelect: (T) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = "Driver",
            color = ConductorChromeTokens.text,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
        )
        SegmentedControl(
            options = options,
            selected = value,
            onSelect = onSelect,
        ) { option ->
            Text(text = label(option), fontSize = 12.sp)
        }
        // Recomputed from value on each recomposition, so the text changes as soon as the holder
        // reports a new selection.
        Text(
            text = description(value),
            color = ConductorChromeTokens.textMuted,
            fontSize = 11.5.sp,
            lineHeight = 15.sp,
        )
    }
}

@Composable
private fun IntervalPicker(interval: Long, onChange: (Long) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Title("Capture every", "How often the mirror refreshes.")
        // A stored interval that is not a preset is shown as the nearest one. For example, 2,500
        // ms ties between 2,000 and 3,000 and highlights 2,000, and 10,000 ms highlights 7,000.
        // Nothing is written back until the user picks an option.
        SegmentedControl(
            options = pollIntervals,
            selected = nearestInterval(interval),
            onSelect = { applyInterval(onChange, it) },
            label = InspectorComposables.durationLambda,
        )
    }
}

@Composable
private fun DriverSelector(settings: DeviceSnapshot) {
    // Only these two kinds are offered, in this order, as the segments of the control.
    val options = listOf(DriverKind.IN_APP_SDK, DriverKind.UIAUTOMATOR)
    ChoiceSection(
        options = options,
        value = settings.driverKind,
        label = { driverLabel(it) },
        description = { driverDescription(it) },
        onSelect = DeviceStateHolder::setDriverKind,
    )
    // The fallback switch targets UIAutomator, so it is hidden when UIAutomator is already
    // selected. While it is hidden, the stored driverAutoFallback value is left as it was rather
    // than cleared.
    if (settings.driverKind != DriverKind.UIAUTOMATOR) {
        SettingToggle(
            title = "Auto fallback",
            description = "UIAutomator while another app is in front (file chooser, permission dialog).",
            checked = settings.driverAutoFallback,
            onCheckedChange = DeviceStateHolder::setDriverAutoFallback,
        )
    }
}

@Composable
private fun RunnerSelector(settings: DeviceSnapshot) {
    val options = listOf(RunnerKind.IN_APP_SDK, RunnerKind.XCUITEST)
    ChoiceSection(
        options = options,
        value = settings.runnerKind,
        label = { runnerLabel(it) },
        description = { runnerDescription(it) },
        onSelect = DeviceStateHolder::setRunnerKind,
    )
    // Same rule as the Android fallback: the switch is hidden when the XCUITest runner is already
    // the selected kind.
    if (settings.runnerKind != RunnerKind.XCUITEST) {
        SettingToggle(
            title = "Auto fallback",
            description = "The XCUITest runner when the app's SDK doesn't answer.",
            checked = settings.runnerAutoFallback,
            onCheckedChange = DeviceStateHolder::setRunnerAutoFallback,
        )
    }
    // Unlike the fallback switch, this toggle and the next are shown for either runner kind.
    SettingToggle(
        title = "Keep the runner running on close",
        description = "Skips the 30–90 s rebuild the next time the inspector opens.",
        checked = settings.keepRunnerRunning,
        onCheckedChange = DeviceStateHolder::setKeepRunnerRunning,
    )
    SettingToggle(
        title = "Split grouped cells",
        description = "Shows each text of an accessibility-grouped UIKit cell as its own node.",
        checked = settings.splitGroupedCells,
        onCheckedChange = DeviceStateHolder::setSplitGroupedCells,
    )
}

/**
 * Any kind other than IN_APP_SDK is labelled UIAutomator, so a new DriverKind added without updating
 * this mapping would show as UIAutomator. The same holds for runnerLabel and XCUITest.
 */
private fun driverLabel(kind: DriverKind) =
    if (kind == DriverKind.IN_APP_SDK) "In-app SDK" else "UIAutomator"

private fun driverDescription(kind: DriverKind) =
    if (kind == DriverKind.IN_APP_SDK) "Fastest. The app links the Dev Scenario instrumentation SDK."
    else "adb shell uiautomator dump. Works with any app, slower."

private fun runnerLabel(kind: RunnerKind) =
    if (kind == RunnerKind.IN_APP_SDK) "In-app SDK" else "XCUITest runner"

private fun runnerDescription(kind: RunnerKind) =
    if (kind == RunnerKind.IN_APP_SDK) "Fastest. The app links the DevScenarioAppInstrumentation package."
    else "Dev Scenario builds and launches a small XCUITest runner. Works with any app."

/**
 * Vertical offset applied to the popup relative to its anchor box, converted to pixels in
 * settingsLauncher.
 */
private val PopupGap = 32.dp
