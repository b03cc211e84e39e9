package inspector

/** The nodes of one screen with each node's parent (found from the nodes' depths), for selector matching. */
class ElementIndex(val nodes: List<InspectorNode>) {
    /**
     * The parent comes from a stack of open nodes: a node's parent is the nearest earlier node
     * with a smaller depth. Depths 0, 1, 2, 1 give parents -1, 0, 1, 0.
     */
    private val parents: IntArray = IntArray(nodes.size).also { parents ->
        val open = ArrayDeque<Int>()
        nodes.forEachIndexed { i, node ->
            while (open.isNotEmpty() && nodes[open.last()].depth >= node.depth) open.removeLast()
            parents[i] = open.lastOrNull() ?: -1
            open.addLast(i)
        }
    }

    /** The positions of the nodes that hold the node at [position], nearest first. */
    fun ancestors(position: Int): List<Int> =
        generateSequence(parents[position].takeIf { it >= 0 }) { parents[it].takeIf { p -> p >= 0 } }.toList()

    companion object {
        fun empty(): ElementIndex = ElementIndex(emptyList())
    }
}

/** A node that a selector found: its position in the screen's nodes. */
data class ElementMatch(val nodeIndex: Int, val node: InspectorNode)

/** The element matcher that runs steps: indexes a screen and finds the elements a selector names. */
class DeviceDriver {
    fun buildIndex(flow: AppLayoutFlow): ElementIndex = ElementIndex(flow.nodes)

    /** Every element of [index] that [selector] matches, in screen order; the selector's index is not applied. */
    fun findMatches(index: ElementIndex, selector: NodeSelector): List<ElementMatch> =
        index.nodes.indices.filter { SelectorUtil.matches(index, it, selector) }.map { ElementMatch(it, index.nodes[it]) }

    /** The word for an in-app SDK element [type] shown in step labels. */
    fun typeLabel(type: Int): String = TYPE_LABELS[type] ?: "element"

    private companion object {
        /**
         * Element type ids of the in-app SDK; an id not listed here is labelled "element".
         */
        val TYPE_LABELS: Map<Int, String> = mapOf(
            8 to "window", 9 to "button", 12 to "checkbox", 40 to "switch", 42 to "link", 43 to "image",
            45 to "search field", 48 to "text", 49 to "text field", 50 to "secure text field", 75 to "cell",
        )
    }
}
