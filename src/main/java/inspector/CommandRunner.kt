package inspector

import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

/** Runs device commands given in simctl's words (`launch`, `terminate`, `appinfo`, `spawn`, then the udid …). */
interface DeviceCommands {
    /** Runs [args] with [env] added to the environment; returns standard output, throws on failure. */
    fun execute(args: Array<String>, env: Map<String, String> = emptyMap(), timeout: Duration = Timeouts.getDefaultTimeout()): String
}

/** No device-specific runner was given: commands run through the host's own tools ([CommandRunner]). */
object NoDeviceCommands : DeviceCommands by CommandRunner()

/**
 * Runs a device command through Apple's tools: `xcrun simctl` for a simulator, `xcrun devicectl` for a physical
 * device. devicectl ends a process by its id, so on a device `terminate` runs nothing and every `launch` ends the
 * running process first (`--terminate-existing`); the launch environment's `DEVICECTL_CHILD_` and `SIMCTL_CHILD_`
 * variables reach the app.
 */
class CommandRunner : DeviceCommands {

    /**
     * A vararg form of [execute].
     */
    fun run(env: Map<String, String>, timeout: Duration, vararg args: String): String = execute(arrayOf(*args), env, timeout)

    override fun execute(args: Array<String>, env: Map<String, String>, timeout: Duration): String {
        // The udid is the first non-option word after the verb: in `launch --console U app`, it is
        // U.
        val udid = args.drop(1).firstOrNull { !it.startsWith("-") } ?: error("No device in ${args.joinToString(" ")}")
        // The words after the udid, with options removed; only devicectl calls use them.
        val rest = args.drop(1).filter { !it.startsWith("-") }.drop(1)
        // Simulators get the original args, options included.
        if (isSimulator(udid)) return exec(listOf("xcrun", "simctl") + args, env, timeout)
        val device = listOf("xcrun", "devicectl", "device")
        return when (args[0]) {
            "launch" -> exec(device + listOf("process", "launch", "--device", udid, "--terminate-existing") + rest, env, timeout)
            "terminate" -> ""
            "appinfo" -> {
                // devicectl writes its JSON to a file rather than standard output. A temp file
                // carries it and is deleted even when the command fails.
                val out = File.createTempFile("devicectl-", ".json")
                try {
                    // rest.first() throws when no bundle id follows the udid.
                    exec(device + listOf("info", "apps", "--device", udid, "--bundle-id", rest.first(), "--json-output", out.path), env, timeout)
                    out.readText()
                } finally {
                    out.delete()
                }
            }
            else -> throw UnsupportedOperationException("'${args[0]}' runs on simulators only")
        }
    }

    private fun exec(cmd: List<String>, env: Map<String, String>, timeout: Duration): String {
        // Stderr is merged into stdout, so one reader drains both and a failure message includes
        // it.
        val builder = ProcessRunner.prepare(ProcessBuilder(cmd)).redirectErrorStream(true)
        // [env] is laid over the inherited environment; for a key in both, [env]'s value wins.
        builder.environment().putAll(env)
        val process = builder.start()
        var output = ""
        val reader = thread { output = process.inputStream.bufferedReader().readText() }
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            // The message names the words after xcrun, for example `devicectl device process`.
            error("${cmd.drop(1).take(3).joinToString(" ")} timed out after $timeout")
        }
        reader.join()
        check(process.exitValue() == 0) { "${cmd.drop(1).take(3).joinToString(" ")} exited ${process.exitValue()}: ${output.take(300)}" }
        return output
    }

    private companion object {
        /**
         * Cached per udid for the life of the process; a failed listing answers false, and that
         * answer stays cached.
         */
        val simulators = ConcurrentHashMap<String, Boolean>()

        fun isSimulator(udid: String): Boolean = simulators.getOrPut(udid) {
            // A plain text search for the quoted udid in simctl's JSON output, not a parse.
            ProcessRunner.run(listOf("xcrun", "simctl", "list", "-j", "devices")).getOrNull()?.stdout.orEmpty()
                .contains("\"$udid\"")
        }
    }
}
