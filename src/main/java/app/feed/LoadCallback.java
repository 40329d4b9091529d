/*
 * Receives a feed load's outcome: the exception with its feed, or the feed with its list of
 * changes.
 */
package app.feed;

import java.util.ArrayList;

public interface LoadCallback {
  void onError(Exception e, Feed f);
  void onLoaded(Feed f, ArrayList changes);
}
