/*
 * Supplies colors for the inspector chrome in two forms. The composable getters read the current
 * ConductorChromeTokens theme each time they run, so their results follow the active theme and may
 * only be called during composition. The plain getters return fixed colors built once at class
 * load and ignore the theme. The key color is the only composable value not taken directly from a
 * token; it picks one of two fixed colors based on whether the theme is light.
 */
package inspector;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ReadOnlyComposable;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.graphics.ColorKt;

import ge.devtool.app.ui.chrome.ConductorChromeTokens;

import kotlin.jvm.JvmName;

public final class ChromeColors {
    /**
     * ReadOnlyComposable: reads theme state without emitting UI, so it adds no group of its own
     * and can be called from any composable.
     */
    @Composable
    @ReadOnlyComposable
    @JvmName(
            name = "getSURFACE"
    )
    @FunctionKeyMeta(
            key = -1279854557,
            startOffset = 503,
            endOffset = 568
    )
    public static final long getSURFACE(Composer $composer, int $changed) {
        long color = ConductorChromeTokens.INSTANCE.getBg1($composer, 6);
        return color;
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(
            name = "getBORDER"
    )
    @FunctionKeyMeta(
            key = -1431414895,
            startOffset = 596,
            endOffset = 664
    )
    public static final long getBORDER(Composer $composer, int $changed) {
        long color = ConductorChromeTokens.INSTANCE.getBorder($composer, 6);
        return color;
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(
            name = "getFG"
    )
    @FunctionKeyMeta(
            key = -1909625423,
            startOffset = 688,
            endOffset = 754
    )
    public static final long getFG(Composer $composer, int $changed) {
        long color = ConductorChromeTokens.INSTANCE.getText($composer, 6);
        return color;
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(
            name = "getMUTED"
    )
    @FunctionKeyMeta(
            key = -1252924313,
            startOffset = 781,
            endOffset = 850
    )
    public static final long getMUTED(Composer $composer, int $changed) {
        long color = ConductorChromeTokens.INSTANCE.getTextDim($composer, 6);
        return color;
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(
            name = "getKEY"
    )
    @FunctionKeyMeta(
            key = 634785983,
            startOffset = 969,
            endOffset = 1084
    )
    public static final long getKEY(Composer $composer, int $changed) {
        // Chooses between two fixed colors rather than reading a token, so only the light/dark
        // flag of the theme affects the result.
        long color = ConductorChromeTokens.INSTANCE.isLight($composer, 6) ? ColorKt.Color(4284181759L) : ColorKt.Color(4286680312L);
        return color;
    }

    /**
     * Static getters return colors fixed at class load. Unlike the composable getters above, they
     * do not change with the theme.
     */
    public static final long getSurfaceColor() {
        return surfaceColor;
    }

    public static final long getBorderColor() {
        return borderColor;
    }

    public static final long getFgColor() {
        return fgColor;
    }

    public static final long getMutedColor() {
        return mutedColor;
    }

    public static final long getKeyColor() {
        return keyColor;
    }

    /**
     * Built from the same literal as surfaceColor, so the two currently return equal values;
     * changing one does not change the other.
     */
    public static final long getSurfaceAltColor() {
        return surfaceAltColor;
    }

    public static final long getKeyDimColor() {
        return keyDimColor;
    }

    /**
     * Built from the same literal as borderColor, so it returns the same value until one of them
     * is edited.
     */
    public static final long getBorderAltColor() {
        return borderAltColor;
    }

    /**
     * Chip, code and tooltip backgrounds map to different background tokens (bg3, bg0, bg2), so
     * they stay distinct from the surface, which is read from bg1.
     */
    @Composable
    @ReadOnlyComposable
    @JvmName(
            name = "getINSPECTOR_CHIP_BG"
    )
    @FunctionKeyMeta(
            key = 1357806877,
            startOffset = 1792,
            endOffset = 1857
    )
    public static final long getINSPECTOR_CHIP_BG(Composer $composer, int $changed) {
        long color = ConductorChromeTokens.INSTANCE.getBg3($composer, 6);
        return color;
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(
            name = "getINSPECTOR_CODE_BG"
    )
    @FunctionKeyMeta(
            key = -349950305,
            startOffset = 1896,
            endOffset = 1961
    )
    public static final long getINSPECTOR_CODE_BG(Composer $composer, int $changed) {
        long color = ConductorChromeTokens.INSTANCE.getBg0($composer, 6);
        return color;
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(
            name = "getINSPECTOR_TOOLTIP_BG"
    )
    @FunctionKeyMeta(
            key = 591225201,
            startOffset = 2003,
            endOffset = 2068
    )
    public static final long getINSPECTOR_TOOLTIP_BG(Composer $composer, int $changed) {
        long color = ConductorChromeTokens.INSTANCE.getBg2($composer, 6);
        return color;
    }

    /**
     * These fields come after the methods in source order, but all are static finals assigned
     * during class initialization, before any getter can be called from outside.
     */
    private static final long surfaceColor = ColorKt.Color(4282090230L);
    private static final long borderColor = ColorKt.Color(4280468830L);
    private static final long fgColor = ColorKt.Color(4293870660L);
    private static final long mutedColor = ColorKt.Color(4294286859L);
    private static final long keyColor = ColorKt.Color(809206518);
    private static final long surfaceAltColor = ColorKt.Color(4282090230L);
    private static final long keyDimColor = ColorKt.Color(807585118);
    private static final long borderAltColor = ColorKt.Color(4280468830L);
    private static final long ERROR = ColorKt.Color(4294926167L);
    private static final long WARNING = ColorKt.Color(4294950190L);
    private static final long INFO = ColorKt.Color(4280863297L);
}
