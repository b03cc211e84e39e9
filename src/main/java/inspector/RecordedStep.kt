package inspector

/**
 * One step of a recording: the flow command [action] on the element [selector] finds ([element]
 * names its kind), the typed [value], the user's own [text] for it, a [note] on how well the
 * selector fits, and whether it is [enabled] (in the flow). Id 0 until the controller numbers it.
 */
data class RecordedStep(
    val id: Long = 0,
    val action: String,
    val selector: NodeSelector? = null,
    val value: String? = null,
    val element: String = "",
    val text: String? = null,
    val note: String = "",
    val enabled: Boolean = true,
) {
    /**
     * Both return copies that keep the id and every other field. The step they are called on never
     * changes.
     */
    fun toggled(): RecordedStep = copy(enabled = !enabled)

    fun withText(text: String): RecordedStep = copy(text = text)
}
