/*
 * Converts a decoded iOS element tree into a flat list of nodes in depth-first pre-order, scaling
 * point frames into screenshot pixels. parse derives one scale factor from the first positive
 * width it finds, then walks the tree recursively, passing depth and the inherited bundle id down.
 * node builds each entry from the element's keys and the type-code sets, and descendantTexts
 * supplies the joined text of grouped cells. The split setting defaults to DeviceStateHolder's
 * value at the moment of the call.
 */
package inspector

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Turns an iOS element tree (XCUITest snapshot keys: `elementType`, `identifier`, `label`, `title`, `value`,
 * `placeholderValue`, `frame` {X, Y, Width, Height} in points, `enabled`, `selected`, `hasFocus`, `children`;
 * an application element may carry `bundleId`) into nodes in screenshot pixels.
 *
 * A cell groups what it holds into one node, its text made of its children's texts, unless [splitGroupedCells]
 * is on ("split grouped cells" in the settings), which lists the children as nodes of their own.
 */
object ElementTreeParser {
    /**
     * The type code at which the walk stops: the element's children fold into its node unless
     * splitting is on.
     */
    private const val CELL = 75
    /**
     * A node is marked clickable only by membership of its type code here; the input, scrollable
     * and checkable sets below set their flags the same way.
     */
    private val clickableTypes = setOf(9, 10, 12, 14, 16, 17, 20, 40, 41, 42, 45, 49, 50, 52, 54, 75, 80)
    private val inputTypes = setOf(45, 49, 50, 52)
    private val scrollableTypes = setOf(26, 32, 46, 58)
    private val checkableTypes = setOf(12, 40, 41)
    /**
     * Names indexed by type code, so code n takes the nth word; a code past the end becomes
     * "Type<n>" in node.
     */
    private val typeNames = ("Any Other Application Group Window Sheet Drawer Alert Dialog Button RadioButton " +
        "RadioGroup CheckBox DisclosureTriangle PopUpButton ComboBox MenuButton ToolbarButton Popover Keyboard Key " +
        "NavigationBar TabBar TabGroup Toolbar StatusBar Table TableRow TableColumn Outline OutlineRow Browser " +
        "CollectionView Slider PageIndicator ProgressIndicator ActivityIndicator SegmentedControl Picker PickerWheel " +
        "Switch Toggle Link Image Icon SearchField ScrollView ScrollBar StaticText TextField SecureTextField " +
        "DatePicker TextView Menu MenuItem MenuBar MenuBarItem Map WebView IncrementArrow DecrementArrow Timeline " +
        "RatingIndicator ValueIndicator SplitGroup Splitter RelevanceIndicator ColorWell HelpTag Matte DockItem Ruler " +
        "RulerMarker Grid LevelIndicator Cell LayoutArea LayoutItem Handle Stepper Tab TouchBar StatusItem").split(" ")

    fun parse(
        root: JsonObject,
        screenWidth: Int,
        screenHeight: Int,
        splitGroupedCells: Boolean = DeviceStateHolder.state.value.splitGroupedCells,
    ): List<InspectorNode> {
        // Example: screenWidth 1170 and an application width of 390 points give scale 3.0, so
        // frame X 10 becomes pixel 30; with no positive width anywhere, the screen width itself is
        // used and the scale is 1.0.
        val referenceWidth = firstWidth(root) ?: screenWidth.toDouble()
        // Guards a zero or negative screen width from dividing by zero.
        val scale = if (referenceWidth > 0) screenWidth / referenceWidth else 1.0
        val nodes = mutableListOf<InspectorNode>()
        fun walk(element: JsonObject, depth: Int, bundleId: String) {
            // A non-empty bundleId replaces the inherited one for this element and its subtree;
            // elements outside any application get an empty package.
            val bundle = element.text("bundleId").ifEmpty { bundleId }
            // A missing or non-integer elementType counts as 0.
            val type = element["elementType"]?.jsonPrimitive?.intOrNull ?: 0
            val frame = element["frame"] as? JsonObject
            val grouped = type == CELL && !splitGroupedCells
            // An element without a frame adds no node, but its children are still walked one level
            // deeper.
            if (frame != null) nodes += node(element, type, frame, scale, depth, bundle, grouped, screenWidth, screenHeight)
            if (!grouped) children(element).forEach { walk(it, depth + 1, bundle) }
        }
        walk(root, 0, "")
        return nodes
    }

    private fun node(
        element: JsonObject, type: Int, frame: JsonObject, scale: Double, depth: Int, bundle: String,
        grouped: Boolean, screenWidth: Int, screenHeight: Int,
    ): InspectorNode {
        // Each coordinate is scaled, then truncated toward zero; a missing key reads as 0.
        fun px(key: String) = ((frame[key]?.jsonPrimitive?.doubleOrNull ?: 0.0) * scale).toInt()
        // Right and bottom add separately truncated values: X 10.5 and Width 20.5 at scale 1 give
        // left 10 and right 30.
        val bounds = Bounds(px("X"), px("Y"), px("X") + px("Width"), px("Y") + px("Height"))
        val value = element.text("value")
        val ownText = element.text("label").ifEmpty { element.text("title") }.ifEmpty { value }
        // A grouped cell keeps its own text when it has one; only an empty one falls back to the
        // joined child texts.
        val text = if (grouped && ownText.isEmpty()) descendantTexts(element).joinToString(", ") else ownText
        // onScreen needs a positive area and some overlap with the screen; checked needs a
        // checkable type with value exactly "1".
        return InspectorNode(
            text = text,
            resourceId = element.text("identifier"),
            contentDesc = element.text("placeholderValue"),
            className = typeNames.getOrElse(type) { "Type$type" },
            packageName = bundle,
            bounds = bounds,
            clickable = type in clickableTypes,
            enabled = element["enabled"]?.jsonPrimitive?.booleanOrNull ?: true,
            focused = element["hasFocus"]?.jsonPrimitive?.booleanOrNull ?: false,
            selected = element["selected"]?.jsonPrimitive?.booleanOrNull ?: false,
            scrollable = type in scrollableTypes,
            checked = type in checkableTypes && value == "1",
            password = type == 50,
            isInputField = type in inputTypes,
            type = type,
            accessibilityText = value,
            onScreen = bounds.width > 0 && bounds.height > 0 && bounds.right > 0 && bounds.bottom > 0 &&
                bounds.left < screenWidth && bounds.top < screenHeight,
            depth = depth,
        )
    }

    /**
     * Depth-first: each child contributes its label, else its value (title is not read), then its
     * own descendants' texts; empty texts are dropped.
     */
    private fun descendantTexts(element: JsonObject): List<String> = children(element).flatMap { child ->
        listOf(child.text("label").ifEmpty { child.text("value") }).filter { it.isNotEmpty() } + descendantTexts(child)
    }

    /** Width of the first element with one: the application's, which spans the screen. */
    private fun firstWidth(element: JsonObject): Double? =
        (element["frame"] as? JsonObject)?.get("Width")?.jsonPrimitive?.doubleOrNull?.takeIf { it > 0 }
            ?: children(element).firstNotNullOfOrNull(::firstWidth)

    /**
     * Missing or non-array children give an empty list; a non-object entry makes jsonObject throw.
     */
    private fun children(element: JsonObject): List<JsonObject> =
        (element["children"] as? JsonArray)?.map { it.jsonObject }.orEmpty()

    /**
     * JsonNull, objects and arrays read as empty; numbers and booleans give their literal text.
     */
    private fun JsonObject.text(key: String): String =
        (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content.orEmpty()
}
