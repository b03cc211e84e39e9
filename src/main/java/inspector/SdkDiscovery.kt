package inspector

import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlin.time.Duration.Companion.seconds

/** Finds the port of an app's in-app SDK on the host. */
interface SdkDiscovery {
    fun discoverForPackage(serial: String, packageName: String): DiscoveryResult
    fun discoverForDevice(serial: String): DiscoveryResult
    fun isPortOpen(port: Int, host: String): Boolean
}

/** What a discovery found. */
sealed interface DiscoveryResult {
    /** The SDK of [target] listens on the host's [port]. */
    class Found(private val port: Int, private val target: String) : DiscoveryResult {
        fun port(): Int = port
        fun target(): String = target
        override fun toString() = "Found($target:$port)"
    }

    /** The app is there but tells no port: its SDK listens on the default one. */
    object DefaultPort : DiscoveryResult

    object NotFound : DiscoveryResult
}

/**
 * Discovery on this host. An Android device (one `adb devices` lists) gets a host port forwarded to the SDK's
 * port on the device (`adb forward tcp:0 tcp:7756`). On an iOS simulator the SDK listens on the host's loopback:
 * on the port it writes as `sdk_port` in the app's data container, else on 7756. A device-wide lookup takes the
 * first running app whose SDK accepts [token].
 */
class DefaultSdkDiscovery(private val token: String) : SdkDiscovery {

    override fun discoverForPackage(serial: String, packageName: String): DiscoveryResult {
        if (isAndroid(serial)) return forwardAndroid(serial, packageName)
        // A failed simctl call or empty output means the app has no data container on this
        // simulator.
        val container = ProcessRunner.run(listOf("xcrun", "simctl", "get_app_container", serial, packageName, "data"))
            .getOrNull()?.stdout?.trim()?.takeIf { it.isNotEmpty() } ?: return DiscoveryResult.NotFound
        // A missing file or content that is not an integer falls back to the default port rather
        // than NotFound.
        val port = File(container, "sdk_port").takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull()
        return if (port != null) DiscoveryResult.Found(port, packageName) else DiscoveryResult.DefaultPort
    }

    override fun discoverForDevice(serial: String): DiscoveryResult {
        // On Android the serial doubles as the target name.
        if (isAndroid(serial)) return forwardAndroid(serial, serial)
        for (app in IosDeviceInspector.listRunningApps(serial)) {
            val found = when (val r = discoverForPackage(serial, app)) {
                is DiscoveryResult.Found -> r
                // The default port is turned into a concrete Found so its token check can probe
                // it.
                DiscoveryResult.DefaultPort -> DiscoveryResult.Found(DEFAULT_PORT, app)
                else -> null
            } ?: continue
            // The first running app, in listing order, whose SDK answers 2xx to the token wins.
            if (acceptsToken(found.port())) return found
        }
        return DiscoveryResult.NotFound
    }

    override fun isPortOpen(port: Int, host: String): Boolean = runCatching {
        // 300 ms connect timeout; any failure, including an unresolvable host, counts as closed.
        Socket().use { it.connect(InetSocketAddress(host, port), 300) }
    }.isSuccess

    /**
     * Only a line "serial<TAB>device" counts, so offline or unauthorized devices are not treated
     * as Android. If adb fails, the device is not Android.
     */
    private fun isAndroid(serial: String): Boolean =
        ProcessRunner.run(listOf("adb", "devices"), 10.seconds).getOrNull()?.stdout.orEmpty()
            .lineSequence().any { it.split('\t').let { cols -> cols.size == 2 && cols[0] == serial && cols[1].trim() == "device" } }

    /**
     * tcp:0 lets adb pick a free host port and print it; output that is not a number gives
     * NotFound.
     */
    private fun forwardAndroid(serial: String, target: String): DiscoveryResult =
        ProcessRunner.run(listOf("adb", "-s", serial, "forward", "tcp:0", "tcp:$DEFAULT_PORT"), 10.seconds)
            .getOrNull()?.stdout?.trim()?.toIntOrNull()?.let { DiscoveryResult.Found(it, target) }
            ?: DiscoveryResult.NotFound

    private fun acceptsToken(port: Int): Boolean = runCatching {
        val conn = URL("http://127.0.0.1:$port/status").openConnection() as HttpURLConnection
        conn.connectTimeout = 500
        conn.readTimeout = 1500
        conn.setRequestProperty("X-DevScenario-Token", token)
        // The connection is closed on both paths; any exception, including a refused connect,
        // counts as not accepted.
        try { conn.responseCode in 200..299 } finally { conn.disconnect() }
    }.getOrDefault(false)

    private companion object {
        const val DEFAULT_PORT = 7756
    }
}
