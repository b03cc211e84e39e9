package inspector

/** Turns the app's user-action events into recorded steps. */
object StepApplier {
    /**
     * [events] after [step]: a tap or long-press adds a step whose selector [resolver] checked
     * against the screen it was made on; typing adds an inputText step, or updates the text of
     * the last step when that one is typing too. Other events leave the steps as they are.
     */
    fun apply(events: List<RecordedStep>, step: StepEvent, resolver: StepResolver): List<RecordedStep> =
        when (step.kind) {
            StepEvent.Kind.TAP -> events + resolved(step, "tapOn", resolver)
            StepEvent.Kind.ASSERT -> events + resolved(step, "assertVisible", resolver)
            StepEvent.Kind.INPUT -> {
                val last = events.lastOrNull()
                if (last?.action == INPUT_TEXT) {
                    events.dropLast(1) + last.copy(value = step.text.orEmpty())
                } else {
                    events + RecordedStep(action = INPUT_TEXT, value = step.text.orEmpty())
                }
            }
            else -> events
        }

    /**
     * The step for an action on the element at `step.node` of `step.flow`: when the selector
     * finds several elements there it gets the index of the one used; when it misses that
     * element the step carries a note.
     */
    private fun resolved(step: StepEvent, action: String, resolver: StepResolver): RecordedStep {
        val selector = step.selector ?: NodeSelector()
        val flow = step.flow
        val node = step.node
        if (flow == null || node == null || node !in flow.nodes.indices) return RecordedStep(action = action, selector = selector)
        val matches = resolver.findMatchingIndices(flow, selector.copy(index = null), action)
        val position = matches.indexOf(node)
        return RecordedStep(
            action = action,
            selector = if (position < 0) selector else selector.copy(index = position.takeIf { matches.size > 1 }),
            element = resolver.getNodeLabel(flow, node),
            note = if (position < 0) "This selector doesn't find the element you used. Check the step." else "",
        )
    }

    private const val INPUT_TEXT = "inputText"
}
