/*
 * Callback contract for EventBus subscribers, receiving each published Event.
 */
package app.core;

public interface Listener  {
    void onEvent (Event newsItem);
}
