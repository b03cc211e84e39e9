package inspector

import kotlinx.serialization.Serializable

/**
 * How a flow step finds its element: attribute filters, state filters, a relative filter and,
 * when several elements match, the [index] of the one meant.
 */
@Serializable
data class NodeSelector(
    val text: String? = null,
    val textContains: String? = null,
    val id: String? = null,
    val idOrText: String? = null,
    val accessibilityText: String? = null,
    val index: Int? = null,
    val checked: Boolean? = null,
    val enabled: Boolean? = null,
    val focused: Boolean? = null,
    val selected: Boolean? = null,
    /** Only elements inside an element that this selector matches. */
    val childOf: NodeSelector? = null,
)

/** Rules shared by the selector matchers. */
object SelectorUtil {
    /** Whether [selector] places its element relative to another one. */
    fun hasRelativeFilter(selector: NodeSelector): Boolean = selector.childOf != null

    /** The selector the app uses for [node]: its id, else its text, else its accessibility text. */
    fun forNode(node: InspectorNode): NodeSelector = when {
        // Blank values count as missing, so an id of only spaces falls through to the text. The
        // last branch is taken even when the accessibility text is blank too.
        node.id.isNotBlank() -> NodeSelector(id = node.id)
        node.text.isNotBlank() -> NodeSelector(text = node.text)
        else -> NodeSelector(accessibilityText = node.accessibilityText)
    }

    /**
     * Elements of this type match an accessibilityText filter only by their own accessibility
     * text, not by their text.
     */
    private const val TYPE_WINDOW: Int = 8

    /** Whether the element at [position] of [index] meets every filter of [selector] but its index. */
    fun matches(index: ElementIndex, position: Int, selector: NodeSelector): Boolean {
        val node = index.nodes[position]
        val childOf = selector.childOf
        // Every non-null filter must hold. Text matches are exact and textContains is
        // case-sensitive. childOf passes if any element from ancestors(position) matches, applying
        // that selector's own childOf in turn. The index is never checked here.
        return (selector.text == null || node.text == selector.text || node.contentDesc == selector.text) &&
            (selector.textContains == null || node.text.contains(selector.textContains) ||
                node.contentDesc.contains(selector.textContains)) &&
            (selector.id == null || node.id == selector.id) &&
            (selector.idOrText == null || node.id == selector.idOrText || node.text == selector.idOrText) &&
            (selector.accessibilityText == null || node.accessibilityText == selector.accessibilityText ||
                (node.type != TYPE_WINDOW && node.text == selector.accessibilityText)) &&
            (selector.checked == null || node.checked == selector.checked) &&
            (selector.enabled == null || node.enabled == selector.enabled) &&
            (selector.focused == null || node.focused == selector.focused) &&
            (selector.selected == null || node.selected == selector.selected) &&
            (childOf == null || index.ancestors(position).any { matches(index, it, childOf) })
    }
}
