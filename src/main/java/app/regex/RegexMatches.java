/*
 * Static helpers that find the next regex match and turn match or group positions into MatchRange
 * values through RangesKt.until.
 */
package app.regex;

import app.range.MatchRange;
import app.range.RangesKt;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public abstract class RegexMatches {
    /**
     * Returns null when no match starts at or after startIndex; Matcher.find(int) resets the
     * matcher first and throws IndexOutOfBoundsException for an index outside the input.
     */
    public static final MatchSequence findFrom(Matcher matcher, int startIndex, CharSequence input) {
        return RegexMatches.findNext(matcher, startIndex, input);
    }

    public static final MatchRange rangeOf(MatchResult result) {
        return RegexMatches.matchRange(result);
    }

    /**
     * For a group that took no part in the match, Java reports -1 for both start and end, so the
     * range is built from -1 and -1.
     */
    public static final MatchRange groupRange(MatchResult result, int group) {
        return RegexMatches.groupMatchRange(result, group);
    }

    private static final MatchSequence findNext(Matcher matcher, int startIndex, CharSequence input) {
        MatchSequence sequence;
        if (!matcher.find(startIndex)) {
            sequence = null;
        } else {
            sequence = new PlaybackController(matcher, input);
        }

        return sequence;
    }

    private static final MatchRange matchRange(MatchResult result) {
        return RangesKt.until(result.start(), result.end());
    }

    private static final MatchRange groupMatchRange(MatchResult result, int group) {
        return RangesKt.until(result.start(group), result.end(group));
    }
}
