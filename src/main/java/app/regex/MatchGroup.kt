/*
 * Immutable pair of matched text and its MatchRange.
 */
package app.regex

import app.range.MatchRange

data class MatchGroup(val value: String, val range: MatchRange)
