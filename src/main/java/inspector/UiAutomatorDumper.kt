/*
 * Produces the device's UI hierarchy XML by running uiautomator dump through adb and then reading
 * the written file back with a separate adb call. dump drives the flow: it calls attemptDump in
 * normal and then compressed mode, and each attempt checks the dump's output and exit code before
 * handing off to readDumpXml for the file contents. Failures travel as DumpResult error strings
 * rather than exceptions, and dump inspects those strings to decide whether to find stale
 * processes with findStalePids, kill them and retry. The serial is forwarded to adbCommand for
 * every adb call.
 */
package inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import inspector.AdbCommand.adbCommand
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmField

/**
 * Dumps the UI hierarchy from a device/emulator via `uiautomator dump`.
 *
 * Tries a normal dump first, then a compressed one. If either attempt was
 * killed (exit=137), stale uiautomator processes are killed and both
 * attempts are retried once.
 */
class UiAutomatorDumper(
    private val serial: String?,
) {

    /**
     * Returns the first non-blank XML from up to four attempts; an attempt whose xml is blank
     * counts as failed.
     */
    fun dump(): DumpResult {
        val first = attemptDump(compressed = false)
        if (first.xml.isNotBlank()) return DumpResult(xml = first.xml, error = null)

        val second = attemptDump(compressed = true)
        if (second.xml.isNotBlank()) return DumpResult(xml = second.xml, error = null)

        val both = listOf(first, second)
        // Only an error string containing exit=137 starts the kill-and-retry path; attemptDump
        // writes that when the dump exits with 137 and prints no 'dumped', while its 10-second
        // timeout message does not contain it.
        val firstTimedOut = both.any { it.error?.contains("exit=137") == true }
        if (firstTimedOut) {
            val killed = killStaleProcesses()
            // No retry happens when no stale PIDs were found or the kill step threw, because
            // killStaleProcesses returns false in both cases.
            if (killed) {
                val retry1 = attemptDump(compressed = false)
                if (retry1.xml.isNotBlank()) return DumpResult(xml = retry1.xml, error = null)
                val retry2 = attemptDump(compressed = true)
                if (retry2.xml.isNotBlank()) return DumpResult(xml = retry2.xml, error = null)
            }
        }

        // The message is built from the first two attempts only, e.g. 'Hierarchy dump failed.
        // Normal: A | Compressed: B'.
        return DumpResult(
            xml = "",
            error = combineErrors(first.error, second.error),
        )
    }

    private fun combineErrors(first: String?, second: String?): String {
        val sb = StringBuilder()
        sb.append("Hierarchy dump failed. ")
        if (first != null) sb.append("Normal: $first")
        if (second != null) {
            if (first != null) sb.append(" | ")
            sb.append("Compressed: $second")
        }
        return sb.toString()
    }

    /**
     * Returns true once every kill command has been started and waited on for up to 3 seconds,
     * without checking each kill's exit code; the 500 ms pause comes before the retries begin.
     */
    private fun killStaleProcesses(): Boolean {
        return try {
            AppLogger.d("Inspector", "killStaleUiAutomation: checking for stale processes")
            val pids = findStalePids()
            if (pids.isEmpty()) {
                AppLogger.d("Inspector", "killStaleUiAutomation: no stale PIDs found")
                return false
            }
            AppLogger.i("Inspector", "killStaleUiAutomation: killing ${pids.size} stale PIDs: $pids")
            for (pid in pids) {
                val cmd = adbCommand(serial) + listOf("shell", "kill", pid)
                ProcessRunner.prepare(ProcessBuilder(cmd))
                    .redirectErrorStream(true)
                    .start()
                    .waitFor(3, TimeUnit.SECONDS)
            }
            Thread.sleep(500)
            true
        } catch (e: Exception) {
            AppLogger.e("Inspector", "killStaleUiAutomation FAILED: ${e.message}", e)
            false
        }
    }

    private fun findStalePids(): List<String> {
        val cmd = adbCommand(serial) + listOf("shell", "ps", "-A")
        val process = ProcessRunner.prepare(ProcessBuilder(cmd))
            .redirectErrorStream(true)
            .start()

        val output = process.inputStream.bufferedReader().readText()
        process.waitFor(5, TimeUnit.SECONDS)

        // Keeps ps rows owned by the shell user that mention app_process and takes the second
        // column as the PID, e.g. 'shell 4321 1 ... app_process' gives '4321'; a row with a single
        // column yields null and is dropped.
        return output.lines()
            .filter { it.startsWith("shell") && it.contains("app_process") }
            .mapNotNull { line ->
                val parts = line.trim().split(Regex("\\s+"))
                parts.getOrNull(1)
            }
    }

    private fun attemptDump(compressed: Boolean): DumpResult {
        val mode = if (compressed) "--compressed" else "normal"
        AppLogger.d("Inspector", "attemptDump: mode=$mode")

        val dumpArgs = mutableListOf<String>()
        dumpArgs.add("shell")
        dumpArgs.add("uiautomator")
        dumpArgs.add("dump")
        if (compressed) dumpArgs.add("--compressed")
        dumpArgs.add("/sdcard/window_dump.xml")

        val cmd = adbCommand(serial) + dumpArgs
        val process = try {
            ProcessRunner.prepare(ProcessBuilder(cmd))
                .redirectErrorStream(true)
                .start()
        } catch (e: Exception) {
            AppLogger.e("Inspector", "attemptDump: failed to start ($mode): ${e.message}", e)
            return DumpResult("", "Failed to start ADB process (${mode}): ${e.message}")
        }

        // The output is read on its own thread while waitFor runs, so a dump that hangs without
        // closing its output still ends at the 10-second limit.
        val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText().trim() }
        val dumpFinished = process.waitFor(10, TimeUnit.SECONDS)
        val dumpOutput = if (dumpFinished) output.get() else ""

        AppLogger.d("Inspector", "attemptDump($mode): finished=$dumpFinished output=${dumpOutput.take(200)}")

        if (!dumpFinished) {
            process.destroyForcibly()
            return DumpResult("", "uiautomator dump timed out after 10s ($mode)")
        }

        // The dump counts as done if its output mentions 'dumped' or it exited 0; otherwise the
        // exit code goes into the error string, which is where dump looks for 137.
        if (!dumpOutput.contains("dumped", ignoreCase = true) && process.exitValue() != 0) {
            return DumpResult("", "uiautomator dump failed ($mode, exit=${process.exitValue()}): ${dumpOutput.take(200)}")
        }

        return readDumpXml(mode, dumpOutput)
    }

    private fun readDumpXml(mode: String, dumpOutput: String): DumpResult {
        // exec-out streams the file's bytes without a pseudo-terminal, and stderr is kept separate
        // so it cannot mix into the XML.
        val catCommand = adbCommand(serial) + listOf("exec-out", "cat", "/sdcard/window_dump.xml")
        val catProcess = try {
            ProcessRunner.prepare(ProcessBuilder(catCommand))
                .redirectErrorStream(false)
                .start()
        } catch (e: Exception) {
            AppLogger.e("Inspector", "attemptDump: cat failed ($mode): ${e.message}", e)
            return DumpResult("", "Failed to start cat process ($mode): ${e.message}")
        }

        // Both streams are read to the end before waitFor, so the 10-second limit only counts time
        // after the output has closed.
        val xml = catProcess.inputStream.bufferedReader().readText()
        val catStderr = catProcess.errorStream.bufferedReader().readText().trim()
        val catFinished = catProcess.waitFor(10, TimeUnit.SECONDS)
        if (!catFinished) {
            catProcess.destroyForcibly()
            return DumpResult("", "cat /sdcard/window_dump.xml timed out ($mode)")
        }
        AppLogger.d("Inspector", "attemptDump($mode): xml=${xml.length} chars")

        if (xml.isBlank()) {
            // Prefers cat's stderr over the dump's own output when explaining why the file came
            // back empty.
            val excerpt = catStderr.takeIf { it.isNotBlank() } ?: dumpOutput
            return DumpResult(
                "",
                "uiautomator said '$dumpOutput' but file is empty ($mode). " +
                    "stderr: ${excerpt.take(200)}",
            )
        }

        return DumpResult(xml = xml, error = null)
    }

    companion object {
        @JvmField
        var dumpCount: Int = 0
    }
}
