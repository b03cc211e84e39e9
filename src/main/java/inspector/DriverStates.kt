package inspector

/** Connection stage of the in-app driver. */
enum class ConnectionState(val stage: String, val isConnecting: Boolean) {
    INITIAL("idle", false),
    CONNECTING("connecting", true),
    CONNECTED("connected", false),
    FAILED("failed", false),
}

/** A linked SDK older than the one this build expects; null while the linked one is current. */
data class OutdatedSdk(private val linked: String, private val expected: String) {
    fun linkedVersion(): String = linked
    fun expectedVersion(): String = expected
}

/** Round-trip figures of the driver's recent calls, and how long each startup step took. */
data class LatencyStats(private val recentMs: List<Long>, private val startup: Map<String, Double> = emptyMap()) {
    fun recentCount(): Int = recentMs.size
    /**
     * The upper median: for 4 values it is the third smallest. 0 when there are none.
     */
    fun medianMs(): Long = recentMs.sorted().let { if (it.isEmpty()) 0 else it[it.size / 2] }
    /**
     * The rank is rounded down: for 20 values (19 * 95) / 100 = 18, the 19th smallest. 0 when
     * there are none.
     */
    fun p95Ms(): Long = recentMs.sorted().let { if (it.isEmpty()) 0 else it[((it.size - 1) * 95) / 100] }
    fun startupTimes(): Map<String, Double> = startup
}
