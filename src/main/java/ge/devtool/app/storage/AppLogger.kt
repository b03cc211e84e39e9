/*
 * Every log line is formatted the same way: local wall-clock time, a one-letter level, the tag and
 * the message, then the throwable's own string in brackets when one is given; its stack trace is
 * not printed.
 */
package ge.devtool.app.storage

import java.time.LocalTime

/** Writes the program's log lines to standard error; debug lines only with `-Dinspector.debug=true`. */
object AppLogger {
    /**
     * Read once, when the object first loads.
     */
    private val debug = System.getProperty("inspector.debug") == "true"

    fun d(tag: String, message: String) {
        if (debug) write("D", tag, message, null)
    }

    fun i(tag: String, message: String) = write("I", tag, message, null)

    fun w(tag: String, message: String, throwable: Throwable? = null) = write("W", tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = write("E", tag, message, throwable)

    private fun write(level: String, tag: String, message: String, throwable: Throwable?) {
        System.err.println("${LocalTime.now()} $level/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}
