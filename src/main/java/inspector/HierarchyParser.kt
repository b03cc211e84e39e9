package inspector

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Reads UI hierarchies into [InspectorNode]s: UIAutomator's XML dump, and the on-screen part of an in-app SDK dump.
 * (The iOS AX bridge's output is read by the `parse` extension beside it.)
 */
object HierarchyParser {
    /**
     * Matches "[l,t][r,b]"; negative coordinates are accepted.
     */
    private val boundsPattern = Regex("""\[(-?\d+),(-?\d+)]\[(-?\d+),(-?\d+)]""")

    /**
     * Every `node` of a `uiautomator dump` in document order, with its depth. A Compose view and the nodes inside
     * it are marked Compose; their resource-id without a `:id/` part is the test tag (`testTagsAsResourceId`).
     */
    fun parseXml(xml: String): List<InspectorNode> {
        val factory = DocumentBuilderFactory.newInstance()
        // The XML declaration must come first, so leading whitespace is trimmed before parsing.
        val root = factory.newDocumentBuilder().parse(InputSource(StringReader(xml.trim()))).documentElement
        val nodes = mutableListOf<InspectorNode>()
        fun walk(element: Element, depth: Int, inCompose: Boolean) {
            var compose = inCompose
            if (element.tagName == "node") {
                val className = element.getAttribute("class")
                // Once inside a ComposeView, every descendant stays Compose; the flag is passed
                // down and never cleared.
                compose = inCompose || className.contains("ComposeView")
                val resourceId = element.getAttribute("resource-id")
                // Bounds that don't match the pattern give an all-zero rectangle instead of
                // failing.
                val b = boundsPattern.find(element.getAttribute("bounds"))?.groupValues?.drop(1)?.map { it.toInt() }
                // View resource ids contain ":id/", so only Compose ids without it become test
                // tags.
                nodes += InspectorNode(
                    text = element.getAttribute("text"),
                    resourceId = resourceId,
                    contentDesc = element.getAttribute("content-desc"),
                    className = className,
                    packageName = element.getAttribute("package"),
                    testTag = if (compose && resourceId.isNotEmpty() && ":id/" !in resourceId) resourceId else "",
                    bounds = if (b != null) Bounds(b[0], b[1], b[2], b[3]) else Bounds(0, 0, 0, 0),
                    clickable = element.flag("clickable"),
                    enabled = element.flag("enabled"),
                    focused = element.flag("focused"),
                    selected = element.flag("selected"),
                    scrollable = element.flag("scrollable"),
                    checked = element.flag("checked"),
                    password = element.flag("password"),
                    isCompose = compose,
                    isInputField = className.endsWith("EditText"),
                    depth = depth,
                )
            }
            val children = element.childNodes
            // Only node elements add a level, so children of the wrapping root element start at
            // depth 0.
            for (i in 0 until children.length) {
                (children.item(i) as? Element)?.let { walk(it, if (element.tagName == "node") depth + 1 else depth, compose) }
            }
        }
        walk(root, 0, false)
        return nodes
    }

    /** The nodes of an in-app SDK dump that lie on the visible screen. */
    fun onScreenNodes(flow: AppLayoutFlow): List<InspectorNode> = flow.nodes.filter { it.onScreen }

    /**
     * DOM getAttribute returns "" for a missing attribute, so a missing flag reads as false,
     * enabled included, unlike the node's default of true.
     */
    private fun Element.flag(name: String): Boolean = getAttribute(name) == "true"
}
