/*
 * Holds the timeout that callers take as their default: thirty seconds.
 */
package inspector

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object Timeouts {
    // Thirty seconds.
    private val defaultTimeout: Duration = 30.seconds

    fun getDefaultTimeout(): Duration {
        return defaultTimeout
    }
}
