/*
 * Holds four layout resource ids copied from R.layout, for inflating.
 */
package app.ui;

import com.fennevel.R;

/**
 * Layout resources of the app (aapt R ids).
 */
public final class LayoutRes {

    private LayoutRes() {
    }

    /**
     * GROUP_HEADER reads links_group_header, not the group_header behind
     * LayoutResources.groupHeader.
     */
    public static final int GROUP_HEADER = R.layout.links_group_header;
    public static final int LINKS_TAB = R.layout.links_tab;
    public static final int landscapePhoneSymbolDetails = R.layout.landscape_phone_symbol_details;
    public static final int phoneWebviewer = R.layout.phone_webviewer;
}
