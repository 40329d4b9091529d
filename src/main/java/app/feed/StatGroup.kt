package app.feed

/**
 * expanded is immutable, so a changed state needs a new instance.
 */
class StatGroup(
    val group: List<StatHolder>,
    val expanded: Boolean
)
