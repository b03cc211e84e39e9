package inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.util.ProcessRunner
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Captures an iOS screenshot from one of three sources:
 *
 * 1. The SDK `/screenshot` endpoint, when an SDK capture is available and a
 *    physical device is selected.
 * 2. The on-device Driver via [RunnerManager], for physical devices.
 * 3. `xcrun simctl io <udid> screenshot`, for simulators.
 */
class IosScreenshotCapture(
    /** UDID of the selected simulator, if any */
    private val udid: String?,
    /** True when a physical iOS device is selected */
    private val physical: Boolean,
    private val status: InspectorState,
    /** Invoked when the simulator target looks like a physical device. */
    private val onFallback: () -> Unit,
) {

    /** Capture a fresh screenshot from the resolved source and hand it to [status]. */
    suspend fun captureScreenshot(client: InspectorClient?) {
        when {
            // The SDK source is used only when a physical device is selected; for simulators a
            // non-null client is ignored.
            client != null && physical -> captureFromSdk(client)
            physical -> captureFromDriver()
            else -> captureFromSimulator()
        }
    }

    private suspend fun captureFromDriver() = withContext(Dispatchers.IO) {
        val result = RunnerManager.takeScreenshot()
        if (result == null) {
            // No screenshot: report a startup error, a restart, an ongoing
            // build/launch, or an endpoint that isn't answering yet.
            val err = RunnerManager.errorState.value
            // The startup error takes priority over the busy and launching states, so a failed
            // start is never hidden behind a restart banner.
            when {
                err != null -> status.showStatus("📱 Driver on device failed to start: $err")
                RunnerManager.isBusy -> status.showWarning("⏳ Driver stopped responding — auto-restarting runner…")
                RunnerManager.isLaunching() -> status.showWarning("⏳ Building & launching Driver on device…")
                else -> status.showStatus(
                    "⚠️ Driver screenshot endpoint not responding yet"
                )
            }
            // A missing screenshot only updates the banner and leaves the previous image in place;
            // it does not throw.
            return@withContext
        }
        // ImageIO.read returns null rather than throwing on undecodable bytes, hence the explicit
        // check with the byte count.
        val img = ImageIO.read(ByteArrayInputStream(result.bytes))
            ?: throw InspectorException("Failed to decode Driver screenshot PNG (${result.bytes.size} bytes)")
        status.updateScreenshot(img)
    }

    private suspend fun captureFromSdk(client: InspectorClient) = withContext(Dispatchers.IO) {
        val pngBytes = client.captureScreenshot()
        val img = ImageIO.read(ByteArrayInputStream(pngBytes))
            ?: throw InspectorException("Failed to decode SDK /screenshot PNG (${pngBytes.size} bytes)")
        status.updateScreenshot(img)
    }

    private suspend fun captureFromSimulator() = withContext(Dispatchers.IO) {
        val resolvedUdid = udid ?: IosDeviceInspector.findBootedSimulatorId() ?: throw InspectorException("No simulator UDID")
        val xcrunPath = ProcessRunner.resolveCommand("xcrun")
        val tempFile = File(AppPaths.dataDir, "inspector-screenshots")
            .apply { mkdirs() }
            .let { File.createTempFile("ios_screenshot_", ".png", it) }
        try {
            val cmd = listOf(xcrunPath, "simctl", "io", resolvedUdid, "screenshot", "--type", "png", tempFile.absolutePath)
            AppLogger.d("Inspector", "captureScreenshotIos: ${cmd.joinToString(" ")}")
            val process = ProcessRunner.prepare(ProcessBuilder(cmd))
                .redirectErrorStream(false)
                .start()
            // Stderr is read to the end before waitFor so the message is available for the checks
            // below and for the thrown error.
            val stderrText = process.errorStream.bufferedReader(Charsets.UTF_8).readText()
            val exitCode = process.waitFor()

            // A non-zero exit, a missing file or an empty file all count as failure, since simctl
            // can exit 0 without writing an image.
            if (exitCode != 0 || !tempFile.exists() || tempFile.length() == 0L) {
                // Exit 148 or an "Invalid device" message means the UDID was not accepted as a
                // simulator; the user is pointed to the device route and no exception is thrown.
                if (exitCode == 148 || stderrText.contains("Invalid device", ignoreCase = true)) {
                    status.showStatus(
                        "📱 This UDID looks like a physical iPhone, not a simulator. " +
                            "Reopen the inspector with the device selected so it routes through " +
                            "the on-device Driver."
                    )
                    onFallback()
                    return@withContext
                }
                throw InspectorException("simctl screenshot failed (exit=$exitCode): $stderrText")
            }

            val img = ImageIO.read(tempFile)
                ?: throw InspectorException("Failed to decode PNG from simctl output")
            status.updateScreenshot(img)
        } finally {
            // Runs on every path, including the fallback return and thrown errors, so temp
            // screenshots don't pile up in the data directory.
            tempFile.delete()
        }
    }
}
