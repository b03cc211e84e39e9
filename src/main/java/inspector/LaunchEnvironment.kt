package inspector

/**
 * The environment of device commands for a device: a launch of the app carries the desktop's token for the
 * device ([DeviceTokens]) as `DEVSCENARIO_TOKEN`, which simctl and devicectl hand on to the app.
 */
object LaunchEnvironment {
    const val TOKEN_VARIABLE = "DEVSCENARIO_TOKEN"

    fun environmentFor(udid: String): Map<String, String> {
        // The first launch for a device creates and stores its token.
        val token = DeviceTokens.tokenFor(udid)
        // simctl and devicectl strip these prefixes when they pass the variables on, so the app
        // sees DEVSCENARIO_TOKEN under both tools.
        return mapOf("SIMCTL_CHILD_$TOKEN_VARIABLE" to token, "DEVICECTL_CHILD_$TOKEN_VARIABLE" to token)
    }

    /** A probe launches nothing on [udid], so it carries none of the app's variables. */
    fun probeEnvironment(udid: String): Map<String, String> = emptyMap()
}
