/*
 * Lays out an inspector view as a status strip above a horizontal split, with the inspector pane
 * on the left, a 1dp border-coloured divider and the node detail pane on the right. The same
 * controller is passed to every part, and the status strip reads its state flows to pick which
 * banner, if any, to draw.
 */
package inspector

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import inspector.chrome.ChromeColors

@Composable
fun SplitLayout(
    controller: InspectorController,
    onCommand: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        StatusMessage(controller)
        // The row takes weight 1 in the column, so the strip keeps its natural height and the
        // panes fill the rest.
        Row(Modifier.weight(1f)) {
            // The weights share the width left after the 1dp divider; for example, 1001dp leaves
            // 1000dp, split into 505dp and 495dp.
            InspectorScreen(controller, modifier = Modifier.weight(0.505f).fillMaxHeight())
            Box(Modifier.width(1.dp).fillMaxHeight().background(ChromeColors.border))
            // Only the detail pane receives onCommand, which may be null.
            NodeDetailPanel(controller, onCommand, modifier = Modifier.weight(0.495f).fillMaxHeight())
        }
    }
}

/** Status/error strip above the split panes. */
@Composable
private fun StatusMessage(controller: InspectorController) {
    val err by controller.statusMessage.collectAsState()
    val message by controller.warningMessage.collectAsState()
    // Only show the strip once a screenshot is loaded
    if (controller.screenshot.collectAsState().value == null) return
    // A non-null status message takes precedence and shows with a warning sign. Otherwise
    // the warning message shows in muted colours. When both are null, no strip is drawn.
    when {
        err != null -> Banner("\u26A0 $err", ChromeColors.fg, ChromeColors.fg.copy(alpha = 0.08f))
        // The `!!` is needed because a delegated `by` property cannot be smart-cast, but the
        // branch condition already rules out null.
        message != null -> Banner(message!!, ChromeColors.muted, ChromeColors.inspectorChipBg)
        else -> {}
    }
}

@Composable
private fun Banner(text: String, fg: Color, bg: Color) = Surface(Modifier.fillMaxWidth(), color = bg) {
    // SelectionContainer lets the user select and copy the banner text.
    SelectionContainer { Text(
        text, Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = fg, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall,
    ) }
}
