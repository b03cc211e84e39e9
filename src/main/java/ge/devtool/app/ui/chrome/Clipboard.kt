package ge.devtool.app.ui.chrome

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Puts [text] on the system clipboard. */
fun copyToClipboard(text: String) {
    // No owner is passed, so nothing is told when another app replaces the contents.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
