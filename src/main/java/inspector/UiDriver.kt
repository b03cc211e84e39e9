package inspector

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The in-app SDK driver of one app on an Android device, or of whichever app answers when none is named
 * ([forDevice]). It reaches the SDK the way [InspectorClient] does (a host port forwarded with `adb forward`, the
 * device's token, the device's request channel), connects by reading `GET /status`, and tells on its flows the
 * connection stage, the SDK's tag and version, a linked SDK older than this build expects, and the round trips.
 * The inspector's drivers are kept per device and app until released. A driver keeps no files of its own, so the
 * folder its factories take goes unused; the token lives in [DeviceTokens].
 */
class UiDriver private constructor(private val serial: String, private val appId: String?) {
    /**
     * One client per driver; with no app named it gets an empty app id.
     */
    private val client = InspectorClient(serial, appId.orEmpty())
    private val mutableConnectionState = MutableStateFlow(ConnectionState.INITIAL)
    private val mutableConnectedSdk = MutableStateFlow<String?>(null)
    private val mutableDriverVersion = MutableStateFlow<String?>(null)
    private val mutableOutdatedSdk = MutableStateFlow<OutdatedSdk?>(null)
    private val mutableStats = MutableStateFlow<LatencyStats?>(null)
    /**
     * Guarded by the `record` lock; `startup` is volatile because `readStatus` sets it outside
     * that lock.
     */
    private val roundTrips = ArrayDeque<Long>()
    @Volatile private var startup: Map<String, Double> = emptyMap()

    /** Connection stage. */
    val connectionState: StateFlow<ConnectionState> = mutableConnectionState.asStateFlow()
    /** Tag of the SDK that answered ([SDK_TAG] for the in-app SDK); null before it answered. */
    val connectedSdk: StateFlow<String?> = mutableConnectedSdk.asStateFlow()
    /** Version of the SDK that answered. */
    val driverVersion: StateFlow<String?> = mutableDriverVersion.asStateFlow()
    /** The linked SDK when it is older than [EXPECTED_SDK_VERSION]. */
    val outdatedSdk: StateFlow<OutdatedSdk?> = mutableOutdatedSdk.asStateFlow()
    /** Round trips of the recent dumps and the connect time. */
    val latencyStats: StateFlow<LatencyStats?> = mutableStats.asStateFlow()

    fun dumper(): LayoutDumper = LayoutDumper(this)

    /** Drops the connection: the next dump discovers the SDK's port and reads its status again. */
    fun resetConnection() {
        // Both steps are needed: clearing the state alone would reconnect to the old endpoint.
        client.invalidateEndpoint()
        mutableConnectionState.value = ConnectionState.INITIAL
    }

    /** A connection to the app's recorder routes. */
    fun openRecording(): Recording = InAppSdkClient(client)

    fun release() {
        release(serial, appId)
    }

    /** `POST /viewHierarchy` for the app (none named: the SDK's own choice), connecting first. */
    internal fun fetchHierarchy(): String {
        // Returns at once while CONNECTED; any failure below sets FAILED, so the next dump
        // reconnects.
        connect()
        val started = System.nanoTime()
        // Order matters: SocketTimeoutException is an IOException and must be caught first to get
        // its own message.
        val raw = try {
            client.fetchViewHierarchy(listOfNotNull(appId))
        } catch (e: SocketTimeoutException) {
            throw failure("did not respond (${e.message})")
        } catch (e: IOException) {
            throw failure("TCP/WS connect failed: ${e.message}")
        } catch (e: RuntimeException) {
            mutableConnectionState.value = ConnectionState.FAILED
            throw e
        }
        // Only successful dumps are timed; failures add no round trip.
        record((System.nanoTime() - started) / 1_000_000)
        return raw
    }

    private fun connect() {
        // Without this check every dump would pay for another `/status` round trip.
        if (mutableConnectionState.value == ConnectionState.CONNECTED) return
        mutableConnectionState.value = ConnectionState.CONNECTING
        val started = System.nanoTime()
        when (val reach = client.checkStatus()) {
            is InspectorClient.Reachability.Reachable -> readStatus(reach.statusJson, (System.nanoTime() - started) / 1e6)
            InspectorClient.Reachability.Unauthorized -> throw failure("refused this desktop's token")
            is InspectorClient.Reachability.Unreachable -> throw failure(
                if (reach.httpStatus == null) "TCP/WS connect failed: ${reach.reason}" else "answered HTTP ${reach.httpStatus}",
            )
            InspectorClient.Reachability.NoEndpoint -> throw failure("TCP/WS connect failed: no SDK port found on $serial")
        }
        mutableConnectionState.value = ConnectionState.CONNECTED
    }

    private fun readStatus(json: String, connectMs: Double) {
        // An unreadable body still connects, with no tag, version or outdated warning.
        val status = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull()
        val sdk = status?.get("sdk")?.jsonPrimitive?.contentOrNull
        val version = status?.get("version")?.jsonPrimitive?.contentOrNull
        // Only the in-app SDK's own name maps to SDK_TAG; any other name shows as given, and a
        // missing one as null.
        mutableConnectedSdk.value = if (sdk == SDK_NAME) SDK_TAG else sdk
        mutableDriverVersion.value = version
        mutableOutdatedSdk.value = version?.takeIf { isOlder(it, EXPECTED_SDK_VERSION) }?.let { OutdatedSdk(it, EXPECTED_SDK_VERSION) }
        startup = mapOf("connect" to connectMs)
        // Publishes the connect time at once, before any dump has a round trip.
        record(null)
    }

    @Synchronized
    private fun record(roundTripMs: Long?) {
        if (roundTripMs != null) {
            roundTrips.addLast(roundTripMs)
            // Keeps the last 20 round trips; the oldest goes first.
            if (roundTrips.size > 20) roundTrips.removeFirst()
        }
        // Publishes a copy, so later changes to the deque do not show in the stats.
        mutableStats.value = LatencyStats(roundTrips.toList(), startup)
    }

    /**
     * Marks the state FAILED before returning, so callers only need to throw the result.
     */
    private fun failure(reason: String): IOException {
        mutableConnectionState.value = ConnectionState.FAILED
        return IOException("In-app SDK of ${appId ?: "the focused app"}: $reason")
    }

    companion object {
        /** The tag the inspector gives the in-app SDK (see the driver kinds). */
        const val SDK_TAG = "in-app-sdk"
        /** The name the in-app SDK gives itself in `/status`. */
        private const val SDK_NAME = "DevScenarioAppInstrumentation"
        /** The SDK version this build expects the app to link. */
        const val EXPECTED_SDK_VERSION = "1.2.0"

        /**
         * Keyed by serial and app; a device-wide driver uses an empty app part, "serial/".
         */
        private val drivers = ConcurrentHashMap<String, UiDriver>()

        private fun key(serial: String, appId: String?) = "$serial/${appId.orEmpty()}"

        /** The inspector's driver of [appId] on [serial]. */
        fun forApp(serial: String, appId: String, dir: File): UiDriver =
            drivers.getOrPut(key(serial, appId)) { UiDriver(serial, appId) }

        /** The inspector's driver of whichever app on [serial] has the SDK. */
        fun forDevice(serial: String, dir: File): UiDriver =
            drivers.getOrPut(key(serial, null)) { UiDriver(serial, null) }

        /** A new driver of [pkg] on [serial], kept by the caller. */
        fun create(serial: String, pkg: String, dir: File): UiDriver = UiDriver(serial, pkg)

        /** Drops the inspector's driver of [appId] on [serial], so the next one connects afresh. */
        fun release(serial: String, appId: String?) {
            // Resetting also covers a caller still holding the removed driver; its next dump
            // reconnects.
            drivers.remove(key(serial, appId))?.resetConnection()
        }

        /**
         * Compares part by part as integers; missing parts and non-numeric parts count as 0.
         * "1.1.0" is older than "1.2.0"; "1.2" is not older than "1.2.0".
         */
        private fun isOlder(version: String, than: String): Boolean {
            val a = version.split('.').map { it.toIntOrNull() ?: 0 }
            val b = than.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val cmp = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
                if (cmp != 0) return cmp < 0
            }
            return false
        }
    }
}

/** Dumps a [UiDriver]'s app layout through the in-app SDK's `POST /viewHierarchy`. */
class LayoutDumper internal constructor(private val driver: UiDriver) {
    /**
     * The layout's nodes (read as the SDK's element tree, in the device's pixels); incomplete when the SDK marks the
     * answer `"incomplete": true`, the app being still laying out.
     */
    fun dump(): AppLayoutFlow {
        // Connects first if needed, and may throw IOException with the failure already recorded.
        val raw = driver.fetchHierarchy()
        val root = HierarchyDecoder.decode(raw)
        // Screen size comes from the first frame found depth-first, root first; with none the size
        // is 0 × 0.
        val frame = firstFrame(root)
        fun size(key: String) = frame?.get(key)?.jsonPrimitive?.doubleOrNull?.toInt() ?: 0
        // Only a JSON `true` marks the dump incomplete; a missing or non-boolean value counts as
        // complete.
        val incomplete = Json.parseToJsonElement(raw).jsonObject["incomplete"]?.jsonPrimitive?.booleanOrNull == true
        return AppLayoutFlow(ElementTreeParser.parse(root, size("Width"), size("Height")), incomplete)
    }

    private fun firstFrame(element: JsonObject): JsonObject? =
        element["frame"] as? JsonObject
            ?: (element["children"] as? JsonArray)?.firstNotNullOfOrNull { firstFrame(it.jsonObject) }
}
