// Stand-in for the listener of the floating bubble manager (a fork of recruit-lifestyle's
// FloatingView library, not on Maven Central), under the name its caller uses.
package app.bubble;

public interface BubbleCallback {
    /** The bubble was dragged onto the bottom edge and removed. */
    void onBubbleClosed();

    /** The bubble moved (dragging = finger still down); x, y are its window position in px. */
    void onPositionChanged(boolean dragging, int x, int y);
}
