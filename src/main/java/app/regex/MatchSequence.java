/*
 * One regex match: its group list, group collection and range, plus next to reach the following
 * match.
 */
package app.regex;

import app.range.MatchRange;

import java.util.List;

public interface MatchSequence {
    public List getGroupList();

    public MatchRange getRange();

    public MatchGroupCollection getGroupCollection();

    public MatchSequence next();
}
