package inspector

/** Checks a recorded step's selector against the screen it was recorded on, and names the element. */
interface StepResolver {
    /** Positions in [flow]'s nodes that [selector] picks for [action], its index applied. */
    fun findMatchingIndices(flow: AppLayoutFlow, selector: NodeSelector, action: String): List<Int>

    /** The word for the element at [index] of [flow] shown in the step's label. */
    fun getNodeLabel(flow: AppLayoutFlow, index: Int): String
}

/** The device's resolver: matches with [DeviceDriver] on each screen and names elements by their class. */
object DefaultStepResolver : StepResolver {
    private val driver = DeviceDriver()

    override fun findMatchingIndices(flow: AppLayoutFlow, selector: NodeSelector, action: String): List<Int> {
        // Matching runs with no index, so the index below picks from the full list in match order.
        val matches = driver.findMatches(driver.buildIndex(flow), selector.copy(index = null)).map { it.nodeIndex }
        val index = selector.index ?: return matches
        // A negative index counts as 0, and one past the end gives no match rather than throwing.
        return listOfNotNull(matches.getOrNull(index.coerceAtLeast(0)))
    }

    /**
     * The class name's last segment, lowercased: "android.widget.Button" gives "button". With no
     * class name, the driver's word for the node type is used.
     */
    override fun getNodeLabel(flow: AppLayoutFlow, index: Int): String =
        flow.node(index).className.substringAfterLast('.').lowercase().ifEmpty { driver.typeLabel(flow.node(index).type) }
}
