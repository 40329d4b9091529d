/*
 * Lazily creates and caches one Gregorian calendar and one en-US POSIX locale, and builds the
 * calendar on that locale.
 */
package app.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public abstract class CalendarHolder {
    private static Calendar calendar;
    private static Locale locale;

    public static Calendar getCalendar() {
        if (calendar == null) calendar = new GregorianCalendar(getLocale());

        return calendar;
    }

    public static Locale getLocale() {
        if (locale == null) locale = new Locale("en", "US", "POSIX");

        return locale;
    }
}
