/*
 * Renders a side panel that shows the details of one inspected UI element, or an empty state when
 * there is none. NodeDetailPanel collects the hovered and selected nodes from InspectorController
 * as Compose state and shows the hovered one when it is present. NodeHeader separately collects
 * the node list and Compose count for its badges. With a node, the attributes, flag chips and
 * command cards sit in one scrolling column. Without one, a centred placeholder shows a tip for
 * iOS or for Compose. The small ...Of helpers at the end only unwrap State values.
 */
package inspector

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.LocalMonoFontFamily
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.copyToClipboard
import ge.devtool.app.ui.chrome.uiId
import inspector.chrome.ChromeColors.border
import inspector.chrome.ChromeColors.borderColor
import inspector.chrome.ChromeColors.fg
import inspector.chrome.ChromeColors.muted
import inspector.chrome.ChromeColors.mutedColor
import inspector.chrome.ChromeColors.surface
import inspector.chrome.ChromeColors.surfaceColor
import inspector.chrome.SampleLabels

/**
 * When onCommand is null, each command card gets a null onSelect, so it can still copy but has
 * nothing to run. The caller's modifier goes through uiId with "inspector.nodeDetail" before the
 * background and padding are applied.
 */
@Composable
public fun NodeDetailPanel(vm: InspectorController, onCommand: ((String) -> Unit)?, modifier: Modifier = Modifier): Unit {
    // Collecting both flows here makes the panel recompose on every hover or selection change.
    // When the pointer leaves all elements, hovered becomes null and the pinned selection shows
    // again.
    val selected = vm.selectedNode.collectAsState()
    val hovered = vm.hoveredNode.collectAsState()
    // The hovered node takes precedence; otherwise fall back to the pinned selection.
    val node = hoveredNodeOf(hovered) ?: pinnedNodeOf(selected)
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = uiId(modifier, "inspector.nodeDetail").background(surface()).padding(14.dp),
    ) {
        NodeHeader(vm = vm)
        HorizontalDivider(color = border())
        if (node != null) {
            // weight(1f) gives this column only the height left under the header and divider.
            // verticalScroll needs that bounded height, so a long attribute list scrolls inside it
            // instead of growing the panel.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.weight(1f).verticalScroll(
                    rememberScrollState(),
                ),
            ) {
                NodeAttributes(node = node)
                Spacer(modifier = Modifier.height(8.dp))
                CommandList(node = node, onCommand = onCommand)
            }
        } else {
            // The same weight makes the Box fill the leftover area, so the empty state is centred
            // below the header rather than at the top.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                EmptyState(isIos = vm.isIos())
            }
        }
    }
}

/**
 * The title takes weight(1f), which keeps the badges on the right and ellipsizes the title when
 * space runs short. The iOS badge shows only on iOS, and the Compose badge only off iOS when the
 * count is above zero. The node badge always shows. For example, on Android with 3 Compose nodes
 * out of 40, the badges read "3 Compose" and "40 nodes".
 */
@Composable
private fun NodeHeader(vm: InspectorController): Unit {
    val nodes = vm.nodes.collectAsState()
    val count = vm.composeCount.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "Element details",
            color = fg(),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (vm.isIos()) {
            CircleBadge(text = "iOS", subtle = surfaceColor)
        }
        if (!vm.isIos() && composeCountOf(count) > 0) {
            CircleBadge(text = "${composeCountOf(count)} Compose", subtle = borderColor)
        }
        CircleBadge(text = "${nodeListOf(nodes).size} nodes", subtle = surfaceColor)
    }
}

/**
 * The testTag row is skipped when the tag is blank, but every other row is added whatever its
 * value. Bounds use the "[left,top][right,bottom]" form, so left 0, top 100, right 1080, bottom
 * 300 gives "[0,100][1080,300]". The size row reads bounds.width and bounds.height.
 */
@Composable
private fun NodeAttributes(node: InspectorNode): Unit {
    NodeCard(node = node)
    if (node.testTag.isNotBlank()) {
        Attr(label = "testTag", value = node.testTag)
    }
    Attr(label = "text", value = node.text)
    Attr(label = "resource-id", value = node.resourceId)
    Attr(label = "content-desc", value = node.contentDesc)
    Attr(label = "class", value = node.className)
    Attr(label = "package", value = node.packageName)
    Attr(label = "bounds", value = "[${node.bounds.left},${node.bounds.top}][${node.bounds.right},${node.bounds.bottom}]")
    Attr(label = "size", value = "${node.bounds.width} × ${node.bounds.height}")
    NodeFlags(node = node)
}

/**
 * Compose nodes are tinted with borderColor and other nodes with surfaceColor. The tone is used at
 * 8% alpha for the fill and 20% for the outline. substringAfterLast keeps only the simple class
 * name, so "android.widget.TextView" becomes "TextView". A name with no dot is shown whole.
 */
@Composable
private fun NodeCard(node: InspectorNode): Unit {
    val tone = if (node.isCompose) borderColor else surfaceColor
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = tone.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, tone.copy(alpha = 0.2f)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(10.dp),
        ) {
            Text(
                text = node.className.substringAfterLast("."),
                color = tone,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalMonoFontFamily.current,
                style = MaterialTheme.typography.titleSmall,
            )
            if (node.isCompose) {
                Surface(shape = RoundedCornerShape(4.dp), color = borderColor.copy(alpha = 0.15f)) {
                    SampleLabels.composeLabel()
                }
            }
        }
    }
}

/**
 * The first five chips always appear, either active or inactive. The password chip is added only
 * when the flag is true, so it never shows as inactive. The input-field label goes below both
 * rows.
 */
@Composable
private fun NodeFlags(node: InspectorNode): Unit {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        StatusChip(label = "clickable", active = node.clickable)
        StatusChip(label = "enabled", active = node.enabled)
        StatusChip(label = "focused", active = node.focused)
    }
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        StatusChip(label = "selected", active = node.selected)
        StatusChip(label = "scrollable", active = node.scrollable)
        if (node.password) {
            StatusChip(label = "password", active = true)
        }
    }
    if (node.isInputField) {
        Surface(shape = RoundedCornerShape(12.dp), color = mutedColor.copy(alpha = 0.1f), border = BorderStroke(1.dp, mutedColor.copy(alpha = 0.3f))) {
            SampleLabels.inputFieldLabel()
        }
    }
}

/**
 * remember(node) keeps the same items list until a node that is not equal to the previous one
 * arrives. Inside let, the labelled return@run hands back a lambda that passes the item's value to
 * onCommand. let yields null when onCommand is null.
 */
@Composable
private fun CommandList(node: InspectorNode, onCommand: ((String) -> Unit)?): Unit {
    Text(text = "E2E Commands", color = fg(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
    val items = remember(node) { node.items }
    for (item in items) {
        ItemCard(item = item, onCopy = { copyToClipboard(item.value) }, onSelect = onCommand?.let run@{ cmd ->
            return@run { cmd(item.value) }
        })
    }
}

/**
 * The tip follows isIos. iOS gets the accessibilityIdentifier tip with a surfaceColor accent. Any
 * other platform gets the testTag tip with a borderColor accent.
 */
@Composable
private fun EmptyState(isIos: Boolean): Unit {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.size(44.dp).clip(CircleShape).background(ConductorChromeTokens.accentBg),
        ) {
            Icon(spec = ConductorIcons.inspect, size = 20.dp, tint = ConductorChromeTokens.PillBg.indigoFg)
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = "No element selected", color = fg(), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(
            text = "Hover the screenshot to inspect an element, click to pin it.",
            color = muted(),
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        Spacer(modifier = Modifier.height(12.dp))
        if (isIos) {
            TipCard(title = "iOS tip", body = "Set .accessibilityIdentifier(\"id\") so flows can target the element with the id selector.", accent = surfaceColor)
        } else {
            TipCard(title = "Compose tip", body = "Add Modifier.testTag(\"id\") so the inspector and flows can see the element.", accent = borderColor)
        }
    }
}

/**
 * The card's width is capped at 320 dp so the tip text wraps in a narrow block. The accent colours
 * the title in full and the background at 8% alpha.
 */
@Composable
private fun TipCard(title: String, body: String, accent: androidx.compose.ui.graphics.Color): Unit {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = accent.copy(alpha = 0.08f),
        modifier = Modifier.padding(horizontal = 16.dp).widthIn(max = 320.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Text(text = title, color = accent, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            Text(text = body, color = muted(), fontSize = 12.sp, lineHeight = 17.sp)
        }
    }
}

/**
 * Reading state.value here, inside the composable's call, is what subscribes that caller to later
 * changes. hoveredNodeOf and pinnedNodeOf have identical bodies and differ only in which state
 * their callers pass in.
 */
private fun hoveredNodeOf(state: State<InspectorNode?>): InspectorNode? = state.value

private fun pinnedNodeOf(state: State<InspectorNode?>): InspectorNode? = state.value

private fun nodeListOf(state: State<List<InspectorNode>>): List<InspectorNode> = state.value

private fun composeCountOf(state: State<Int>): Int = state.value
