/*
 * Asks the simulator tool through xcrun simctl for a booted simulator, for a device's name and
 * pixel size, and for the bundle ids of running apps. Both device queries parse the same JSON:
 * they take its devices object, flatten the per-runtime arrays, and search them by udid or by
 * Booted state. For running apps, launchctl lines are filtered, cut down to the bundle id and
 * cleared of two excluded ids. Every public method catches exceptions and returns null, the given
 * fallback or an empty list.
 */
package inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import kotlin.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object IosDeviceInspector {

    /**
     * Output that is not JSON makes the parse throw, and the catch turns that into null.
     */
    fun findBootedSimulatorId(): String? = try {
        val result = ProcessRunner.runBlocking(
            listOf("xcrun", "simctl", "list", "-j", "devices"),
        )
        parseDevices(result.stdout).findBootedUdid()
    } catch (_: Exception) {
        null
    }

    suspend fun fetchDeviceInfo(
        udid: String?,
        fallback: IosScreen,
        withScale: Boolean,
    ): IosScreen {
        return try {
            val stdout = ProcessRunner.run(
                listOf("xcrun", "simctl", "list", "-j", "devices"),
            ).getOrNull()?.stdout ?: ""
            val devices = parseDevices(stdout) ?: return fallback
            // An explicit udid wins, and only a null udid falls back to the first Booted device.
            val targetUdid = udid ?: devices.findBootedUdid() ?: return fallback
            val searching = devices.values.flatMap { it.jsonArray }
                .firstOrNull { it.jsonObject["udid"]?.jsonPrimitive?.content == targetUdid }
            val obj = searching?.jsonObject ?: return fallback
            val withName = fallback.copy(deviceName = obj["name"]?.jsonPrimitive?.content)
            val screen = obj["screen"]?.jsonObject
            if (withScale && screen != null) {
                val dw = screen["width"]?.jsonPrimitive?.floatOrNull ?: 390f
                val dh = screen["height"]?.jsonPrimitive?.floatOrNull ?: 844f
                val s = screen["scale"]?.jsonPrimitive?.floatOrNull ?: 3f
                // Each missing field takes its own default, so defaults 390 x 844 at scale 3 give
                // 1170 x 2532.
                withName.copy(width = (dw * s).toInt(), height = (dh * s).toInt())
            } else {
                // Without scaling, or with no screen object, only deviceName changes, and it can
                // be null.
                withName
            }
        } catch (e: Exception) {
            AppLogger.w("Inspector", "Failed to get iOS device info: ${e.message}")
            fallback
        }
    }

    /**
     * Parse launchctl list output for running UIKitApplication entries.
     */
    fun listRunningApps(simulatorUdid: String?): List<String> {
        if (simulatorUdid == null) return emptyList()
        return try {
            val result = ProcessRunner.runBlocking(
                listOf("xcrun", "simctl", "spawn", simulatorUdid, "launchctl", "list"),
                timeout = Duration.parse("5s"),
            )
            // A nonzero exit returns an empty list without logging, unlike the catch branch.
            if (!result.isSuccess) return emptyList()
            val packages = parseAppLines(result.stdout)
            AppLogger.d("Inspector", "detectRunningIosApps: found ${packages.size} UIKitApplication entries: $packages")
            packages
        } catch (e: Exception) {
            AppLogger.d("Inspector", "Failed to detect running iOS apps: ${e.message}")
            emptyList()
        }
    }

    private fun parseAppLines(stdout: String): List<String> = stdout.lineSequence()
        .filter(::isUikitAppLine)
        .mapNotNull(::parseAppName)
        .filter(::isNotSystemApp)
        .toList()

    private fun parseDevices(stdout: String): JsonObject? {
        val root = Json.parseToJsonElement(stdout).jsonObject
        return root["devices"]?.jsonObject
    }

    private fun JsonObject?.findBootedUdid(): String? {
        if (this == null) return null
        // Entries are scanned in JSON order and the first Booted one wins, so with several booted
        // simulators only one udid is returned.
        val booted = values.flatMap { it.jsonArray }
            .firstOrNull { it.jsonObject["state"]?.jsonPrimitive?.content == "Booted" }
            ?: return null
        return booted.jsonObject["udid"]?.jsonPrimitive?.content
    }

    private fun isUikitAppLine(line: String) = "UIKitApplication:" in line

    private fun parseAppName(line: String): String? {
        // The id is the last column, so "123 0 UIKitApplication:com.example.app[ab12]" yields
        // "com.example.app".
        val parts = line.trim().split(Regex("\\s+"))
        val fullName = parts.lastOrNull() ?: return null
        return fullName
            .removePrefix("UIKitApplication:")
            .substringBefore("[")
            .takeIf(String::isNotBlank)
    }

    private fun isNotSystemApp(pkg: String) =
        pkg != "com.devscenario.ioswda.xctrunner" && pkg != "com.apple.springboard"
}
