package ge.devtool.app.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily

/** The app's font families: [mono] sets code, ids and flow commands. */
object AppFonts {
    /**
     * The platform's generic monospace family, so the exact face differs by operating system.
     */
    val mono: FontFamily = FontFamily.Monospace
}

/** The monospace family a panel sets values in; [AppFonts.mono] unless a host provides another. */
val LocalMonoFontFamily = staticCompositionLocalOf { AppFonts.mono }
