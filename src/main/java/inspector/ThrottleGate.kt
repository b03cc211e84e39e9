package inspector

import java.util.concurrent.ConcurrentHashMap

/**
 * Holds back costly retries per key (an app id; null stands for "no app") after a failed attempt: a marked key is
 * throttled for [baseMs], and each further failure doubles the wait up to [maxMs]. [reset] clears every key.
 */
class ThrottleGate(private val baseMs: Long = 5_000L, private val maxMs: Long = 60_000L) {
    /**
     * Marks are replaced whole inside `compute`, so a reader never sees a count from one failure
     * paired with a time from another.
     */
    private class Mark(val failures: Int, val until: Long)

    private val marks = ConcurrentHashMap<String, Mark>()

    /**
     * A key never marked, or whose wait has passed, is not throttled. Old marks stay, so the next
     * failure keeps doubling.
     */
    fun isThrottled(key: String?): Boolean = (marks[key.orEmpty()]?.until ?: 0L) > System.currentTimeMillis()

    fun markAttempt(key: String?) {
        marks.compute(key.orEmpty()) { _, mark ->
            val failures = (mark?.failures ?: 0) + 1
            // Capping the shift at 20 stops `baseMs shl` overflowing on long failure runs. With
            // the defaults: 5 s, 10 s, 20 s, 40 s, then 60 s from the fifth failure on.
            Mark(failures, System.currentTimeMillis() + minOf(maxMs, baseMs shl minOf(failures - 1, 20)))
        }
    }

    fun reset() = marks.clear()
}
