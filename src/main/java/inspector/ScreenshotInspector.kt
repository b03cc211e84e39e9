/*
 * Shows the device screenshot for inspect mode and lets the user hover and select elements on it.
 * InspectorScreen reads the screenshot flow and shows either the mirrored image or a capture
 * status. ScreenshotImage fits the bitmap to the device's aspect ratio and builds one
 * device-to-panel scale. ScreenshotOverlay uses that scale to draw element rectangles and to turn
 * pointer positions back into device coordinates. Moves and exits go to the controller's hover
 * methods, and a press selects by hit-testing the node list.
 */
package inspector

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.uiId
import inspector.chrome.ChromeColors

/**
 * Inspect mode's screenshot panel. Mirrors the device's screen and hit-tests
 * elements onto it: hovering highlights the element under the cursor, clicking
 * selects it. The panel only ever observes [InspectorController].
 */
@Composable
fun InspectorScreen(
    viewModel: InspectorController,
    modifier: Modifier = Modifier,
) {
    val bitmap by viewModel.screenshot.collectAsState()
    Box(
        modifier
            .uiId("inspector.screen")
            .background(ChromeColors.inspectorCodeBg())
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The delegated property can't be smart-cast, so it is copied to a local before the null
        // check.
        val image = bitmap
        if (image != null) {
            ScreenshotImage(viewModel, image)
        } else {
            CaptureStatus(viewModel)
        }
    }
}

/**
 * Draws [bitmap] at the device's aspect ratio, letterboxed into the panel, with
 * the selection/hover overlay on top. One [MirrorScale] maps device pixels →
 * panel pixels for both the overlay drawing and the input hit-testing.
 */
@Composable
private fun ScreenshotImage(
    viewModel: InspectorController,
    bitmap: ImageBitmap,
) {
    // Both values are in device pixels and feed both the aspect ratio and the scale factors.
    val screenWidth by viewModel.screenWidth.collectAsState()
    val screenHeight by viewModel.screenHeight.collectAsState()
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Constraints are in panel pixels, not dp, so fitW and fitH are pixels and are converted
        // to dp only when sizing the inner box.
        val availWidth = constraints.maxWidth.toFloat()
        val availHeight = constraints.maxHeight.toFloat()
        // Fit the device's aspect ratio inside the available area.
        val deviceRatio = screenWidth.toFloat() / screenHeight.toFloat()
        val availRatio = availWidth / availHeight
        // A wider panel is limited by height, a narrower one by width. Example: a 1000x800 panel
        // and a 1080x2400 device give a ratio of 0.45 against 1.25, so the image is fitted to
        // 360x800.
        val (fitW, fitH) = if (availRatio > deviceRatio) {
            availHeight * deviceRatio to availHeight
        } else {
            availWidth to availWidth / deviceRatio
        }
        // Because the aspect ratio is kept, the two factors match up to rounding: 360/1080 and
        // 800/2400 are both about 0.333.
        val scale = MirrorScale(fitW / screenWidth, fitH / screenHeight)
        // The box is exactly the fitted size, so the image and the canvas share one top-left
        // origin. The parent centers it, leaving letterbox space outside.
        Box(
            Modifier.size(with(density) { fitW.toDp() }, with(density) { fitH.toDp() }),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(bitmap, contentDescription = "Device Screenshot", modifier = Modifier.fillMaxSize())
            ScreenshotOverlay(viewModel, scale)
        }
    }
}

/**
 * The interactive layer drawn over the screenshot: the selected element
 * outlined, plus the cursor-controlled hover highlight. Pointer events feed the
 * view model's hit-test (move/exit hover) and selection (press).
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ScreenshotOverlay(
    viewModel: InspectorController,
    scale: MirrorScale,
) {
    // Reading these here makes the canvas redraw when any of them changes. The press handler also
    // hit-tests against the current nodes value.
    val selectedNode by viewModel.selectedNode.collectAsState()
    val hoveredNode by viewModel.hoveredNode.collectAsState()
    val nodes by viewModel.nodes.collectAsState()
    Canvas(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .onPointerEvent(PointerEventType.Move) {
                // Dividing by the scale maps panel pixels back to device pixels, truncated by
                // toInt. At scale 0.333, a cursor at x=120 becomes device x=360.
                val p = it.changes.firstOrNull()?.position ?: return@onPointerEvent
                viewModel.moveNode((p.x / scale.scaleX).toInt(), (p.y / scale.scaleY).toInt())
            }
            .onPointerEvent(PointerEventType.Exit) { viewModel.clearNodes() }
            .onPointerEvent(PointerEventType.Press) {
                val p = it.changes.firstOrNull()?.position ?: return@onPointerEvent
                // If nothing is under the pointer, the result falls back to the current selection,
                // so clicking empty space keeps the selected element.
                val hit = ElementHitTester.hitTest(nodes, (p.x / scale.scaleX).toInt(), (p.y / scale.scaleY).toInt())
                    ?: selectedNode
                // setSelectedNode runs only when there is a hit or an existing selection. With
                // neither, a press does nothing.
                if (hit != null) viewModel.setSelectedNode(hit)
            },
    ) {
        // Selection first, hover on top.
        selectedNode?.let { drawElementBounds(it, scale, ChromeColors.keyColor, ChromeColors.surfaceAltColor) }
        // The hover box is drawn after the selection so it sits on top. It is skipped when it is
        // the selected node, which keeps the selection colours visible.
        hoveredNode?.takeIf { it != selectedNode }?.let { drawElementBounds(it, scale, ChromeColors.keyDimColor, ChromeColors.borderAltColor) }
    }
}

/**
 * Outlines [element] on the mirrored screenshot: filled with [fill], stroked
 * with [stroke]. Shared by the hover and the selection highlight.
 */
private fun DrawScope.drawElementBounds(
    element: InspectorNode,
    scale: MirrorScale,
    fill: Color,
    stroke: Color,
) {
    // Element bounds are in device pixels, and scaling them places them on the canvas, whose
    // origin matches the image's top-left.
    val topLeft = Offset(element.bounds.left * scale.scaleX, element.bounds.top * scale.scaleY)
    val size = Size(element.bounds.width * scale.scaleX, element.bounds.height * scale.scaleY)
    drawRect(fill, topLeft, size)
    // The 2px stroke is centered on the rectangle's edge, so at the panel border half of it is cut
    // off by clipToBounds.
    drawRect(stroke, topLeft, size, style = Stroke(width = 2f))
}

/** What the panel shows before a screenshot exists: a spinner, or the error + Pair CTA. */
@Composable
private fun CaptureStatus(viewModel: InspectorController) {
    // A non-null message switches to the error layout. Null means a capture is still pending, so
    // the spinner shows.
    val error by viewModel.statusMessage.collectAsState()
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (error != null) {
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(ChromeColors.fgColor.copy(alpha = .10f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(ConductorIcons.warning, size = 20.dp, tint = ChromeColors.fgColor)
            }
            Text(
                "Couldn't capture the screen",
                color = ChromeColors.fg(),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = error.orEmpty(),
                color = ChromeColors.muted(),
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
                modifier = Modifier.padding(horizontal = 24.dp).widthIn(max = 360.dp),
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Retry only asks the controller for another capture. This panel swaps to the
                // image once the screenshot flow emits a bitmap.
                IconButton(
                    icon = ConductorIcons.refresh,
                    label = "Retry",
                    background = ConductorChromeTokens.primary,
                    foreground = Color.White,
                    onClick = { viewModel.requestCaptureTick() },
                )
                PairAppButton(viewModel)
            }
        } else {
            // This spinner shows whenever there is neither a screenshot nor a status message.
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = ChromeColors.surfaceColor,
                strokeWidth = 2.dp,
            )
            Text("Capturing the device screen…", color = ChromeColors.muted(), fontSize = 12.5.sp)
        }
    }
}
