package inspector

/** Finds the element under a point of the device screen. */
object ElementHitTester {
    /** The smallest node whose bounds hold ([x], [y]), the deepest one among equals; null when none does. */
    fun hitTest(nodes: List<InspectorNode>, x: Int, y: Int): InspectorNode? =
        nodes.filter { it.bounds.contains(x, y) }
            .minWithOrNull(compareBy<InspectorNode> { it.bounds.width.toLong() * it.bounds.height }.thenByDescending { it.depth })
}
