package app.ui;

import com.fennevel.R;

/**
 * Raw resources of the app (aapt R ids).
 */
public final class RawIds {

    private RawIds() {
    }

    public static final int scraper_sample = R.raw.scraper_sample;
}
