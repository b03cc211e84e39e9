package inspector

/** A node's on-screen rectangle in device pixels. */
data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * Not clamped: this is negative when right is less than left.
     */
    val width: Int get() = right - left
    val height: Int get() = bottom - top

    /**
     * Half-open: the right and bottom edges lie outside, so two rectangles that share an edge
     * never both hold a point on it. An empty rectangle holds nothing.
     */
    fun contains(px: Int, py: Int): Boolean = px in left until right && py in top until bottom
}

/** An element of a UI hierarchy, from UIAutomator, the in-app SDK, the XCUITest runner or the AX bridge. */
data class InspectorNode(
    val text: String = "",
    val resourceId: String = "",
    val contentDesc: String = "",
    val className: String = "",
    val packageName: String = "",
    val testTag: String = "",
    val bounds: Bounds = Bounds(0, 0, 0, 0),
    val clickable: Boolean = false,
    val enabled: Boolean = true,
    val focused: Boolean = false,
    val selected: Boolean = false,
    val scrollable: Boolean = false,
    val checked: Boolean = false,
    val password: Boolean = false,
    val isCompose: Boolean = false,
    val isInputField: Boolean = false,
    /** The in-app SDK's element type code (8 is a window). */
    val type: Int = 0,
    val accessibilityText: String = "",
    /** Whether the element lies on the visible screen. */
    val onScreen: Boolean = true,
    val depth: Int = 0,
) {
    /**
     * The resource id wins; the test tag is used only when there is none.
     */
    val id: String get() = resourceId.ifEmpty { testTag }

    /** The flow commands that target this element, the most specific first and marked recommended. */
    val items: List<ListItem>
        get() {
            // contentDesc is offered as a text selector too; distinct drops it when it equals
            // text.
            val selectors = listOfNotNull(
                id.takeIf { it.isNotBlank() }?.let { "id" to it },
                text.takeIf { it.isNotBlank() }?.let { "text" to it },
                contentDesc.takeIf { it.isNotBlank() }?.let { "text" to it },
            ).distinct()
            // Halves are rounded down: bounds 0,0,101,50 give the centre 50,25.
            val center = "${bounds.left + bounds.width / 2},${bounds.top + bounds.height / 2}"
            // The point tap always comes last, so it is recommended only when there is neither an
            // id nor any text.
            val commands = selectors.flatMap { (key, value) ->
                val selector = if (key == "id") "id: \"${value.quoted()}\"" else "text: \"${value.quoted()}\""
                listOf(
                    "tapOn" to "- tapOn:\n    $selector",
                    "assertVisible" to "- assertVisible:\n    $selector",
                ).map { (action, command) -> Triple(action, "$key=$value", command) }
            } + Triple("tapOn", "point $center", "- tapOn:\n    point: \"$center\"")
            return commands.mapIndexed { i, (action, label, command) ->
                ListItem(titleLabel = "$action · $label", valueLabel = command, value = command, recommended = i == 0)
            }
        }

    /** One flow command of an element: its title, its text as shown and copied, and whether it is the one to use. */
    data class ListItem(
        val titleLabel: String,
        val valueLabel: String,
        val value: String,
        val recommended: Boolean,
    )

    /**
     * Backslashes are escaped first, so the backslashes added before quotes are not doubled.
     */
    private fun String.quoted(): String = replace("\\", "\\\\").replace("\"", "\\\"")
}
