package inspector

import kotlinx.coroutines.Job

/** Caches a job together with the context it was launched for. */
internal class ContextJobCache {
    private var job: Job? = null
    @Volatile private var cachedContext: RunnerKind? = null
    @Volatile private var jobValid = false

    fun resolveContext(ctx: RunnerKind): RunnerKind {
        return cachedContext ?: ctx
    }

    fun setValid(valid: Boolean) { jobValid = valid }

    /**
     * Returns any active job; a finished job is always replaced here, even when it is valid for
     * the same context.
     */
    fun ensureJob(ctx: RunnerKind, supplier: (RunnerKind) -> Job): Job {
        val existing = job
        if (existing != null && existing.isActive) return existing
        return launchJob(ctx, supplier)
    }

    fun setContext(ctx: RunnerKind) { cachedContext = ctx }

    /**
     * An active job is reused even if it was launched for another context.
     */
    fun reuseOrLaunch(ctx: RunnerKind, supplier: (RunnerKind) -> Job): Job {
        val existing = job
        return if (existing != null && (existing.isActive || !needsRelaunch(ctx))) {
            existing
        } else {
            launchJob(ctx, supplier)
        }
    }

    // A finished job is only kept while it is marked valid and belongs to the same context.
    private fun needsRelaunch(ctx: RunnerKind): Boolean {
        return job == null || !jobValid || cachedContext != ctx
    }

    /**
     * The new job starts invalid, so it is only reused after finishing once setValid(true) is
     * called.
     */
    private fun launchJob(ctx: RunnerKind, supplier: (RunnerKind) -> Job): Job {
        jobValid = false
        cachedContext = ctx
        val newJob = supplier(ctx)
        job = newJob
        return newJob
    }
}
