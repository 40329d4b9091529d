/*
 * Checks the market session a Symbol derives from its code: the London session's zone, its open or
 * closed answer at minutes built in that zone, and the zones given to .KL and .JK codes.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketHoursTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    /**
     * Builds a minute in December 2026 in the given zone; clear() zeroes the seconds and
     * milliseconds first, so at(tz, 16, 8, 1) is exactly 08:01:00 London time on 16 December.
     */
    private static Date at(TimeZone tz, int day, int hour, int minute) {
        Calendar c = new GregorianCalendar(tz);
        c.clear();
        c.set(2026, Calendar.DECEMBER, day, hour, minute);
        return c.getTime();
    }

    @Test
    public void londonSessionOpensAndClosesOnItsOwnClock() {
        // The session comes from the ".L" code alone.
        BarSource london = new Symbol(-1, "VOD.L", "Vodafone").getMarketSession();
        TimeZone tz = london.getTimeZone();
        assertEquals("Europe/London", tz.getID());

        // Wednesday 16 Dec 2026: regular hours 08:00-16:30 London time
        assertFalse(london.isOpenAt(at(tz, 16, 7, 59)));
        // Each check sits one minute inside or outside 08:00 and 16:30, so the exact boundary
        // minutes stay untested.
        assertTrue(london.isOpenAt(at(tz, 16, 8, 1)));
        assertTrue(london.isOpenAt(at(tz, 16, 16, 29)));
        assertFalse(london.isOpenAt(at(tz, 16, 16, 31)));
        // Saturday 19 Dec 2026 at noon
        assertFalse(london.isOpenAt(at(tz, 19, 12, 0)));

        // Kuala Lumpur and Jakarta each get their own zone
        assertEquals("Asia/Kuala_Lumpur", new Symbol(-1, "1155.KL", null).getMarketSession().getTimeZone().getID());
        // Only the zone ids are compared for these two codes, not their trading hours.
        assertEquals("Asia/Jakarta", new Symbol(-1, "BBCA.JK", null).getMarketSession().getTimeZone().getID());
    }
}
