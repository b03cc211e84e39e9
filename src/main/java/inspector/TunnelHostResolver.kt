package inspector

import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The address of a physical device's CoreDevice tunnel (`devicectl device info details`), where its apps are reached. */
class TunnelHostResolver {
    fun resolve(udid: String): String {
        // devicectl writes its JSON to a file, not to stdout. The file is removed in `finally`,
        // even when the command or parsing fails.
        val out = File.createTempFile("devicectl-", ".json")
        try {
            // `getOrThrow` rethrows a failed run before the file is read.
            ProcessRunner.run(listOf("xcrun", "devicectl", "device", "info", "details", "--device", udid, "--json-output", out.path))
                .getOrThrow()
            val properties = Json.parseToJsonElement(out.readText()).jsonObject["result"]?.jsonObject
                ?.get("connectionProperties")?.jsonObject
            // Any missing level (result, connectionProperties or tunnelIPAddress) ends in the same
            // error.
            return properties?.get("tunnelIPAddress")?.jsonPrimitive?.content
                ?: error("Device $udid has no CoreDevice tunnel")
        } finally {
            out.delete()
        }
    }
}

/**
 * The build of an app installed on a device, looked up through the device's tools ([DeviceCommands]: `appinfo`,
 * over the CoreDevice tunnel on a physical device). An in-app SDK's remembered answer holds for that build only.
 */
object AppBuildResolver {
    fun resolve(commands: DeviceCommands, udid: String, bundleId: String): String? {
        // An empty bundle id gives null without running the device command.
        if (bundleId.isEmpty()) return null
        val info = commands.execute(arrayOf("appinfo", udid, bundleId))
        // Takes either a plist-style `CFBundleVersion = value` or a JSON `"bundleVersion":
        // "value"`. `drop(1)` skips the whole match, and the group that matched is the one that is
        // not empty. No match gives null.
        return Regex("""CFBundleVersion\s*=\s*"?([^";\n]+)|"bundleVersion"\s*:\s*"([^"]+)"""").find(info)
            ?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }?.trim()
    }
}
