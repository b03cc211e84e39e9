package inspector

/** Turns the app's user-action steps into recorded steps. */
object StepApplier {
    /**
     * [steps] after [event]: a tap or long-press adds a step whose selector [resolver] checked
     * against the screen it was made on; typing adds an inputText step, or updates the text of
     * the last step when that one is typing too. Other events leave the steps as they are.
     */
    fun apply(steps: List<RecordedStep>, event: StepEvent, resolver: StepResolver): List<RecordedStep> =
        when (event.kind) {
            StepEvent.Kind.TAP -> steps + resolved(event, "tapOn", resolver)
            StepEvent.Kind.ASSERT -> steps + resolved(event, "assertVisible", resolver)
            // Consecutive typing events make one step. Each event's text replaces the last step's
            // value rather than adding to it, so typing "a" then "ab" leaves one step with "ab".
            StepEvent.Kind.INPUT -> {
                val last = steps.lastOrNull()
                if (last?.action == INPUT_TEXT) {
                    // Replaced rather than changed in place: the list and its steps are read-only,
                    // so callers keep their old list.
                    steps.dropLast(1) + last.copy(value = event.text.orEmpty())
                } else {
                    steps + RecordedStep(action = INPUT_TEXT, value = event.text.orEmpty())
                }
            }
            else -> steps
        }

    /**
     * The step for an action on the element at `event.node` of `event.flow`: when the selector
     * finds several elements there it gets the index of the one used; when it misses that
     * element the step carries a note.
     */
    private fun resolved(event: StepEvent, action: String, resolver: StepResolver): RecordedStep {
        // A step with no selector still gets an empty one, so the exporter writes it as a selector
        // block.
        val selector = event.selector ?: NodeSelector()
        val flow = event.flow
        val node = event.node
        // Without the screen or a valid node there is nothing to check against, so the step keeps
        // the selector as given, with no element word and no note.
        if (flow == null || node == null || node !in flow.nodes.indices) return RecordedStep(action = action, selector = selector)
        // The index is cleared so the resolver returns every match; the node's position among them
        // becomes the new index.
        val matches = resolver.findMatchingIndices(flow, selector.copy(index = null), action)
        // -1 when the selector misses the node used: the selector stays as it was and the note is
        // set.
        val position = matches.indexOf(node)
        return RecordedStep(
            action = action,
            selector = if (position < 0) selector else selector.copy(index = position.takeIf { matches.size > 1 }),
            element = resolver.getNodeLabel(flow, node),
            note = if (position < 0) "This selector doesn't find the element you used. Check the event." else "",
        )
    }

    private const val INPUT_TEXT = "inputText"
}
