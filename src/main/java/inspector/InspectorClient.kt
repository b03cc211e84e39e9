package inspector

import ge.devtool.app.storage.AppLogger
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.zip.GZIPInputStream

/**
 * HTTP client for the in-app SDK (`DevScenarioAppInstrumentation`): status, view hierarchy,
 * screenshots and generic JSON actions. Caches the discovered endpoint and drops it when it no
 * longer answers or a request fails, so the next call discovers it again.
 *
 * Over USB the host comes from [hostProvider] and the SDK is expected on port 7756; otherwise the
 * port is looked up through the discovery service and reached on the local loopback.
 */
class InspectorClient(
    private val deviceSerial: String,
    private val packageName: String,
    private val usbAttached: Boolean = false,
    private val hostProvider: () -> String = { TunnelHostResolver().resolve(deviceSerial) },
    discoveryOverride: SdkDiscovery? = null,
    tokenProvider: () -> String = { DeviceTokens.tokenFor(deviceSerial) },
) {
    // Resolved lazily on first use.
    private val token: String by lazy(tokenProvider)

    // Both the token and the discovery object are created on first use. The token provider
    // therefore runs no earlier than the first request or probe.
    private val discovery: SdkDiscovery by lazy {
        discoveryOverride ?: DefaultSdkDiscovery(token = token)
    }

    private val executor: RequestChannel by lazy {
        RequestChannels.channelOf(deviceSerial)
    }

    @Volatile
    private var cachedEndpoint: Endpoint? = null

    /** Forget the discovered endpoint so the next call re-discovers. */
    fun invalidateEndpoint() {
        cachedEndpoint = null
    }

    /**
     * Probes `GET /status` with short timeouts. A 401 is reported as [Reachability.Unauthorized]
     * instead of as unreachable.
     */
    fun checkStatus(): Reachability {
        val endpoint = resolveEndpoint() ?: return Reachability.NoEndpoint
        return try {
            // The timeouts are short so that a status probe against a dead port returns quickly
            // instead of blocking the caller.
            val (status, body) = httpGet(endpoint, "/status", connectTimeoutMs = 500, readTimeoutMs = 1500)
            when {
                status in 200..299 -> Reachability.Reachable(endpoint, body)
                // A 401 means the port answered but rejected the token, so it is kept distinct
                // from an unreachable endpoint.
                status == 401 -> Reachability.Unauthorized
                else -> Reachability.Unreachable("HTTP $status", status)
            }
        } catch (e: Exception) {
            // Some exceptions carry no message, so the class name is used to keep the reason
            // non-empty.
            Reachability.Unreachable(e.message ?: e::class.simpleName.orEmpty())
        }
    }

    /** POST /viewHierarchy for [appIds]; returns the raw JSON body. */
    fun fetchViewHierarchy(appIds: List<String>): String {
        val endpoint = resolveEndpoint()
            ?: throw RuntimeException(unreachableMessage())
        // For example, `listOf("a","b")` produces
        // `{"appIds":["a","b"],"excludeKeyboardElements":false}`.
        val body = """{"appIds":${appIds.toJsonArray()},"excludeKeyboardElements":false}"""
        val (status, raw) =
            executor.request(RequestKind.HIERARCHY, deadlineMs = 6500L, RequestPolicy.STANDARD) { readTimeoutMs ->
                httpPost(endpoint, "/viewHierarchy", body, readTimeoutMs = readTimeoutMs)
            }
        // The endpoint is dropped so that the next call discovers it again, for example after the
        // app restarts on a new port.
        if (status !in 200..299) {
            invalidateEndpoint()
            throw RuntimeException("In-app SDK /viewHierarchy returned HTTP $status: ${raw.take(200)}")
        }
        return raw
    }

    /** GET /screenshot — the decoded image bytes. */
    fun captureScreenshot(): ByteArray {
        val endpoint = resolveEndpoint()
            ?: throw RuntimeException(unreachableMessage())
        val (status, raw) =
            executor.request(RequestKind.SCREENSHOT, deadlineMs = 6500L, RequestPolicy.STANDARD) { readTimeoutMs ->
                httpGet(endpoint, "/screenshot", connectTimeoutMs = 1000, readTimeoutMs = readTimeoutMs)
            }
        if (status !in 200..299) {
            invalidateEndpoint()
            throw RuntimeException("In-app SDK /screenshot returned HTTP $status")
        }
        // This is plain text slicing, not JSON parsing: it takes the first `"value":"` string up
        // to the next quote. If the key is missing, `substringAfter` returns the whole body, and
        // `substringBefore` then cuts at its first quote.
        val base64 = raw.substringAfter("\"value\":\"").substringBefore('"')
        if (base64.isEmpty()) throw RuntimeException("In-app SDK /screenshot returned empty payload")
        return Base64.getDecoder().decode(base64)
    }

    /** Generic authenticated JSON POST. */
    fun postJson(route: String, body: String): Pair<Int, String> {
        val endpoint = resolveEndpoint()
            ?: throw RuntimeException(unreachableMessage())
        return try {
            httpPost(endpoint, route, body)
        } catch (e: IOException) {
            invalidateEndpoint()
            throw e
        }
    }

    private fun unreachableMessage(): String = if (usbAttached) {
        "In-app SDK unreachable on device $deviceSerial. Check that the device is USB-attached, unlocked, trusted, and that the target app linking " +
            "`DevScenarioAppInstrumentation` is running. An app never launched by Dev Scenario since install is unpaired and listens on the device's loopback " +
            "only: click Pair app (restarts the app) or run a flow with launchApp once."
    } else {
        "In-app SDK port not discoverable — is the target app running and linking " +
            "`DevScenarioAppInstrumentation` (SDK 1.0.1 and older also need `start()` at launch)?"
    }

    private fun resolveEndpoint(): Endpoint? {
        // A cached endpoint is re-probed on every call, so a stale port is dropped before any
        // request uses it.
        cachedEndpoint?.let { cached ->
            if (isReachable(cached)) return cached
            cachedEndpoint = null
        }
        val discovered = if (usbAttached) resolveTunnelEndpoint() else discoverEndpoint()
        if (discovered != null) cachedEndpoint = discovered
        return discovered
    }

    /** USB path: the host comes from [hostProvider] and the SDK is expected on port 7756. */
    private fun resolveTunnelEndpoint(): Endpoint? {
        // Exceptions from `hostProvider` and blank hosts both mean "no tunnel endpoint" rather
        // than an error.
        val ip = runCatching { hostProvider() }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
        val endpoint = Endpoint(host = bracketHost(ip), port = 7756)
        return endpoint.takeIf { isReachable(it) }
            ?: run {
                AppLogger.w("InspectorSdk", "Tunnel $ip:7756 not reachable — app may not be running")
                null
            }
    }

    private fun discoverEndpoint(): Endpoint? {
        // Lookup for the bound package first.
        if (packageName.isNotBlank()) {
            when (val r = discovery.discoverForPackage(deviceSerial, packageName)) {
                is DiscoveryResult.Found -> return Endpoint("127.0.0.1", r.port())
                is DiscoveryResult.DefaultPort -> run {
                    val candidate = Endpoint("127.0.0.1", 7756)
                    if (isReachable(candidate)) return candidate
                }
                else -> Unit
            }
        }
        // Fall back to a lookup by device alone.
        return (discovery.discoverForDevice(deviceSerial) as? DiscoveryResult.Found)?.let { b ->
            AppLogger.d("InspectorSdk", "auto-discovered SDK port=${b.port()} for ${b.target()}")
            Endpoint("127.0.0.1", b.port())
        }
    }

    // This is a port probe only; it does not check that the listener is the SDK or that the token
    // is accepted.
    private fun isReachable(endpoint: Endpoint): Boolean =
        discovery.isPortOpen(endpoint.port, endpoint.unbracketedHost())

    /**
     * [URL] needs IPv6 literals bracketed. IPv4 hosts and already-bracketed IPv6 literals pass
     * through unchanged.
     */
    private fun bracketHost(host: String): String =
        if (host.contains(':') && !host.startsWith('[')) "[$host]" else host

    private fun httpGet(endpoint: Endpoint, path: String, connectTimeoutMs: Int, readTimeoutMs: Int) =
        request(endpoint, path, method = "GET", body = null, connectTimeoutMs, readTimeoutMs)

    private fun httpPost(
        endpoint: Endpoint,
        path: String,
        body: String,
        connectTimeoutMs: Int = 1500,
        readTimeoutMs: Int = 5_000,
    ) =
        request(endpoint, path, method = "POST", body, connectTimeoutMs, readTimeoutMs)

    private fun request(
        endpoint: Endpoint,
        path: String,
        method: String,
        body: String?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): Pair<Int, String> {
        val url = URL("http://${endpoint.host}:${endpoint.port}$path")
        val conn = (url.openConnection() as HttpURLConnection)
        conn.connectTimeout = connectTimeoutMs
        conn.readTimeout = readTimeoutMs
        conn.requestMethod = method
        conn.setRequestProperty("X-DevScenario-Token", token)
        // Compressed responses are requested only over USB.
        if (usbAttached) conn.setRequestProperty("Accept-Encoding", "gzip")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // The fixed length counts encoded bytes, not characters. Setting it before the write
            // makes the body stream without buffering and fixes Content-Length. It must match what
            // is written below, which encodes the same string the same way.
            val bytes = body.toByteArray()
            conn.setFixedLengthStreamingMode(bytes.size)
        }
        return try {
            if (body != null) {
                // The body is re-encoded with the same default charset, so its byte count equals
                // the length declared above.
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = conn.responseCode
            // `errorStream` can be null for error statuses with no body. The `?.let` plus
            // `orEmpty()` turns that into an empty string, so the status is still returned.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream
                ?.let {
                    // `getHeaderField` returns null when the header is absent. Kotlin's nullable
                    // `equals` then yields false, and the stream is read uncompressed.
                    val input: InputStream = if (conn.getHeaderField("Content-Encoding")
                            .equals("gzip", ignoreCase = true)
                    ) GZIPInputStream(it) else it
                    input.bufferedReader().use { reader -> reader.readText() }
                }
                .orEmpty()
            status to text
        } finally {
            // A failure while disconnecting is ignored so it cannot replace the result or the
            // exception from the try block.
            runCatching { conn.disconnect() }
        }
    }

    private fun List<String>.toJsonArray(): String =
        joinToString(prefix = "[", postfix = "]") { it.quoteJson() }

    // The input is wrapped in quotes after escaping backslashes first and then quotes. Doing it in
    // this order keeps the added escapes from being doubled, so `a"b` becomes `"a\"b"`.
    private fun String.quoteJson(): String =
        "\"" + this.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /** Result of [checkStatus]. */
    sealed interface Reachability {
        /** [statusJson] is the raw body returned by `GET /status`. */
        data class Reachable(val endpoint: Endpoint, val statusJson: String) : Reachability
        object Unauthorized : Reachability
        data class Unreachable(val reason: String, val httpStatus: Int? = null) : Reachability
        object NoEndpoint : Reachability // no endpoint could be discovered
    }

    data class Endpoint(val host: String, val port: Int) {
        /** [host] without IPv6 URL brackets. */
        fun unbracketedHost(): String = host.removeSurrounding("[", "]")
    }

    companion object
}
