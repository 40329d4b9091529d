/*
 * An immutable name and value pair, with a url flag that defaults to false.
 */
package app.feed

data class StatHolder(
    val name: String?,
    val value: String?,
    val url: Boolean = false
)
