/*
 * Holds layout resource ids as int constants, one as a literal value and the rest copied from the
 * generated R class.
 */
package app.ui;

import com.fennevel.R;

public abstract class LayoutIds {

    public static final int layoutId = 2131820549;

    public static final int dialog_accept = R.layout.dialog_accept;
    public static final int expandable_list_dialog = R.layout.expandable_list_dialog;
    public static final int fragment_chart_period = R.layout.fragment_chart_period;
    public static final int fragment_scraper_test = R.layout.fragment_scraper_test;
}
