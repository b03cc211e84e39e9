package inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.time.Duration.Companion.minutes

/**
 * Builds the AX bridge's hierarchy tool (`ax_hierarchy.swift`, shipped with the program) with `xcrun swiftc` into
 * the data folder, again whenever the shipped source changes. The outcome is kept until [clearCache].
 */
object HierarchyToolCompiler {
    private const val SOURCE = "/inspector/ax_hierarchy.swift"
    private val dir: File get() = File(AppPaths.dataDir, "ax-bridge")
    /**
     * null means not yet checked. Otherwise it holds the last outcome, kept even when false until
     * clearCache.
     */
    @Volatile private var ready: Boolean? = null

    /** The built tool. */
    fun toolFile(): File = File(dir, "ax_hierarchy")

    /** Whether the tool is built, building it when it is missing or older than the shipped source. */
    @Synchronized
    fun isReady(): Boolean = ready ?: build().also { ready = it }

    /** Forgets the last outcome, so the next [isReady] checks (and if needed builds) the tool again. */
    @Synchronized
    fun clearCache() {
        ready = null
    }

    private fun build(): Boolean {
        // Without the shipped source the tool counts as not ready, and that outcome is kept.
        val text = HierarchyToolCompiler::class.java.getResource(SOURCE)?.readText() ?: return false
        val source = File(dir.apply { mkdirs() }, "ax_hierarchy.swift")
        val tool = toolFile()
        // The build is skipped only when the tool is executable and the copied source matches the
        // shipped text exactly.
        if (tool.canExecute() && source.isFile && source.readText() == text) return true
        source.writeText(text)
        // The old tool is deleted first, so a failed build can't leave an older executable passing
        // the canExecute check.
        tool.delete()
        // A build that runs past five minutes ends here and is treated as a failure.
        val out = ProcessRunner.runBlocking(listOf("xcrun", "swiftc", "-O", "-o", tool.path, source.path), 5.minutes)
        if (!out.isSuccess || !tool.canExecute()) {
            AppLogger.e("HierarchyToolCompiler", "swiftc failed (exit ${out.exitCode}): ${out.stderr.take(500)}")
            // With the copy gone, the next build writes it again.
            source.delete()
            return false
        }
        return true
    }
}
