package app.ui;

/**
 * Resource id constant. A changed value resolves a different layout.
 */
public abstract class LayoutIds {

    public static final int layoutId = 2131820549;
}
