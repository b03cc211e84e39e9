package inspector

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared reactive state for the inspector.
 */
typealias DriverState = InspectorState
typealias DriverStatus = InspectorState
typealias InspectorTab = ConnectionState
typealias DeviceInfo = ScreenState
typealias LatencyStats = LogState

class InspectorState {

    /**
     * Null until the first updateScreenshot call, with width and height holding defaults until
     * then.
     */
    val screenshot = MutableStateFlow<ImageBitmap?>(null)
    val width = MutableStateFlow(DEFAULT_WIDTH)
    val height = MutableStateFlow(2400)
    val nodes = MutableStateFlow<List<InspectorNode>>(emptyList())
    val selectedNode = MutableStateFlow<InspectorNode?>(null)
    val hoveredNode = MutableStateFlow<InspectorNode?>(null)
    val loading = MutableStateFlow(false)
    val refreshing = MutableStateFlow(false)
    /** Informational status banner. */
    val statusMessage = MutableStateFlow<String?>(null)
    /** Warning banner. */
    val warningMessage = MutableStateFlow<String?>(null)
    val accessibilityEnabled = MutableStateFlow(false)
    /** Index of the currently selected node. */
    val selectedIndex = MutableStateFlow(0)
    val logLines = MutableStateFlow<List<String>>(emptyList())

    val searchQuery = MutableStateFlow("")

    val mode: MutableStateFlow<ConnectionState> = MutableStateFlow(ConnectionState.INITIAL)
    val title: MutableStateFlow<String?> = MutableStateFlow(null)
    val subtitle: MutableStateFlow<String?> = MutableStateFlow(null)
    val selectedDevice: MutableStateFlow<ScreenState?> = MutableStateFlow(null)
    val screenInfo: MutableStateFlow<LogState?> = MutableStateFlow(null)

    /**
     * The warning and status banners are mutually exclusive, so a non-null warning clears the
     * status, while passing null clears only the warning.
     */
    fun showWarning(message: String?) {
        warningMessage.value = message
        if (message != null) statusMessage.value = null
    }

    /**
     * This mirrors showWarning: a non-null status clears the warning, and null clears only the
     * status.
     */
    fun showStatus(message: String?) {
        statusMessage.value = message
        if (message != null) warningMessage.value = null
    }

    fun clearMessages() {
        statusMessage.value = null
        warningMessage.value = null
    }

    /**
     * Width and height are set before the bitmap, so anything reacting to the new screenshot
     * already sees its dimensions.
     */
    fun updateScreenshot(image: BufferedImage) {
        width.value = image.width
        height.value = image.height
        screenshot.value = image.toComposeImageBitmap()
    }

    /**
     * All three flows are replaced together, and the index defaults to 0, which is the first node.
     */
    fun updateNodes(list: List<InspectorNode>, query: String, index: Int = 0) {
        nodes.value = list
        selectedIndex.value = index
        searchQuery.value = query
    }

    val screenWidth get() = width
    val screenHeight get() = height
    val isLoading get() = loading
    val isRefreshing get() = refreshing
    val isAccessibilityEnabled get() = accessibilityEnabled

    private companion object {
        const val DEFAULT_WIDTH = 1080
    }
}
