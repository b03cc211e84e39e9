package inspector

import ge.devtool.app.util.ProcessRunner

/** Lightweight helper that caches the most recent focused package to avoid hammering `adb dumpsys`. */
internal class FocusedWindowCache(
    private val serial: String?,
) {

    /**
     * Stores the package, which may be null, with the time it was read; a cached null is returned
     * too until it expires.
     */
    @Volatile private var cachedFocus: Pair<String?, Long>? = null

    /** Calls `adb shell dumpsys window` and extracts the focused app's package.
     *  Returns null if ADB fails, the dumpsys parse finds nothing, or the result is a launcher
     *  package. Results are reused for 750 ms. */
    fun getFocusedPackage(): String? {
        // Debounce rapid polling to avoid hammering ADB
        cachedFocus?.let { (pkg, ts) ->
            if (System.currentTimeMillis() - ts < 750L) return pkg
        }

        // Any failure running adb yields null, and that null is cached like a real result.
        val raw = runCatching {
            val r = ProcessRunner.runBlocking(
                AdbCommand.adbCommand(serial) + listOf("shell", "dumpsys", "window")
            )
            FocusedPackageResolver.extractFocusedPackage(r.stdout)
        }.getOrNull()

        // Filter launcher results so the cache never stores a launcher package.
        val pkg = raw?.takeUnless { FocusedPackageResolver.isLauncherPackage(it) }
        // Both null and launcher results refresh the timestamp, so adb runs at most once per 750
        // ms.
        cachedFocus = pkg to System.currentTimeMillis()
        return pkg
    }

    companion object
}
