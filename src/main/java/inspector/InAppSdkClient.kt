package inspector

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Sends requests to the in-app SDK through an [InspectorClient]. */
class InAppSdkClient(private val transport: InspectorClient) : Recording {
    /**
     * Posts [body] to `/[route]` on the in-app SDK and parses the JSON response.
     *
     * @param route route name, sent as `/route`.
     * @param body 控制请求体；为 null 时发送 `{}`。
     * @throws IllegalStateException on HTTP 401, HTTP 404 or any other status outside 200..299.
     */
    override fun sendRequest(
        route: String,
        body: JsonElement?,
    ): JsonElement {
        // A null body is sent as an empty JSON object.
        val payload: String = body?.toString() ?: "{}"
        val (status: Int, response: String) = transport.postJson("/$route", payload)
        // 401 and 404 are checked before the general range so they get their specific messages.
        if (status == 401) {
            throw IllegalStateException("the app is paired with another desktop: launch it once from Dev Scenario")
        }
        if (status == 404) {
            throw IllegalStateException(
                "this app's in-app SDK can't record: update it to a version that can",
            )
        }
        if (status !in HTTP_SUCCESS_RANGE) {
            // The response is cut to 200 characters to keep the error message short.
            throw IllegalStateException("in-app SDK /$route returned HTTP $status: ${response.take(200)}")
        }
        // Non-JSON success bodies make this throw.
        return Json.parseToJsonElement(response)
    }

    private companion object {
        val HTTP_SUCCESS_RANGE: IntRange = 200..299
    }
}
