/*
 * Holds the inspector's shared reactive state as MutableStateFlows that writers update and
 * observers read. It covers the screenshot and its size, the node list with selection and hover,
 * capture flags, banners and driver connection details. The status and warning banners exclude
 * each other, because setting either one to a non-null message clears the other. Screenshot and
 * node updates set several flows one after another. An observer may therefore briefly see a new
 * value in one flow next to an old value in another.
 */
package inspector

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared reactive state for the inspector.
 */
class InspectorState {

    val screenshot = MutableStateFlow<ImageBitmap?>(null)
    val width = MutableStateFlow(DEFAULT_WIDTH)
    /**
     * The dimensions start at 1080 by 2400 until updateScreenshot replaces them with the image's
     * own size.
     */
    val height = MutableStateFlow(2400)
    val nodes = MutableStateFlow<List<InspectorNode>>(emptyList())
    val selectedNode = MutableStateFlow<InspectorNode?>(null)
    val hoveredNode = MutableStateFlow<InspectorNode?>(null)
    val isCapturing = MutableStateFlow(false)
    val isPaused = MutableStateFlow(false)
    /** Informational status banner. */
    val statusMessage = MutableStateFlow<String?>(null)
    /** Warning banner. */
    val warningMessage = MutableStateFlow<String?>(null)
    val isAccessibilityEnabled = MutableStateFlow(false)
    /** How many of the nodes are Compose nodes. */
    val composeCount = MutableStateFlow(0)
    val appIds = MutableStateFlow<List<String>>(emptyList())

    val sourceLabel = MutableStateFlow("")

    val connectionState: MutableStateFlow<ConnectionState> = MutableStateFlow(ConnectionState.INITIAL)
    val connectedSdk: MutableStateFlow<String?> = MutableStateFlow(null)
    val driverVersion: MutableStateFlow<String?> = MutableStateFlow(null)
    val outdatedSdk: MutableStateFlow<OutdatedSdk?> = MutableStateFlow(null)
    val latencyStats: MutableStateFlow<LatencyStats?> = MutableStateFlow(null)

    /**
     * Passing null clears only the warning. For example, showStatus("a") followed by
     * showWarning(null) leaves "a" shown.
     */
    fun showWarning(message: String?) {
        warningMessage.value = message
        if (message != null) statusMessage.value = null
    }

    /**
     * Passing null clears only the status and leaves any warning in place.
     */
    fun showStatus(message: String?) {
        statusMessage.value = message
        if (message != null) warningMessage.value = null
    }

    fun clearMessages() {
        statusMessage.value = null
        warningMessage.value = null
    }

    fun updateScreenshot(image: BufferedImage) {
        width.value = image.width
        height.value = image.height
        screenshot.value = image.toComposeImageBitmap()
    }

    /**
     * All three flows are replaced together, and the Compose count defaults to 0.
     */
    fun updateNodes(list: List<InspectorNode>, source: String, composeCount: Int = 0) {
        nodes.value = list
        this.composeCount.value = composeCount
        sourceLabel.value = source
    }

    private companion object {
        const val DEFAULT_WIDTH = 1080
    }
}
