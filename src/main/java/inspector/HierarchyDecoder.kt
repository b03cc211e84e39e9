package inspector

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Reads a `/viewHierarchy` answer of the XCUITest runner or the in-app SDK into its root element. */
object HierarchyDecoder {
    /** The root element: the answer itself, or the element under `value` when the answer is wrapped. */
    fun decode(raw: String): JsonObject {
        // Throws when the answer is not JSON or not an object.
        val root = Json.parseToJsonElement(raw).jsonObject
        // A `value` that is not an object leaves the whole answer as the root.
        return (root["value"] as? JsonObject) ?: root
    }
}
