/*
 * Formats a label as text followed by a number in parentheses, for example "AX Bridge (3)".
 */
package inspector

object LabelFormatter {

    fun formatLabel(text: String, number: Int): String {
        return "$text ($number)"
    }
}
