package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The solid shapes the placeholder icons are drawn as. */
enum class IconShape { CIRCLE, SQUARE, TRIANGLE, BAR, DIAMOND, HEXAGON, WARNING, PHONE }

/**
 * One icon: placeholder art of a single solid [shape] in its own [color], so icons tell apart by
 * shape and colour, and the [word] an icon shows when it stands alone on a button.
 */
data class IconDef(val word: String, val shape: IconShape, val color: Color)

/** The chrome's icons. */
object ConductorIcons {
    /**
     * Close and warning share a colour, so they differ by shape only: a square against a warning
     * triangle.
     */
    val close = IconDef("Close", IconShape.SQUARE, Color(0xFFF87171))
    val refresh = IconDef("Refresh", IconShape.CIRCLE, Color(0xFF60A5FA))
    val play = IconDef("Resume", IconShape.TRIANGLE, Color(0xFF4ADE80))
    val pause = IconDef("Pause", IconShape.BAR, Color(0xFFFBBF24))
    val device = IconDef("Device", IconShape.PHONE, Color(0xFF2DD4BF))
    val inspect = IconDef("Inspect", IconShape.DIAMOND, Color(0xFFA5B4FC))
    val warning = IconDef("Warning", IconShape.WARNING, Color(0xFFF87171))
    /**
     * Private behind [settings], which hands back this same instance on every call.
     */
    private val settingsIcon = IconDef("Settings", IconShape.HEXAGON, Color(0xFFC4B5FD))

    fun settings(): IconDef = settingsIcon
}

/**
 * Draws [spec] at [size]. An icon with a [contentDescription] stands alone on its button, so it
 * shows its word beside the shape, in [tint]. Java calls it as `icon`.
 */
@Composable
@JvmName("icon")
fun Icon(
    spec: IconDef,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    tint: Color = Color.Unspecified,
    contentDescription: String? = null,
) {
    // With a description the icon stands alone, so it gets semantics and side padding like a
    // button label; without one, the caller's modifier passes unchanged.
    val described = if (contentDescription != null) {
        modifier.semantics { this.contentDescription = contentDescription }.padding(horizontal = 6.dp)
    } else {
        modifier
    }
    Row(described, horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        // The shape always keeps the icon's own colour; [tint] colours only the word.
        Canvas(Modifier.size(size)) { drawShape(spec.shape, spec.color) }
        if (contentDescription != null) {
            // An unspecified tint falls back to the ambient content colour, as Text does.
            Text(spec.word, color = tint, fontSize = 11.sp, maxLines = 1)
        }
    }
}

private fun DrawScope.drawShape(shape: IconShape, color: Color) {
    val w = size.width
    val h = size.height
    // Points are fractions of the canvas: (0.5, 1) is the bottom centre, and at 16 px wide, x =
    // 0.15 maps to 2.4 px.
    fun polygon(vararg points: Pair<Float, Float>) = drawPath(
        Path().apply {
            moveTo(points[0].first * w, points[0].second * h)
            points.drop(1).forEach { (x, y) -> lineTo(x * w, y * h) }
            close()
        },
        color,
    )
    when (shape) {
        // The radius is 0.45 of the width, so a 16 dp canvas gets a centred circle 14.4 dp across.
        IconShape.CIRCLE -> drawCircle(color, radius = w * 0.45f)
        IconShape.SQUARE -> drawRect(color, Offset(w * 0.1f, h * 0.1f), size * 0.8f)
        IconShape.TRIANGLE -> polygon(0.15f to 0.05f, 0.95f to 0.5f, 0.15f to 0.95f)
        // A full-height bar 40% wide, centred: 0.3 + 0.4 + 0.3 of the width.
        IconShape.BAR -> drawRect(color, Offset(w * 0.3f, 0f), size.copy(width = w * 0.4f))
        IconShape.DIAMOND -> polygon(0.5f to 0f, 1f to 0.5f, 0.5f to 1f, 0f to 0.5f)
        IconShape.HEXAGON -> polygon(0.25f to 0.05f, 0.75f to 0.05f, 1f to 0.5f, 0.75f to 0.95f, 0.25f to 0.95f, 0f to 0.5f)
        IconShape.WARNING -> polygon(0.5f to 0.05f, 0.98f to 0.92f, 0.02f to 0.92f)
        // A full-height slab 56% wide, centred with 0.22 of the width on each side.
        IconShape.PHONE -> drawRect(color, Offset(w * 0.22f, 0f), size.copy(width = w * 0.56f))
    }
}
