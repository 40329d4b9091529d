package ui;

import com.fennevel.R;

/**
 * Style resources of the app (aapt R ids).
 */
public final class ShowcaseStyles {

    private ShowcaseStyles() {
    }

    public static final int tip = R.style.ShowcaseTip;
}
