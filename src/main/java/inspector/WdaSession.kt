package inspector

import ge.devtool.app.iosdriver.WdaGateBusyException
import ge.devtool.app.storage.AppLogger
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * One incarnation of the XCUITest runner on [udid]. Requests run through its gate one at a time; a runner whose
 * process has ended is booted again ([boot]) before the request, and a request that cannot enter the gate in time,
 * or finds the device's channel closed, is refused with [WdaGateBusyException].
 */
class WdaSession(
    val udid: String,
    private val runner: WdaRunner,
    private val channel: () -> RequestChannel,
    private val boot: () -> Unit,
) {
    private val gate = ReentrantLock()

    fun <T> runInGate(block: () -> T): T {
        // Waits up to 10 s; a request still waiting after that is refused instead of queuing
        // behind a long one.
        if (!gate.tryLock(GATE_WAIT_MS, TimeUnit.MILLISECONDS)) {
            throw WdaGateBusyException("The runner on $udid is busy with another request")
        }
        try {
            // Checked inside the gate, so the channel cannot be seen open and then closed by a
            // request ahead of this one.
            if (channel().isClosed) throw WdaGateBusyException("The request channel of $udid is closed")
            // A runner that ended is booted again before the request runs. A boot that throws ends
            // this request, and the finally still frees the gate.
            runner.failure()?.let { reason ->
                AppLogger.w("WdaSession", "Runner on $udid ended ($reason); booting it again")
                boot()
            }
            return block()
        } finally {
            gate.unlock()
        }
    }

    private companion object {
        const val GATE_WAIT_MS = 10_000L
    }
}
