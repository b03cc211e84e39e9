/*
 * Hosts the device inspector as a top bar and a divider above a body that is the split layout when
 * a serial is present, or the waiting view when it is not. The controller is either supplied by
 * the caller or created and remembered here. A disposable effect starts capturing when a serial
 * exists. On dispose it shuts down a controller the panel created, but only stops device work on a
 * supplied one.
 */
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
fun InspectorPanel(
    serial: String?,
    onCommand: ((String) -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    platform: DevicePlatform = DevicePlatform.ANDROID,
    isPhysicalIos: Boolean = false,
    bundleId: String = "",
    headerContent: @Composable () -> Unit = { DetailHeaderBar() },
    controller: InspectorController? = null,
) {
    // Records ownership so disposal knows whether the panel may shut the controller down.
    val ownsController = controller == null
    // A new controller is created whenever serial, platform, the physical-device flag or bundle id
    // changes; a supplied controller is used as is.
    val inspector = controller ?: remember(serial, platform, isPhysicalIos, bundleId) {
        InspectorController(serial, platform, isPhysicalIos, bundleId)
    }
    // Keyed on whether a serial exists, so losing the device runs dispose and gaining one starts
    // capturing again.
    DisposableEffect(inspector, serial != null) {
        if (serial != null) {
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
            InspectorTopBar(inspector, onClose, headerContent, serial != null)
            HDivider()
            // A null serial means no device yet, so the waiting view replaces the split layout.
            if (serial != null) {
                SplitLayout(
                    controller = inspector,
                    onCommand = onCommand,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            } else {
                WaitingForDevice(modifier = Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}
