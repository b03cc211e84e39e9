package inspector

/**
 * Pure helpers deciding whether a banner pair is kept.
 */
object PairFilter {

    /**
     * Returns [current] when all of:
     *  - there *is* a current pair (non-null),
     *  - it isn't being forcibly cleared,
     *  - and it doesn't match (key, value).
     *
     * Returns null otherwise.
     */
    fun keepIfChanged(
        current: Pair<String, String>?,
        key: String,
        value: String?,
        force: Boolean,
    ): Pair<String, String>? =
        if (current != null && !force && (current.first != key || current.second != value)) current
        else null

    /**
     * Returns [current] when there *is* one and it isn't being
     * forcibly cleared; null otherwise.
     */
    fun keepIfNotForced(
        current: Pair<String, String>?,
        force: Boolean,
    ): Pair<String, String>? =
        if (current != null && !force) current
        else null

    /**
     * Tiny negation helper kept here so call sites read in a uniform
     * style. Equivalent to `!expr`.
     */
    fun negate(value: Boolean): Boolean = !value
}
