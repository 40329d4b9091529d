package app.feed

/**
 * expanded is immutable, so a changed state needs a new instance.
 */
class StatGroup(
    val group: List<StatSection>,
    val expanded: Boolean
)
