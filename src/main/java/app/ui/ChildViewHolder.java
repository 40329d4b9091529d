/*
 * Holds one list row's views and data. applyIcon sizes the icon to a square of the title's text
 * size (42.5 px text gives 42 by 42 bounds) and sets it, or clears the title's left drawable when
 * the icon is null.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

public class ChildViewHolder {
    public Drawable icon;
    public String label;
    public View row;
    public View badge;
    public View colorBar;
    public TextView titleView;
    public TextView subtitleView;

    public void applyIcon() {
        if (this.icon != null) {
            int textSize = (int) this.titleView.getTextSize();
            this.icon.setBounds(0, 0, textSize, textSize);
        }
        this.titleView.setCompoundDrawables(this.icon, null, null, null);
    }
}
