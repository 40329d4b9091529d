// Stand-in for com.handmark.pulltorefresh.library.R (the resource class of the pull-to-refresh
// library, not on Maven Central): the library's resources live in the app's src/main/res
// (values/pulltorefresh.xml, layout/pull_to_refresh_header.xml, anim/slide_*, drawable/indicator_*,
// drawable/default_ptr_rotate), so each field names the app's aapt id, as a library R does in a
// merged build.
package com.handmark.pulltorefresh.library;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int slide_in_from_bottom = com.fennevel.R.anim.slide_in_from_bottom;
        public static final int slide_in_from_top = com.fennevel.R.anim.slide_in_from_top;
        public static final int slide_out_to_bottom = com.fennevel.R.anim.slide_out_to_bottom;
        public static final int slide_out_to_top = com.fennevel.R.anim.slide_out_to_top;
    }

    public static final class dimen {
        public static final int header_footer_left_right_padding = com.fennevel.R.dimen.header_footer_left_right_padding;
        public static final int header_footer_top_bottom_padding = com.fennevel.R.dimen.header_footer_top_bottom_padding;
        public static final int indicator_internal_padding = com.fennevel.R.dimen.indicator_internal_padding;
    }

    public static final class drawable {
        public static final int indicator_arrow = com.fennevel.R.drawable.indicator_arrow;
        public static final int indicator_arrow_up = com.fennevel.R.drawable.indicator_arrow_up;
        public static final int default_ptr_rotate = com.fennevel.R.drawable.default_ptr_rotate;
        public static final int indicator_bg_bottom = com.fennevel.R.drawable.indicator_bg_bottom;
        public static final int indicator_bg_top = com.fennevel.R.drawable.indicator_bg_top;
    }

    public static final class id {
        public static final int pull_to_refresh_image = com.fennevel.R.id.pull_to_refresh_image;
        public static final int pull_to_refresh_sub_text = com.fennevel.R.id.pull_to_refresh_sub_text;
        public static final int pull_to_refresh_text = com.fennevel.R.id.pull_to_refresh_text;
    }

    public static final class layout {
        public static final int pull_to_refresh_header = com.fennevel.R.layout.pull_to_refresh_header;
    }

    public static final class string {
        public static final int pull_to_refresh_from_bottom_pull_label = com.fennevel.R.string.pull_to_refresh_from_bottom_pull_label;
        public static final int pull_to_refresh_from_bottom_refreshing_label = com.fennevel.R.string.pull_to_refresh_from_bottom_refreshing_label;
        public static final int pull_to_refresh_from_bottom_release_label = com.fennevel.R.string.pull_to_refresh_from_bottom_release_label;
        public static final int pull_to_refresh_pull_label = com.fennevel.R.string.pull_to_refresh_pull_label;
        public static final int pull_to_refresh_refreshing_label = com.fennevel.R.string.pull_to_refresh_refreshing_label;
        public static final int pull_to_refresh_release_label = com.fennevel.R.string.pull_to_refresh_release_label;
    }

    public static final class styleable {
        public static final int[] PullToRefresh = com.fennevel.R.styleable.PullToRefresh;
        public static final int PullToRefresh_ptrDrawable = com.fennevel.R.styleable.PullToRefresh_ptrDrawable;
        public static final int PullToRefresh_ptrHeaderBackground = com.fennevel.R.styleable.PullToRefresh_ptrHeaderBackground;
        public static final int PullToRefresh_ptrHeaderSubTextColor = com.fennevel.R.styleable.PullToRefresh_ptrHeaderSubTextColor;
        public static final int PullToRefresh_ptrHeaderTextAppearance = com.fennevel.R.styleable.PullToRefresh_ptrHeaderTextAppearance;
        public static final int PullToRefresh_ptrHeaderTextColor = com.fennevel.R.styleable.PullToRefresh_ptrHeaderTextColor;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = com.fennevel.R.styleable.PullToRefresh_ptrSubHeaderTextAppearance;
    }
}
