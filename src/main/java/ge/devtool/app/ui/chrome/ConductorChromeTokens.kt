package ge.devtool.app.ui.chrome

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

/**
 * The chrome's colour tokens (one dark palette) and its button shape. Tokens are read-only
 * composables, read where a panel draws; an upper-case name (`Bg1`, `Text`) is the same token as
 * its lower-case one. Java callers reach the getters under plain names (`getBg1(composer, changed)`).
 */
object ConductorChromeTokens {
    /** Deepest surface: code blocks and the mirror's backdrop. */
    @get:JvmName("getBg0")
    val bg0: Color @Composable @ReadOnlyComposable get() = Color(0xFF141519)

    /** Panel surface. */
    @get:JvmName("getBg1")
    val bg1: Color @Composable @ReadOnlyComposable get() = Color(0xFF1B1C21)

    /** Raised surface: hover, tooltips. */
    @get:JvmName("getBg2")
    val bg2: Color @Composable @ReadOnlyComposable get() = Color(0xFF25262C)

    /** Chips and idle buttons. */
    @get:JvmName("getBg3")
    val bg3: Color @Composable @ReadOnlyComposable get() = Color(0xFF2E3037)

    /**
     * Hairline outlines: dividers, the segmented control's edge and the off toggle's edge.
     */
    @get:JvmName("getBorder")
    val border: Color @Composable @ReadOnlyComposable get() = Color(0xFF3A3C44)

    /**
     * Main text, as in dialog titles; [textDim] is the quieter tone for labels and dialog bodies.
     */
    @get:JvmName("getText")
    val text: Color @Composable @ReadOnlyComposable get() = Color(0xFFE6E7EB)

    @get:JvmName("getTextDim")
    val textDim: Color @Composable @ReadOnlyComposable get() = Color(0xFFA3A6AF)

    val textMuted: Color @Composable @ReadOnlyComposable get() = Color(0xFF80848E)

    /**
     * The accent: spinners, and at 16% alpha the [accentBg] fill.
     */
    val indigo: Color @Composable @ReadOnlyComposable get() = Color(0xFF818CF8)

    val teal: Color @Composable @ReadOnlyComposable get() = Color(0xFF2DD4BF)

    /**
     * Warning tone, also used for the confirm button of [ConfirmDialog], which loses work.
     */
    val warn: Color @Composable @ReadOnlyComposable get() = Color(0xFFF59E0B)

    /** Filled call-to-action buttons and the selected segment; white text reads on it. */
    val primary: Color @Composable @ReadOnlyComposable get() = Color(0xFF4F5FD8)

    /** Soft indigo behind an accent glyph. */
    val accentBg: Color @Composable @ReadOnlyComposable get() = indigo.copy(alpha = 0.16f)

    /** Whether the palette is a light one (picks light or dark variants of fixed colours). */
    val isLight: Boolean @Composable @ReadOnlyComposable get() = bg1.luminance() > 0.5f

    /**
     * A 6 dp radius, tighter than the 7 dp segmented control and the 12 dp [InsetCards].
     */
    fun buttonShape(): Shape = RoundedCornerShape(6.dp)

    /** Foregrounds that read on the matching soft pill backgrounds. */
    object PillBg {
        // Lighter than [indigo], so it stands out on [accentBg], which is indigo at 16% alpha.
        val indigoFg: Color @Composable @ReadOnlyComposable get() = Color(0xFFA5B4FC)
    }
}
