package inspector

/**
 * One event of the app's recording, numbered by [position]: a user action on an element of the
 * screen [flow] (the element at [node], found by [selector]; [text] is what was typed), an edit
 * of the step with [targetId] made on the device, or a request to play the steps.
 */
data class StepEvent(
    val position: Long,
    val kind: Kind,
    val targetId: Long? = null,
    val text: String? = null,
    val selector: NodeSelector? = null,
    val flow: AppLayoutFlow? = null,
    val node: Int? = null,
) {
    /** The kinds of event, with the name the app sends. */
    enum class Kind(val wire: String) {
        /**
         * The wire names are what the app sends; `of` matches them exactly and case-sensitively.
         */
        TAP("tap"),
        /** A long-press: assert that the element shows. */
        ASSERT("assert"),
        INPUT("input"),
        REMOVE("remove"),
        RENAME("rename"),
        /** Play was pressed on the device, which cannot run the steps itself: the desktop runs them. */
        FAILED("play"),
        ;

        companion object {
            /**
             * An unknown wire name throws rather than becoming a no-op event.
             */
            fun of(wire: String): Kind = entries.firstOrNull { it.wire == wire } ?: error("Unknown recording event '$wire'")
        }
    }
}
