/*
 * Listener interface with two hooks: one takes no arguments, and one receives the ListEntry it
 * concerns.
 */
package app.feed;

public interface RowCallback {
	void onCleared();
	void onItemChanged(ListEntry item);
}
