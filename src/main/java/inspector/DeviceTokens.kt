package inspector

import ge.devtool.app.storage.AppPaths
import java.io.File
import java.util.UUID

/**
 * The token this desktop uses with each device's in-app SDK: made once per device and kept in the data folder.
 * The app gets it when the desktop launches it ([LaunchEnvironment]) and answers only requests that carry it.
 */
object DeviceTokens {
    /**
     * Synchronized so two first calls for one device can't write two different tokens.
     */
    @Synchronized
    fun tokenFor(deviceSerial: String): String {
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // serials that differ only there share one file and one token.
        val file = File(File(AppPaths.dataDir, "tokens").apply { mkdirs() }, deviceSerial.replace(Regex("[^A-Za-z0-9._-]"), "_"))
        // A missing or blank file counts as no token, and a new one replaces it.
        file.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return UUID.randomUUID().toString().also { file.writeText(it) }
    }
}
