/*
 * Builds a new Gregorian calendar that uses the given calendar's time zone and is set to the given
 * instant.
 */
package app.core;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class CalendarUtils {

	public static Calendar calendarAt(Calendar cal, Date date) {
		Calendar ret = new GregorianCalendar(cal.getTimeZone());
		ret.setTime(date);
		return ret;
	}
}
