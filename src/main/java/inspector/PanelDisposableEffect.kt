package inspector

import androidx.compose.runtime.DisposableEffectResult

internal class PanelDisposableEffect(
    private val ownsController: Boolean,
    private val inspector: InspectorController,
) : DisposableEffectResult {
    // A controller created by the panel is shut down; a supplied one only stops its device work.
    override fun dispose() {
        if (ownsController) {
            inspector.shutdown()
        } else {
            inspector.stopForDevice()
        }
    }
}
