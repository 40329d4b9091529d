package app.feed

/**
 * success tells whether the loader got the stats; it is immutable, so a changed state needs a new
 * instance.
 */
class StatGroup(
    val group: List<StatSection>,
    val success: Boolean
)
