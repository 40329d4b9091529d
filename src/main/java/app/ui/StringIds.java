/*
 * Holds string resource ids as int constants, four as literal values and three copied from the
 * generated R class.
 */
package app.ui;

import com.fennevel.R;

public abstract class StringIds {

    public static final int primaryId = 2131886081;
    public static final int secondaryId = 2131886082;

    public static final int tertiaryId = 2131886216;
    public static final int quaternaryId = 2131886217;

    public static final int notification_channel_default_id = R.string.notification_channel_default_id;
    public static final int rateMessage = R.string.rateMessage;
    public static final int rateTitle = R.string.rateTitle;
}
