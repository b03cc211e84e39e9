package ge.devtool.app.util

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Runs outside tools (`adb`, `xcrun`, …), found on PATH. */
object ProcessRunner {

    data class Output(val exitCode: Int, val stdout: String, val stderr: String) {
        val isSuccess: Boolean get() = exitCode == 0
    }

    /** The full path of [name] on PATH, or [name] itself when it is not found there. */
    fun resolveCommand(name: String): String =
        System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .map { File(it, name) }
            .firstOrNull { it.isFile && it.canExecute() }?.path ?: name

    /** Readies a process builder: the first word is resolved on PATH. */
    fun prepare(builder: ProcessBuilder): ProcessBuilder {
        val cmd = builder.command()
        // Only a bare name is looked up; a command holding a separator runs as given. An empty
        // command is left for start() to reject.
        if (cmd.isNotEmpty() && !cmd[0].contains(File.separatorChar)) cmd[0] = resolveCommand(cmd[0])
        return builder
    }

    /** Runs [cmd] to its end or [timeout]; a process past its time is killed and answers exit 137. */
    fun runBlocking(cmd: List<String>, timeout: Duration = 30.seconds): Output {
        val process = prepare(ProcessBuilder(cmd)).start()
        var stderr = ""
        // Both streams are drained on their own threads, so a full pipe cannot stall the process
        // before waitFor returns.
        val errReader = thread { stderr = process.errorStream.bufferedReader().readText() }
        var stdout = ""
        val outReader = thread { stdout = process.inputStream.bufferedReader().readText() }
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            // 137 is what a shell reports for a process ended by SIGKILL (128 + 9); any output
            // read so far is dropped.
            return Output(137, "", "timed out after $timeout")
        }
        // The readers are joined after the exit, so stdout and stderr hold the full text before
        // they are used.
        outReader.join()
        errReader.join()
        return Output(process.exitValue(), stdout, stderr)
    }

    /** [runBlocking] as a [Result]: a failure to start or a non-zero exit is a failure. */
    fun run(cmd: List<String>, timeout: Duration = 30.seconds): Result<Output> = runCatching {
        runBlocking(cmd, timeout).also {
            // Stderr is cut to 200 characters to keep the failure message short.
            check(it.isSuccess) { "${cmd.first()} exited ${it.exitCode}: ${it.stderr.take(200)}" }
        }
    }
}
