package inspector

/**
 * A sample app that works through a short login on its own, for recording without a device:
 * its screens, and what its user does next. A session that is not [running] has no app open.
 */
class DemoAppSession(version: String, packageName: String, val running: Boolean) {
    /** One thing the user does: the event [kind] on the element at [node] of [screen], and the text typed. */
    data class Action(val kind: StepEvent.Kind, val screen: List<InspectorNode>, val node: Int, val text: String? = null)

    /**
     * An empty package name puts this placeholder id on every node.
     */
    private val appId = packageName.ifEmpty { "com.example.demo" }

    /**
     * Types follow [DeviceDriver]'s labels: 8 window, 48 text, 49 text field, 9 button, 75 cell.
     */
    private val login = listOf(
        element(depth = 0, type = 8),
        element(depth = 1, type = 48, text = "Demo app $version"),
        element(depth = 1, type = 49, id = "email", accessibilityText = "Email"),
        element(depth = 1, type = 9, id = "login", text = "Log in"),
    )

    // Two cells with the same "Open" button: the recorder has to pick the second by its index.
    private val home = listOf(
        element(depth = 0, type = 8),
        element(depth = 1, type = 48, text = "Welcome"),
        element(depth = 1, type = 75, accessibilityText = "Inbox"),
        element(depth = 2, type = 9, text = "Open"),
        element(depth = 1, type = 75, accessibilityText = "Settings"),
        element(depth = 2, type = 9, text = "Open"),
    )

    /**
     * Node numbers index the screen lists: login 2 is the email field, login 3 the Log in button,
     * and home 5 the second Open.
     */
    private val script = listOf(
        Action(StepEvent.Kind.TAP, login, 2),
        Action(StepEvent.Kind.INPUT, login, 2, "demo@example.com"),
        Action(StepEvent.Kind.TAP, login, 3),
        Action(StepEvent.Kind.ASSERT, home, 1),
        Action(StepEvent.Kind.TAP, home, 5),
    )

    /**
     * Moves on with each [nextAction] call and never goes back, so a session plays its script
     * once.
     */
    private var done = 0

    /** The user's next action, or null when the user is done. */
    fun nextAction(): Action? = script.getOrNull(done)?.also { done++ }

    private fun element(depth: Int, type: Int, text: String = "", id: String = "", accessibilityText: String = "") =
        InspectorNode(text = text, resourceId = id, accessibilityText = accessibilityText, type = type, depth = depth, packageName = appId)
}
