package ge.devtool.app.storage

import java.io.File

/** The program's data folder: `-Dinspector.dataDir`, else `~/.devtool-inspector`. */
object AppPaths {
    /**
     * Resolved and created on first use; a later change to the property is not seen.
     */
    val dataDir: File by lazy {
        File(System.getProperty("inspector.dataDir") ?: File(System.getProperty("user.home"), ".devtool-inspector").path)
            .apply { mkdirs() }
    }

    /** Where the in-app driver keeps its per-device files. */
    fun driverDir(): File = File(dataDir, "driver").apply { mkdirs() }
}
