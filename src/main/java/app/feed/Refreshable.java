/*
 * A single no-argument callback for anything that can be told to refresh.
 */
package app.feed;

public interface Refreshable
{
   void refresh();
}
