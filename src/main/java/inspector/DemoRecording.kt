/*
 * Answers a recorder's routes for DemoAppSession with no device behind it. Its state is a status
 * string and a list of events; start clears the list. While it records, each events poll pulls one
 * scripted action into the list, so a caller sees the demo user's steps appear one poll at a time.
 */
package inspector

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * The recorder of a [DemoAppSession], answering the routes of [RecordingCommands] in process:
 * while it records, each read of the events takes the demo user's next action as an event.
 */
class DemoRecording(private val app: DemoAppSession) : Recording {
    private var status = "closed"
    private val events = mutableListOf<JsonObject>()

    /**
     * Every route runs under the object's lock, so a poll's append and read see one consistent
     * status and list.
     */
    @Synchronized
    override fun sendRequest(route: String, body: JsonElement?): JsonElement {
        when (route) {
            "recording/start" -> {
                check(app.running) { "The demo app isn't open." }
                status = "recording"
                events.clear()
            }
            "recording/events" -> {
                // Positions count from 1 by list size, so three polls give 1, 2 and 3; once the
                // script is spent, polls add nothing.
                if (status == "recording") app.nextAction()?.let { events += event(events.size + 1L, it) }
                val after = body?.jsonObject?.get("after")?.jsonPrimitive?.long ?: 0L
                return buildJsonObject {
                    put("status", status)
                    // Only positions strictly after: with after 2, positions 3 onward come back; a
                    // missing after is 0, which gives all events.
                    put("events", JsonArray(events.filter { it.getValue("position").jsonPrimitive.long > after }))
                    put("dropped", 0)
                }
            }
            "recording/play" -> status = "recording"
            "recording/stop" -> status = "ended"
            "recording/steps" -> Unit
            else -> error("The demo app has no route $route")
        }
        return buildJsonObject { put("status", status) }
    }

    private fun event(position: Long, action: DemoAppSession.Action): JsonObject = buildJsonObject {
        put("position", position)
        put("kind", action.kind.wire)
        put("text", action.text)
        put("node", action.node)
        put("selector", Json.encodeToJsonElement(SelectorUtil.forNode(action.screen[action.node])))
        put("screen", JsonArray(action.screen.map { node ->
            buildJsonObject {
                put("text", node.text)
                put("id", node.id)
                put("accessibilityText", node.accessibilityText)
                put("type", node.type)
                put("depth", node.depth)
            }
        }))
    }
}
