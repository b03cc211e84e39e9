package inspector

/** Writes recorded steps as flow commands: each enabled step under a comment with its label. */
object StepExporter {
    /** The flow of the enabled [steps]; empty when there are none. */
    fun export(steps: List<RecordedStep>): String =
        steps.filter { it.enabled }.joinToString("") { "# ${StepLabels.label(it).replace('\n', ' ')}\n" + source(it) }

    /** One step's command, ending with a line break. */
    fun source(step: RecordedStep): String = buildString {
        val selector = step.selector
        when {
            // A value wins over a selector: a step with both exports as `- action: "value"` and
            // its selector is not written.
            step.value != null -> append("- ${step.action}: ${quote(step.value)}\n")
            selector == null -> append("- ${step.action}\n")
            else -> {
                append("- ${step.action}:\n")
                fields(selector, "    ")
            }
        }
    }

    /**
     * Fields are written in this fixed order, and absent ones are skipped. Booleans and the index
     * are written bare, strings quoted.
     */
    private fun StringBuilder.fields(selector: NodeSelector, indent: String) {
        listOf(
            "text" to selector.text?.let(::quote), "textContains" to selector.textContains?.let(::quote),
            "id" to selector.id?.let(::quote), "idOrText" to selector.idOrText?.let(::quote),
            "accessibilityText" to selector.accessibilityText?.let(::quote), "index" to selector.index,
            "checked" to selector.checked, "enabled" to selector.enabled, "focused" to selector.focused,
            "selected" to selector.selected,
        ).forEach { (key, value) -> if (value != null) append("$indent$key: $value\n") }
        // A parent selector nests one level deeper, four more spaces per level, to any depth.
        selector.childOf?.let { parent ->
            append("${indent}childOf:\n")
            fields(parent, "$indent    ")
        }
    }

    /**
     * Backslashes are escaped before quotes, so the backslash added for a quote is not doubled.
     * a"b\c becomes "a\"b\\c".
     */
    private fun quote(value: String): String = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
