/*
 * A titled list of StatHolder entries; visible defaults to true.
 */
package app.feed

class StatSection(
    val title: String,
    val stats: ArrayList<StatHolder>,
    private val visible: Boolean = true
)
