package inspector

import ge.devtool.app.storage.AppLogger

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object WdaClient {
    /**
     * Blocking POST of [body] to [url]. Returns `(statusCode, responseBody)`;
     * [responseBody] is null when the connection has no stream. Throws
     * [java.io.IOException] (and subclasses) when the request cannot be sent or
     * read.
     */
    fun postJson(
        url: String,
        body: String,
        connectTimeout: Int,
        readTimeout: Int,
    ): Pair<Int, String?> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            this.connectTimeout = connectTimeout
            this.readTimeout = readTimeout
            doOutput = true
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
        }
        return try {
            // The body is written and the writer closed before readResponse, since asking for
            // responseCode sends the request and ends the output phase.
            conn.outputStream.bufferedWriter(Charsets.UTF_8).use { w ->
                w.write(body)
            }
            readResponse(conn)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Blocking GET of [url]. Returns `(statusCode, responseBody)`;
     * [responseBody] is null if the connection has no stream. Throws
     * [java.io.IOException] (and subclasses) when the request cannot be sent or
     * read.
     */
    fun get(
        url: String,
        connectTimeout: Int,
        readTimeout: Int,
    ): Pair<Int, String?> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            this.connectTimeout = connectTimeout
            this.readTimeout = readTimeout
            requestMethod = "GET"
        }
        return try {
            readResponse(conn)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Blocking GET /status; returns the runner-reported `version` from the
     * response body, or null if unreachable, errored, or the body has no
     * `version`. Any failure is logged and swallowed.
     */
    fun fetchRunnerVersion(baseUrl: String): String? {
        return try {
            // Short 2-second timeouts keep this probe from blocking the caller long when the
            // runner is down.
            val (status, body) = get("$baseUrl/status", 2000, 2000)
            if (status !in 200..299 || body == null) return null
            // A body that is not a JSON object, or whose version is not a primitive, throws here
            // and is caught below, giving null.
            Json.parseToJsonElement(body).jsonObject["version"]?.jsonPrimitive?.content
        } catch (e: Exception) {
            // Treat any failure as "runner version unknown" (null).
            AppLogger.w("RunnerManager", "fetchRunnerVersion failed: ${e.message}")
            null
        }
    }

    /** JSON-string-escape [s] (quotes, backslashes, control chars). */
    fun toJsonString(s: String): String = JsonPrimitive(s).toString()

    private fun readResponse(conn: HttpURLConnection): Pair<Int, String?> {
        val status = conn.responseCode
        // Non-2xx responses carry their body on errorStream, and reading inputStream would throw,
        // so the stream is chosen by status; errorStream may be null, giving a null body.
        val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        return status to body
    }
}
