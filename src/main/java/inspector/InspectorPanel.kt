package inspector

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.uiId

@Composable
fun showPanel(
    title: String?,
    onSearchChange: ((String) -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    platform: DevicePlatform = DevicePlatform.ANDROID,
    capturing: Boolean = false,
    tag: String = "",
    headerContent: @Composable () -> Unit = { DetailHeaderBar() },
    controller: InspectorController? = null,
) {
    // Only a controller built here is ours to shut down; a supplied one outlives this panel.
    val ownsController = controller == null
    // Changing any of these keys builds a fresh controller, which restarts the effect below and
    // disposes the old one.
    val inspector = controller ?: remember(title, platform, capturing, tag) {
        InspectorController(title, platform, capturing, tag)
    }
    // Keyed on whether a title exists, so losing the device runs dispose and gaining one starts
    // capturing again.
    DisposableEffect(inspector, title != null) {
        if (title != null) {
            inspector.startCapturing()
        }
        PanelDisposableEffect(ownsController, inspector)
    }
    Surface(
        modifier = modifier.uiId("inspector.panel"),
        color = ConductorChromeTokens.bg1,
        tonalElevation = 0.dp,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            InspectorTopBar(inspector, onClose, headerContent, title != null)
            HDivider()
            // A null title means no device yet, so the waiting view replaces the split layout.
            if (title != null) {
                SplitLayout(
                    controller = inspector,
                    onSelect = onSearchChange,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            } else {
                WaitingForDevice(modifier = Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}
