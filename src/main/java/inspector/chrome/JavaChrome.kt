package inspector.chrome

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/*
 * Kotlin views of inspector's Java chrome classes. Those classes are Kotlin compiled and printed
 * back as Java: their colours are packed `long`s that Kotlin reads as Long, and their composables
 * take the composer as a parameter. A panel imports a view by name, which wins over the Java class
 * of its own package.
 */

/**
 * [inspector.ChromeColors] as [Color]s: the theme colours
 * (`fg` is FG, `muted` MUTED, `inspectorChipBg` INSPECTOR_CHIP_BG, ...) and the fixed ones.
 */
object ChromeColors {
    /**
     * The Java getters give packed longs; each read converts again, so theme changes show up.
     */
    val surfaceColor: Color get() = color(inspector.ChromeColors.getSurfaceColor())
    val borderColor: Color get() = color(inspector.ChromeColors.getBorderColor())
    val fgColor: Color get() = color(inspector.ChromeColors.getFgColor())
    val mutedColor: Color get() = color(inspector.ChromeColors.getMutedColor())
    val keyColor: Color get() = color(inspector.ChromeColors.getKeyColor())
    val surfaceAltColor: Color get() = color(inspector.ChromeColors.getSurfaceAltColor())
    val keyDimColor: Color get() = color(inspector.ChromeColors.getKeyDimColor())
    val borderAltColor: Color get() = color(inspector.ChromeColors.getBorderAltColor())

    // The theme getters read the tokens the Java getters read: Kotlin sees a Java method marked
    // @Composable as a composable and would hand it a second composer, so it cannot call them.
    val fg: Color @Composable @ReadOnlyComposable get() = ConductorChromeTokens.text
    val muted: Color @Composable @ReadOnlyComposable get() = ConductorChromeTokens.textDim
    val border: Color @Composable @ReadOnlyComposable get() = ConductorChromeTokens.border
    val inspectorChipBg: Color @Composable @ReadOnlyComposable get() = ConductorChromeTokens.bg3
    val inspectorTooltipBg: Color @Composable @ReadOnlyComposable get() = ConductorChromeTokens.bg2

    /** Text on a chip: the muted colour the panels set on [inspectorChipBg]. */
    val inspectorChipFg: Color @Composable @ReadOnlyComposable get() = muted

    @Composable @ReadOnlyComposable
    fun surface(): Color = ConductorChromeTokens.bg1

    @Composable @ReadOnlyComposable
    fun fg(): Color = fg

    @Composable @ReadOnlyComposable
    fun muted(): Color = muted

    @Composable @ReadOnlyComposable
    fun border(): Color = border

    /** Flow command text: indigo, a deeper one on a light palette. */
    @Composable @ReadOnlyComposable
    fun key(): Color = if (ConductorChromeTokens.isLight) Color(0xFF5B6CFF) else ConductorChromeTokens.indigo

    @Composable @ReadOnlyComposable
    fun inspectorChipBg(): Color = inspectorChipBg

    @Composable @ReadOnlyComposable
    fun inspectorCodeBg(): Color = ConductorChromeTokens.bg0

    /** A Java colour is the packed value of a [Color]. */
    private fun color(packed: Long): Color = Color(packed.toULong())
}

/** [inspector.SampleLabels]' composable lambdas as composables. */
object SampleLabels {
    @Composable
    fun composeLabel() = inspector.SampleLabels.INSTANCE.composeLabel(currentComposer, 0)

    @Composable
    fun inputFieldLabel() = inspector.SampleLabels.INSTANCE.inputFieldLabel(currentComposer, 0)
}

/**
 * A label [text] on [modifier] padded by [horizontal] and [vertical], for Java: javac cannot call Compose's
 * `Text` and `padding`, whose names Kotlin mangles.
 */
@Composable
@JvmName("paddedText")
fun PaddedText(text: String, modifier: Modifier, horizontal: Dp, vertical: Dp, color: Color, fontWeight: FontWeight?, style: TextStyle) {
    // Takes both paddings with no named arguments, so javac can call it through its JvmName.
    Text(text, modifier.padding(horizontal, vertical), color = color, fontWeight = fontWeight, style = style)
}
