package inspector

import ge.devtool.app.iosdriver.WdaGateBusyException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/** What a request to a device asks for. */
enum class RequestKind {
    HIERARCHY, SCREENSHOT
}

/** Whether a request may be sent again: [REPLAYABLE] ones are, once, after a broken connection. */
enum class RequestPolicy { STANDARD, REPLAYABLE }

/**
 * One device's request channel: requests to the device go one at a time. A request waits for the channel at most
 * its deadline and gets the time left as its read timeout; one that gives up closes the channel until the request
 * holding it ends.
 */
class RequestChannel(val deviceId: String) {
    /**
     * Fair semaphore with one permit, so waiters get the channel in the order they asked for it.
     */
    private val line = Semaphore(1, true)
    @Volatile private var closed = false

    val isClosed: Boolean get() = closed

    fun <T> request(kind: RequestKind, deadlineMs: Long, policy: RequestPolicy, block: (readTimeoutMs: Int) -> T): T {
        val started = System.nanoTime()
        if (!line.tryAcquire(deadlineMs, TimeUnit.MILLISECONDS)) {
            closed = true
            throw WdaGateBusyException("$kind request to $deviceId waited $deadlineMs ms for the device")
        }
        try {
            // Time left of the deadline, e.g. a 35000 ms deadline after 2000 ms of waiting gives
            // 33000. It never drops below 1, so a spent deadline still passes 1 ms, not 0.
            val left = { (deadlineMs - (System.nanoTime() - started) / 1_000_000).coerceIn(1, Int.MAX_VALUE.toLong()).toInt() }
            return try {
                block(left())
            } catch (e: IOException) {
                // Only a replayable request is sent again, and only once. A timeout is never
                // replayed, and the second try gets only what is left of the deadline.
                if (policy != RequestPolicy.REPLAYABLE || e is SocketTimeoutException) throw e
                block(left())
            }
        } finally {
            // Reopening on every exit of the holder means a closure caused by a waiter that gave
            // up lasts only until this request ends.
            closed = false
            line.release()
        }
    }
}

/** The request channel of each device, one per device id. */
object RequestChannels {
    private val channels = ConcurrentHashMap<String, RequestChannel>()

    /**
     * computeIfAbsent makes concurrent callers for the same id share one channel instance.
     */
    fun channelOf(deviceId: String): RequestChannel = channels.computeIfAbsent(deviceId, ::RequestChannel)
}
