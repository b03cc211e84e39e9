package inspector

/** Resolves app packages from `dumpsys window` output and hierarchies, ignoring launchers and system UI. */
internal object FocusedPackageResolver {

    /**
     * Captures the token before "/" in the mCurrentFocus window, which must start with a letter;
     * windows with no "/" do not match.
     */
    private val windowFocusPattern = Regex("""mCurrentFocus=Window\{[^}]*\s([a-zA-Z][\w.]+)/""")
    // Prefix blocklist for known launcher / Android system-UI packages.
    private val launcherPackagePrefixes = listOf(
        "com.android.",                          // covers com.android.launcher3, .systemui, .systemui.wallpapers, etc.
        "com.google.android.launcher",
        "com.google.android.apps.nexuslauncher",
        "com.sec.android.app.launcher",
    )

    /** Extracts from `dumpsys window` output the package in `mCurrentFocus`.
     *  Returns null if nothing parseable. */
    fun extractFocusedPackage(dumpsys: String): String? {
        // The first matching line wins; later mCurrentFocus lines are ignored.
        for (line in dumpsys.lineSequence()) {
            val match = windowFocusPattern.find(line)
            val pkg = match?.groupValues?.get(1)
            if (pkg != null) return pkg
        }
        return null
    }

    /** Collect distinct package names from the hierarchy, most-frequent first. */
    fun collectPackageNames(nodes: List<InspectorNode>): List<String> {
        if (nodes.isEmpty()) return emptyList()

        // Blank names and launcher packages are dropped before counting; the sort is stable, so
        // equal counts keep first-seen order.
        return nodes.asSequence()
            .map { it.packageName }
            .filter { pkg -> pkg.isNotBlank() && !isLauncherPackage(pkg) }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .map { it.key }
    }

    /**
     * Exact "android" plus prefix checks; any "com.android." package, not only launchers, is
     * excluded.
     */
    fun isLauncherPackage(pkg: String): Boolean =
        pkg == "android" || launcherPackagePrefixes.any { pkg.startsWith(it) }
}
