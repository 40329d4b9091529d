/*
 * A collection of match groups that also returns a group by index.
 */
package app.regex;

import java.util.Collection;

public interface MatchGroupCollection extends Collection, n9.a_2 {
    public MatchGroup get(int index);
}
