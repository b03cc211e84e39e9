package inspector

/** A layout dump of the in-app driver: its nodes, and whether the app was still laying out. */
class AppLayoutFlow(val nodes: List<InspectorNode>, private val incomplete: Boolean = false) {
    fun node(index: Int): InspectorNode = nodes[index]
    fun nodeCount(): Int = nodes.size
    fun isEmpty(): Boolean = nodes.isEmpty()
    /**
     * True when the dump was taken while the app was still laying out, so the nodes may be
     * partial.
     */
    fun isIncomplete(): Boolean = incomplete
}
