package inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import java.io.File

/**
 * A way to run the XCUITest runner on a device, as [RunnerManager] starts and stops it.
 * [start] returns once the runner answers; [failure] tells why a started runner ended, or null while it runs.
 */
interface WdaRunner {
    fun start(udid: String)
    fun stop()
    fun failure(): String?
}

/**
 * Runs the XCUITest runner through `xcodebuild test` on the runner's project in [resourceDir]; the runner
 * listens on [RUNNER_PORT] (`TEST_RUNNER_USE_PORT`). A runner that already answers is used as it is.
 */
abstract class XcodebuildRunner(private val resourceDir: File) : WdaRunner {
    @Volatile private var process: Process? = null
    private var log: File? = null

    /** Base URL of the runner on [udid]'s device. */
    protected abstract fun baseUrlFor(udid: String): String

    /** `xcodebuild` options this kind of device needs. */
    protected open fun extraArgs(): List<String> = emptyList()

    override fun start(udid: String) {
        val base = baseUrlFor(udid)
        // A runner already answering is used as is, and no process of ours is started or tracked.
        if (answers(base)) return
        // A process still alive, perhaps still starting, is waited on rather than started twice.
        if (process?.isAlive != true) {
            // Each start truncates the log of the last run for this device.
            val logFile = File(resourceDir.apply { mkdirs() }, "runner-$udid.log").also { log = it }
            val cmd = listOf(
                "xcrun", "xcodebuild", "test", "-project", File(resourceDir, "$PROJECT.xcodeproj").path,
                "-scheme", PROJECT, "-destination", "id=$udid",
            ) + extraArgs()
            AppLogger.i("WdaRunner", "Starting the XCUITest runner: ${cmd.joinToString(" ")}")
            // Errors and output go to the log file, so the pipes cannot fill and stall the
            // process. The log's tail is what `failure` reports.
            val builder = ProcessRunner.prepare(ProcessBuilder(cmd)).redirectErrorStream(true).redirectOutput(logFile)
            builder.environment()["TEST_RUNNER_USE_PORT"] = RUNNER_PORT.toString()
            process = builder.start()
        }
        val deadline = System.currentTimeMillis() + START_TIMEOUT_MS
        // Polls every 500 ms, for up to 180 s. A process that exits stops the wait at once with
        // its exit code and log tail.
        while (System.currentTimeMillis() < deadline) {
            failure()?.let { throw IllegalStateException(it) }
            if (answers(base)) return
            Thread.sleep(500)
        }
        // A runner that never answered is stopped, so the next start launches a fresh one.
        stop()
        throw IllegalStateException("The XCUITest runner did not answer at $base within ${START_TIMEOUT_MS / 1000}s (log: $log)")
    }

    override fun stop() {
        // Clears the field first: `failure` then reports null instead of the exit of a process we
        // ended.
        val current = process ?: return
        process = null
        // Descendants are listed while the parent still lives. Destroying it first could leave its
        // children running and no longer found through it.
        current.descendants().forEach { it.destroy() }
        current.destroy()
    }

    override fun failure(): String? {
        val current = process ?: return null
        if (current.isAlive) return null
        // The last five log lines give the reason; with an empty or missing log, only the exit
        // code is shown.
        val tail = log?.takeIf { it.isFile }?.readLines()?.takeLast(5)?.joinToString("\n").orEmpty()
        return "The XCUITest runner exited with code ${current.exitValue()}" + if (tail.isBlank()) "" else ":\n$tail"
    }

    private fun answers(base: String): Boolean =
        runCatching { WdaClient.get("$base/status", 1000, 1000).first in 200..299 }.getOrDefault(false)

    companion object {
        const val RUNNER_PORT = 22087
        const val PROJECT = "IosWda"
        private const val START_TIMEOUT_MS = 180_000L
    }
}

/** The runner on a simulator, which shares the host's loopback. */
class WdaSimulatorRunner(resourceDir: File) : XcodebuildRunner(resourceDir) {
    /**
     * The udid is not needed: every simulator's runner is reached on the host's loopback at the
     * same port.
     */
    override fun baseUrlFor(udid: String) = "http://localhost:$RUNNER_PORT"
}

/** The runner on a physical device, reached through the device's CoreDevice tunnel. */
class WdaPhysicalRunner(resourceDir: File) : XcodebuildRunner(resourceDir) {
    @Volatile private var url = "http://localhost:$RUNNER_PORT"

    /** Base URL of the runner on the device last started. */
    fun baseUrl(): String = url

    override fun baseUrlFor(udid: String): String {
        val host = TunnelHostResolver().resolve(udid)
        // An IPv6 host holds ':' and is bracketed, so the port separator is unambiguous in the
        // URL.
        url = "http://${if (':' in host) "[$host]" else host}:$RUNNER_PORT"
        return url
    }

    override fun extraArgs() = listOf("-allowProvisioningUpdates")
}
