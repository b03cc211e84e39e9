package inspector

/** Looks up the device to inspect when none was given. */
object DeviceProbe {
    /** Forgets the AX bridge tool's last build outcome, so the session's first capture checks (and rebuilds) it. */
    fun warmUp() {
        // Only forgets the outcome; the check and any rebuild wait for the next isReady call.
        HierarchyToolCompiler.clearCache()
    }

    /** The booted simulator's id, or null when none is booted. */
    fun findSerial(): String? = IosDeviceInspector.findBootedSimulatorId()
}
