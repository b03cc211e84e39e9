package inspector

import kotlin.time.Duration.Companion.seconds

/** Where an app stands after its in-app SDK did not answer. */
sealed interface ProbeOutcome {
    /** The app runs, but its SDK stays silent. */
    object Paused : ProbeOutcome

    /** The app does not run. */
    object NotRunning : ProbeOutcome
}

/** The ready check of an app whose in-app SDK did not answer: is its process up (`launchctl list` on the device)? */
class ReachabilityProbe(
    private val environment: Map<String, String>,
    private val commands: DeviceCommands = NoDeviceCommands,
) {
    fun check(target: String, bundleId: String): ProbeOutcome {
        val listing = commands.execute(arrayOf("spawn", target, "launchctl", "list"), environment, 10.seconds)
        // The trailing bracket keeps a bundle id from matching a longer one it prefixes: "com.x"
        // does not match "UIKitApplication:com.x.app[".
        return if (listing.lineSequence().any { "UIKitApplication:$bundleId[" in it }) ProbeOutcome.Paused else ProbeOutcome.NotRunning
    }
}
