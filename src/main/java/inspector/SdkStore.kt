package inspector

import ge.devtool.app.storage.AppPaths
import java.io.File
import java.util.Properties

/**
 * The remembered answers of apps' in-app SDKs, kept in the data folder: an app that did not answer after a
 * relaunch although it ran is recorded with its build, so later probes of that build go to the runner without
 * relaunching it; an answer forgets the record.
 */
class SdkStore(private val file: File) {
    /**
     * Read once at construction; a missing file starts empty.
     */
    private val entries = Properties().apply { if (file.isFile) file.reader().use(::load) }

    @Synchronized
    fun wasUnanswered(target: String, app: String, version: () -> String?): Boolean {
        val recorded = entries.getProperty(key(target, app)) ?: return false
        // A failing or null version compares as "", so a record made with a null version matches
        // only a version that is also empty or fails.
        return recorded == runCatching(version).getOrNull().orEmpty()
    }

    @Synchronized
    fun record(target: String, app: String, version: String?) {
        entries.setProperty(key(target, app), version.orEmpty())
        save()
    }

    @Synchronized
    fun forget(target: String, app: String) {
        // The file is only rewritten when a record was actually removed.
        if (entries.remove(key(target, app)) != null) save()
    }

    private fun key(target: String, app: String) = "$target/$app"

    private fun save() {
        file.parentFile?.mkdirs()
        // Every change rewrites the whole file.
        file.writer().use { entries.store(it, "In-app SDKs that did not answer") }
    }

    companion object {
        fun create(): SdkStore = SdkStore(File(AppPaths.dataDir, "sdk-answers.properties"))
    }
}
