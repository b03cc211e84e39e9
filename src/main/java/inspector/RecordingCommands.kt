package inspector

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The app's recorder routes: `recording/start` starts a recording, `recording/events` reads the
 * events after a cursor, `recording/steps` shows the desktop's steps on the device,
 * `recording/play` goes on recording after a play, `recording/stop` finishes.
 */
object RecordingCommands {
    /**
     * Unknown keys in a selector from the app are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun start(recording: Recording) {
        recording.sendRequest("recording/start", null)
    }

    /** The events after position [cursor], with the recording's status. */
    fun read(recording: Recording, cursor: Long): ReadResult {
        val page = recording.sendRequest("recording/events", buildJsonObject { put("after", cursor) }).jsonObject
        // A missing or unknown status throws, and "paused" becomes PAUSED. A dropped count that is
        // missing, null or a non-numeric string reads as 0.
        return ReadResult(
            events = page["events"]?.jsonArray.orEmpty().map { event(it.jsonObject) },
            status = ReadStatus.valueOf(page.string("status").orEmpty().uppercase()),
            dropped = page["dropped"]?.jsonPrimitive?.longOrNull ?: 0L,
        )
    }

    /** Shows [steps] on the device, and whether the device may offer Play. */
    fun save(recording: Recording, steps: List<RecordedStep>, playbackAvailable: Boolean) {
        val body = buildJsonObject {
            put("steps", buildJsonArray {
                steps.forEach { step ->
                    add(buildJsonObject {
                        // The device gets only the id, label and note of each step.
                        put("id", step.id)
                        put("label", StepLabels.label(step))
                        put("note", step.note)
                    })
                }
            })
            put("playback", playbackAvailable)
        }
        recording.sendRequest("recording/steps", body)
    }

    /** Goes on recording after a play the device asked for; [playNote] tells the device why nothing was played. */
    fun play(recording: Recording, playNote: String? = null) {
        // A null playNote is still sent, as a JSON null note.
        recording.sendRequest("recording/play", buildJsonObject { put("note", playNote) })
    }

    /** Finishes the recording on the device. */
    fun stop(recording: Recording) {
        recording.sendRequest("recording/stop", null)
    }

    /**
     * A missing position throws, and a non-numeric one fails with the error below. A screen that
     * is not an array is ignored. Target and node are null when absent or not numbers.
     */
    private fun event(obj: JsonObject): StepEvent = StepEvent(
        position = obj.getValue("position").jsonPrimitive.longOrNull ?: error("Event without a position"),
        kind = StepEvent.Kind.of(obj.string("kind").orEmpty()),
        targetId = obj["target"]?.jsonPrimitive?.longOrNull,
        text = obj.string("text"),
        selector = obj["selector"]?.let { json.decodeFromJsonElement<NodeSelector>(it) },
        flow = (obj["screen"] as? JsonArray)?.let { nodes -> AppLayoutFlow(nodes.map { node(it.jsonObject) }) },
        node = obj["node"]?.jsonPrimitive?.intOrNull,
    )

    /** An element of the screen sent with an event. */
    private fun node(obj: JsonObject): InspectorNode {
        // A missing or non-boolean flag takes its default: true for enabled, false for the rest.
        val flag = { key: String, default: Boolean -> obj[key]?.jsonPrimitive?.booleanOrNull ?: default }
        return InspectorNode(
            text = obj.string("text").orEmpty(),
            resourceId = obj.string("id").orEmpty(),
            contentDesc = obj.string("description").orEmpty(),
            className = obj.string("className").orEmpty(),
            accessibilityText = obj.string("accessibilityText").orEmpty(),
            type = obj["type"]?.jsonPrimitive?.intOrNull ?: 0,
            depth = obj["depth"]?.jsonPrimitive?.intOrNull ?: 0,
            checked = flag("checked", false),
            enabled = flag("enabled", true),
            focused = flag("focused", false),
            selected = flag("selected", false),
        )
    }

    /**
     * This is null when the key is missing, holds JSON null, or holds an object or array. A number
     * yields its text, so 5 gives "5".
     */
    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}
