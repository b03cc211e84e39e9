/*
 * Lets a runner restart proceed at most maxRestarts times; after that, tryRestart refuses and
 * publishes a failure message through status. reset clears both the count and the message, which
 * allows restarts again.
 */
package inspector

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DriverRestartGuard(val maxRestarts: Int = 3) {
    /**
     * Volatile lets readers outside the lock see the latest count, and the private setter means
     * only the synchronized methods write it.
     */
    @Volatile
    var restartCount: Int = 0
        private set
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status.asStateFlow()

    /**
     * Record a runner restart. Returns true if it should proceed, false once
     * [maxRestarts] restarts have been used; in that case [status] carries the
     * failure message.
     */
    @Synchronized
    fun tryRestart(): Boolean {
        // With the default of 3, the first three calls return true and raise the count to 3. Every
        // later call returns false without incrementing, so the message reports 3. A maxRestarts
        // of 0 or less refuses the very first call.
        if (restartCount >= maxRestarts) {
            _status.value = restartFailureMessage()
            return false
        }
        restartCount++
        return true
    }

    @Synchronized
    fun reset() {
        restartCount = 0
        _status.value = null
    }

    private fun restartFailureMessage(): String =
        "⚠️ Driver failed to stay up after $restartCount auto-restart attempts. " +
        "This usually means the foreground app's accessibility server is dead " +
        "(crashed app, Canvas-based UI, or app with disabled accessibility). " +
        "Bring the intended target app to the foreground in the simulator and manually " +
        "restart the inspector. If this persists, reboot the simulator " +
        "(xcrun simctl shutdown <udid>; xcrun simctl boot <udid>)."
}
