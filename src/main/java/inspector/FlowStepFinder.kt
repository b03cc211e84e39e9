/*
 * Finds the flow nodes that match a selector. Plain taps and visibility checks are matched
 * directly by comparing each node's text, id and accessibility text. Every other case goes through
 * the driver's matcher over an element index, which is rebuilt only when a different flow object
 * arrives. In both cases the selector's index then narrows the result to one entry. Node types in
 * the skipped set are treated as type 1, both when the index is built and when labels are
 * produced.
 */
package inspector

/** Resolves selectors against a recorded flow, caching the element index built for the last flow seen. */
class FlowStepFinder(private val driver: DeviceDriver = DeviceDriver()) : StepResolver {
    /**
     * The cache is compared by reference, so an equal but distinct flow instance still rebuilds
     * the index. cachedIndex always belongs to cachedFlow.
     */
    private var cachedFlow: AppLayoutFlow? = null
    private var cachedIndex: ElementIndex = ElementIndex.empty()

    override fun findMatchingIndices(
        flow: AppLayoutFlow,
        selector: NodeSelector,
        action: String,
    ): List<Int> {
        val matches: List<Int> =
            if (isSelectorOnlyAction(selector, action)) {
                flow.nodes.indices.filter { index -> matchesNode(flow.nodes[index], selector) }
            } else {
                // The selector's index is cleared here and applied to the full match list below.
                driver.findMatches(indexFor(flow), selector.copy(index = null)).map { match -> match.nodeIndex }
            }

        // For matches [4, 7, 9]: index 1 gives [7], index -2 is coerced to 0 and gives [4], and
        // index 5 gives [] because getOrNull returns null.
        val requestedIndex: Int? = selector.index
        return if (requestedIndex == null) {
            matches
        } else listOfNotNull(matches.getOrNull(requestedIndex.coerceAtLeast(0)))
    }

    override fun getNodeLabel(flow: AppLayoutFlow, index: Int): String =
        driver.typeLabel(normalizeType(flow.node(index).type))

    /**
     * The direct path is taken only for these actions when the selector has no relative filter and
     * no checked, enabled, focused or selected constraint. The node comparison below evaluates
     * none of those.
     */
    private fun isSelectorOnlyAction(selector: NodeSelector, action: String): Boolean =
        action in SELECTOR_ACTIONS &&
            !SelectorUtil.hasRelativeFilter(selector) &&
            selector.checked == null &&
            selector.enabled == null &&
            selector.focused == null &&
            selector.selected == null

    private fun matchesNode(
        node: InspectorNode,
        selector: NodeSelector,
    ): Boolean = matchesText(node, selector) && matchesAttributes(node, selector)

    private fun matchesText(
        node: InspectorNode,
        selector: NodeSelector,
    ): Boolean {
        val text: String? = selector.text
        val contains: String? = selector.textContains
        // A null criterion always passes. text must equal the node's text or contentDesc exactly,
        // while textContains needs only a substring of either.
        return (text == null || node.text == text || node.contentDesc == text) &&
            (contains == null || node.text.contains(contains) || node.contentDesc.contains(contains))
    }

    private fun matchesAttributes(
        node: InspectorNode,
        selector: NodeSelector,
    ): Boolean {
        val idSelector: String? = selector.idOrText
        val accessibilityText: String? = selector.accessibilityText
        // idOrText accepts a node whose id or text equals it. accessibilityText also matches a
        // node's plain text, but only when the node is not of the window type.
        return (selector.id == null || node.id == selector.id) &&
            (idSelector == null || node.id == idSelector || node.text == idSelector) &&
            (
                accessibilityText == null ||
                    node.accessibilityText == accessibilityText ||
                    (node.type != TYPE_WINDOW && node.text == accessibilityText)
            )
    }

    private fun indexFor(flow: AppLayoutFlow): ElementIndex {
        if (cachedFlow !== flow) {
            cachedFlow = flow
            cachedIndex = driver.buildIndex(normalizeNodes(flow))
        }
        return cachedIndex
    }

    /**
     * A new flow is built for the driver with skipped types mapped to 1. The caller's flow is left
     * as it was.
     */
    private fun normalizeNodes(flow: AppLayoutFlow): AppLayoutFlow =
        AppLayoutFlow(
            flow.nodes.map { node ->
                if (node.type in SKIPPED_NODE_TYPES) node.copy(type = 1) else node
            },
        )

    /**
     * This is the same mapping as normalizeNodes, so a label describes the type the index was
     * built with.
     */
    private fun normalizeType(type: Int): Int = if (type in SKIPPED_NODE_TYPES) 1 else type

    companion object {
        private const val TYPE_WINDOW: Int = 8
        private val SELECTOR_ACTIONS: Set<String> = setOf("tapOn", "assertVisible")
        private val SKIPPED_NODE_TYPES: Set<Int> = setOf(26, 32, 46)
    }
}
