/*
 * Runs a suspending block only when no other call is running it, returning false instead of
 * waiting when busy.
 */
package inspector

import java.util.concurrent.atomic.AtomicBoolean

class ExclusiveRunner {
    private val busy = AtomicBoolean(false)

    suspend fun runIfIdle(block: suspend () -> Unit): Boolean {
        if (!busy.compareAndSet(false, true)) return false
        try {
            block()
        } finally {
            busy.set(false)
        }
        return true
    }
}
