package inspector

import ge.devtool.app.storage.AppLogger

/** Logs what an in-app SDK dump held, so an empty or off-screen result can be told apart in the log. */
object DumpDiagnostics {
    fun report(flow: AppLayoutFlow) {
        val onScreen = flow.nodes.count { it.onScreen }
        // Blank package names are dropped, and each package is listed once, in the order first
        // seen.
        val packages = flow.nodes.map { it.packageName }.filter { it.isNotBlank() }.distinct()
        AppLogger.d(
            "Inspector",
            "Dump diagnostics: ${flow.nodeCount()} nodes, $onScreen on screen, ${flow.nodeCount() - onScreen} off screen, " +
                "incomplete=${flow.isIncomplete()}, packages=$packages",
        )
    }
}
