package inspector

/** The text a recorded step shows: the user's own name for it, else what it does and to which element. */
object StepLabels {
    /**
     * A user's name wins even when empty; only null falls back to the built label.
     */
    fun label(step: RecordedStep): String = step.text ?: when (step.action) {
        "inputText" -> "Type \"${step.value.orEmpty()}\""
        else -> listOfNotNull(VERBS[step.action] ?: step.action, step.element.ifEmpty { null }, target(step.selector))
            .joinToString(" ")
    }

    private fun target(selector: NodeSelector?): String? {
        selector ?: return null
        // The first of these that is set names the element; with none set, the label has no target
        // part.
        val name = selector.text ?: selector.idOrText ?: selector.accessibilityText ?: selector.textContains
            ?: selector.id ?: return null
        // The index is shown 1-based: index 0 reads as `#1`.
        return "\"$name\"" + (selector.index?.let { " #${it + 1}" } ?: "")
    }

    /**
     * Actions without a verb here show their raw action name.
     */
    private val VERBS: Map<String, String> = mapOf("tapOn" to "Tap", "assertVisible" to "See")
}
