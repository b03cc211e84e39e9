package inspector

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The AX bridge's output ([HierarchyToolCompiler]'s tool): the Simulator window's accessibility tree as JSON —
 * `role`, `subrole`, `title`, `description`, `value`, `identifier`, `enabled`, `focused`, `frame` {x, y, width,
 * height} in screen points, `children` — or `{"error": "accessibility-denied"}` without the permission.
 * Frames are mapped from the window's frame (the root) onto the screenshot's pixels.
 */
private val axClickableRoles = setOf("AXButton", "AXLink", "AXCell", "AXCheckBox", "AXRadioButton", "AXMenuItem", "AXPopUpButton")
/**
 * Roles that take typed text; these set [InspectorNode.isInputField].
 */
private val axInputRoles = setOf("AXTextField", "AXTextArea", "AXSearchField", "AXComboBox")

/** Whether the tool answered that the Accessibility permission is not granted. */
fun HierarchyParser.isAccessDenied(stdout: String): Boolean = runCatching {
    (Json.parseToJsonElement(stdout).jsonObject["error"] as? JsonPrimitive)?.content == "accessibility-denied"
}.getOrDefault(false)

/** The window's elements as nodes in screenshot pixels; an unreadable output gives no nodes. */
fun HierarchyParser.parse(stdout: String, screenshotWidth: Int, screenshotHeight: Int): List<InspectorNode> {
    // Any parse failure, and an error object with no frame, gives no nodes.
    val root = runCatching { Json.parseToJsonElement(stdout).jsonObject }.getOrNull() ?: return emptyList()
    val window = root["frame"] as? JsonObject ?: return emptyList()
    fun num(frame: JsonObject, key: String) = frame[key]?.jsonPrimitive?.doubleOrNull ?: 0.0
    // Scale from screen points to screenshot pixels: a 390-point window in a 1170-pixel shot gives
    // 3.0. A missing or zero size falls back to 1.0.
    val sx = screenshotWidth / (num(window, "width").takeIf { it > 0 } ?: 1.0)
    val sy = screenshotHeight / (num(window, "height").takeIf { it > 0 } ?: 1.0)
    val nodes = mutableListOf<InspectorNode>()
    fun walk(element: JsonObject, depth: Int) {
        // JSON null counts as absent, so the text "null" never shows.
        fun text(key: String) = (element[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content.orEmpty()
        val frame = element["frame"] as? JsonObject
        // Depth 0 is the window itself; it only sets the origin and scale and never becomes a
        // node.
        if (frame != null && depth > 0) {
            // Positions are taken relative to the window's origin, then scaled; toInt drops any
            // fraction of a pixel.
            val left = ((num(frame, "x") - num(window, "x")) * sx).toInt()
            val top = ((num(frame, "y") - num(window, "y")) * sy).toInt()
            val bounds = Bounds(left, top, left + (num(frame, "width") * sx).toInt(), top + (num(frame, "height") * sy).toInt())
            val role = text("role")
            // The shown text takes the title, then the description, then the value. A missing
            // enabled means enabled, and a missing focused means not focused. On screen means a
            // non-empty box that overlaps the screenshot at least in part.
            nodes += InspectorNode(
                text = text("title").ifEmpty { text("description") }.ifEmpty { text("value") },
                resourceId = text("identifier"),
                contentDesc = text("description"),
                className = role.removePrefix("AX"),
                bounds = bounds,
                clickable = role in axClickableRoles,
                enabled = element["enabled"]?.jsonPrimitive?.booleanOrNull ?: true,
                focused = element["focused"]?.jsonPrimitive?.booleanOrNull ?: false,
                password = text("subrole") == "AXSecureTextField",
                isInputField = role in axInputRoles,
                accessibilityText = text("value"),
                onScreen = bounds.width > 0 && bounds.height > 0 && bounds.right > 0 && bounds.bottom > 0 &&
                    bounds.left < screenshotWidth && bounds.top < screenshotHeight,
                depth = depth,
            )
        }
        (element["children"] as? JsonArray)?.forEach { walk(it.jsonObject, depth + 1) }
    }
    walk(root, 0)
    return nodes
}
