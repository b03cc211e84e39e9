package inspector

import kotlinx.serialization.json.JsonElement

/** A connection to an app's recorder: posts a request to one of its routes and returns the JSON answer. */
interface Recording {
    /** Posts [body] (null: no body) to [route] and returns the parsed answer; throws when the app refuses or is gone. */
    fun sendRequest(route: String, body: JsonElement?): JsonElement
}
