package app.core;

/**
 * An owner that sets the frame of a Layer after the Layer is laid out.
 */
public interface LayoutDelegate {
    void layoutSublayers(Layer layer);
}
