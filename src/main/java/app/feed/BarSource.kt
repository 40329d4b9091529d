/*
 * Models one market's trading hours in its own time zone, and answers whether a moment falls on a
 * trading day, inside the regular session or inside the extended session. Each boundary method
 * passes getCalendar's per-thread calendar and the date to getCalendarAt. It then sets the local
 * hour and minute on the result and zeroes seconds and milliseconds. The extendedOpen,
 * extendedClose, regularOpen and regularClose properties return values stored by refreshCache,
 * which recomputes them from the current time once the shared check interval has passed. The
 * companion builds instances from a JSON table keyed by exchange code and also offers an
 * always-open fallback.
 */
package app.feed

import android.util.Log
import app.core.JsonConverter
import app.core.NumberUtils
import app.core.getCalendarAt
import app.core.secondsFromNow
import app.core.toMillis
import app.core.NumberUtils as NumberParser
import app.core.DateUtils
import app.feed.AppProperties.getStringOrDefault
import app.ui.CrashReporter
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Hours and minutes are local to tz. The extended values are optional and null becomes -1, and an
 * extended hour of -1 makes the extended boundary methods fall back to the regular boundary.
 */
class BarSource(
    tz: String,
    openHour: Int,
    openMinute: Int,
    closeHour: Int,
    closeMinute: Int,
    extendedOpenHour: Int?,
    extendedOpenMinute: Int?,
    extendedCloseHour: Int?,
    extendedCloseMinute: Int?
) {

    /**
     * An unknown ID gives GMT, as TimeZone.getTimeZone does, so boundaries for an unrecognised tz
     * are computed in GMT.
     */
    val timeZone: TimeZone =
        TimeZone.getTimeZone(tz)
    val openHour: Int
    val openMinute: Int
    val closeHour: Int
    val closeMinute: Int
    val extendedOpenHour: Int
    private val extendedOpenMinute: Int
    val extendedCloseHour: Int
    private val extendedCloseMinute: Int

    /**
     * When true, isTradingDayAt counts every day, weekends included, as a trading day, but the
     * hour checks in isOpenAt still apply.
     */
    var alwaysOpen = false
    /**
     * Epoch milliseconds of the last refreshCache recomputation. Any value of zero or below,
     * including the initial -1, forces the next call to recompute.
     */
    private var lastRefresh: Long

    init {
        this.openHour = openHour
        this.openMinute = openMinute
        this.closeHour = closeHour
        this.closeMinute = closeMinute
        this.extendedOpenHour = extendedOpenHour ?: -1
        this.extendedOpenMinute = extendedOpenMinute ?: -1
        this.extendedCloseHour = extendedCloseHour ?: -1
        this.extendedCloseMinute = extendedCloseMinute ?: -1
        this.lastRefresh = -1
    }

    /**
     * Creation time of calendarCache; getCalendar replaces the ThreadLocal once this is more than
     * an hour old.
     */
    private var calendarCreated: Date? = null
    private var calendarCache: ThreadLocal<Calendar>? = null

    /**
     * Zero-epoch placeholders until the first refreshCache. They are read only through the getters
     * below, which refresh first.
     */
    private var cachedExtendedClose: Date = Date(0)
    private var cachedExtendedOpen: Date = Date(0)
    private var cachedRegularClose: Date = Date(0)
    private var cachedRegularOpen: Date = Date(0)

    /**
     * Both ends are exclusive. The boundaries are the cached ones from the last refresh, and the
     * trading-day test uses the current time rather than date.
     */
    private fun isExtendedOpenAt(date: Date): Boolean {
        val ts: Long = date.time
        return isTradingDay && ts < extendedClose.time && ts > extendedOpen.time
    }

    val isTradingDay: Boolean
        get() = isTradingDayAt(Date())

    // Only Saturday and Sunday are non-trading days, taken in the market's own time zone.
    fun isTradingDayAt(date: Date): Boolean {
        val day = getCalendarAt(getCalendar(), date).get(Calendar.DAY_OF_WEEK)
        return alwaysOpen || !(day == Calendar.SATURDAY || day == Calendar.SUNDAY)
    }

    val isOpenNow: Boolean
        get() = isOpenAt(Date())

    /**
     * Both ends are exclusive: with open 09:30, exactly 09:30:00.000 is not open but 09:30:00.001
     * is. The boundaries are built fresh for the date's own day, not taken from the cache.
     */
    fun isOpenAt(date: Date): Boolean {
        val ts: Long = date.time
        // The date is compared against the session of its own day.
        return isTradingDayAt(date) && ts < closeAt(date).time && ts > openAt(date).time
    }

    /**
     * Same result as isOpenNow, exposed as a function.
     */
    fun isOpen(): Boolean = isOpenNow

    // Midnight of the date's day in the market's time zone
    fun toDay(d: Date): Date {
        val calendar = getCalendarAt(getCalendar(), d)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        return calendar.time
    }

    // Start of the trading session (extended when the market has one) on the date's day
    fun getSessionStart(d: Date): Date = extendedOpenAt(d)

    /**
     * Starts at index 1, so bar 0 is never included. Null bars and bars without a date are
     * skipped, and a barCount of 0 or 1 gives an empty list.
     */
    fun collectDates(pb: PriceBars): ArrayList<Date> {
        val result = ArrayList<Date>(10)
        val barCount = pb.barCount
        for (i in 1 until barCount) {
            val bar = pb.getBar(i)
            bar?.date?.let { result.add(it) }
        }
        return result
    }

    /**
     * Same walk as collectDates, but maps each bar date to the regular close of that bar's day, so
     * several bars from one day yield repeated equal close times.
     */
    fun collectCloseTimes(pb: PriceBars): ArrayList<Date> {
        val result = ArrayList<Date>(10)
        val barCount = pb.barCount
        for (i in 1 until barCount) {
            val bar = pb.getBar(i)
            bar?.date?.let { result.add(closeAt(it)) }
        }
        return result
    }

    // Recomputes today's session boundaries at most once per check interval
    fun refreshCache() {
        // The interval lives in the companion, so all instances share it, and it is read once. The
        // property value is in seconds and is multiplied by 1000, so the default 600 gives 600000
        // ms.
        if (cacheIntervalMs < 0) {
            cacheIntervalMs = NumberUtils.parseLong(
                AppProperties.getStringOrDefault(
                    "isTradingHoursCheckInterval",
                    "600"
                )
            ) * 1000
        }

        val newTimestamp = Date().time
        val last = lastRefresh
        // With the default interval: after a refresh at t, a call at t + 300 s reuses the cache
        // and a call at t + 601 s recomputes. The test is strictly greater, so exactly 600000 ms
        // later still reuses.
        if (last <= 0 || newTimestamp - last > cacheIntervalMs) {
            // All four boundaries are taken from the current day, so after local midnight the
            // cache holds the previous day's values until the interval elapses.
            val now = Date()
            cachedRegularClose = closeToday()
            cachedRegularOpen = openToday()
            cachedExtendedClose = extendedCloseAt(now)
            cachedExtendedOpen = extendedOpenAt(now)
            lastRefresh = newTimestamp
        }
    }

    // Calendars are kept per thread and rebuilt once they are older than an hour
    fun getCalendar(): Calendar {
        // Locking on the instance makes the age check and the ThreadLocal swap happen together.
        // Swapping the ThreadLocal gives each thread a new calendar on its next call.
        synchronized(this) {
            val tx = calendarCreated
            if (calendarCache == null || tx == null || tx.before(DateUtils.secondsFromNow(-3600.0))) {
                calendarCreated = Date()
                calendarCache = object : ThreadLocal<Calendar>() {
                    override fun initialValue(): Calendar {
                        return GregorianCalendar(timeZone)
                    }
                }
            }

            // initialValue builds a GregorianCalendar in timeZone, so the null branch below only
            // logs and returns a calendar that is not stored for the thread.
            var result: Calendar? = calendarCache!!.get()
            if (result != null) {
                return result
            }
            CrashReporter.logError("Gregorian Calendar should not be null")
            result = GregorianCalendar(timeZone)
            return result
        }
    }

    fun extendedCloseAt(d: Date): Date {
        // Only the hour is tested for the -1 marker. With no extended session the regular close is
        // returned, so the extended window equals the regular one.
        if (extendedCloseHour == -1) {
            Log.i("MTZ", "createExtMarketClose: extended hours not supported for region")
            return closeAt(d)
        }

        val calendar: Calendar = getCalendarAt(getCalendar(), d)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MINUTE, extendedCloseMinute)
        calendar.set(Calendar.HOUR_OF_DAY, extendedCloseHour)
        return calendar.time
    }

    fun extendedOpenAt(d: Date): Date {
        // Mirrors extendedCloseAt: an hour of -1 falls back to the regular open.
        if (extendedOpenHour == -1) {
            Log.i("MTZ", "createExtMarketClose: extended hours not supported for region")
            return openAt(d)
        }

        val calendar = getCalendarAt(getCalendar(), d)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MINUTE, extendedOpenMinute)
        calendar.set(Calendar.HOUR_OF_DAY, extendedOpenHour)
        return calendar.time
    }

    /**
     * Example: with close 16:00, any time on a given local day yields 16:00:00.000 of that day,
     * even when the input is later than that.
     */
    fun closeAt(d: Date): Date {
        val calendar = getCalendarAt(getCalendar(), d)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MINUTE, closeMinute)
        calendar.set(Calendar.HOUR_OF_DAY, closeHour)
        return calendar.time
    }

    /**
     * Same construction as closeAt, using the open hour and minute.
     */
    fun openAt(d: Date): Date {
        val calendar = getCalendarAt(getCalendar(), d)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MINUTE, openMinute)
        calendar.set(Calendar.HOUR_OF_DAY, openHour)
        return calendar.time
    }

    /**
     * Computed fresh on each call, unlike regularClose, which may return a value up to one check
     * interval old.
     */
    fun closeToday(): Date {
        return closeAt(Date())
    }

    fun openToday(): Date {
        return openAt(Date())
    }

    /**
     * Each of these getters calls refreshCache first, so the returned date is at most one check
     * interval old and describes the day of the last recomputation.
     */
    val extendedClose: Date
        get() {
            refreshCache()
            return cachedExtendedClose
        }

    val extendedOpen: Date
        get() {
            refreshCache()
            return cachedExtendedOpen
        }

    val regularClose: Date
        get() {
            refreshCache()
            return cachedRegularClose
        }

    val regularOpen: Date
        get() {
            refreshCache()
            return cachedRegularOpen
        }

    fun wasUpdatedInSession(lastUpdated: Date, now: Date): Boolean {
        // If this is the open session but it hasn't opened yet, it was updated in a previous
        // session
        return if (lastUpdated.before(openAt(now))) {
            // Before today's open, the current session began at yesterday's close. That close is
            // found from now minus 24 hours. Example: open 09:30, now
            // 08:00, last update yesterday 17:00 after a 16:00 close gives true.
            lastUpdated.after(closeAt(Date(now.time - 86400000L)))
        } else {
            // Once lastUpdated is at or after today's open, it counts only if it is after today's
            // close. With close 16:00, an update at 15:00 gives false and one at 16:05 gives true.
            lastUpdated.after(closeAt(now))
        }

    }

    /**
     * Goes through isExtendedOpenAt, so it uses the cached extended boundaries.
     */
    val isExtendedOpenNow: Boolean
        get() = isExtendedOpenAt(Date())

    companion object Registry {
        // -1 means not yet read; refreshCache fills it on first use by any instance.
        private var cacheIntervalMs: Long = -1

        // Built on first access from the property, falling back to the inline table. Each code in
        // an entry's ex list maps to the same BarSource, and a code listed in two entries keeps
        // the later one.
        private val marketMap: MutableMap<String, BarSource> by lazy {
            val result = HashMap<String, BarSource>()
            val data = JsonConverter.deserialize(
                AppProperties.getStringOrDefault(
                    "marketTimeZoneDefs.V3",
                    """[
                {"tz":"America/Buenos_Aires", "oh":11, "om":0, "ch":17, "cm":0, "ex":["BA"]},
                {"tz":"Europe/Vienna", "oh":9, "om":15, "ch":17, "cm":35, "ex":["VI"]},
                {"tz":"Australia/Sydney", "oh":10, "om":0, "ch":16, "cm":0, "ex":["AX"]},
                {"tz":"America/Sao_Paulo", "oh":10, "om":0, "ch":17, "cm":0, "ex":["SA"]},
                {"tz":"Asia/Shanghai", "oh":9, "om":30, "ch":15, "cm":0, "ex":["SS", "SZ"]},
                {"tz":"Europe/Copenhagen", "oh":8, "om":30, "ch":17, "cm":0, "ex":["CO"]},
                {"tz":"Europe/Paris", "oh":9, "om":0, "ch":17, "cm":30, "ex":["PA"]},
                {"tz":"CET", "oh":7, "om":30, "ch":16, "cm":0, "ex":["BE", "BM", "DU", "F", "HM", "HA", "MU", "SG", "DE"]},
                {"tz":"Asia/Hong_Kong", "oh":9, "om":0, "ch":16, "cm":0, "ex":["HK"]},
                {"tz":"Asia/Calcutta", "oh":9, "om":0, "ch":15, "cm":30, "ex":["BO", "NS"]},
                {"tz":"Asia/Jakarta", "oh":9, "om":30, "ch":16, "cm":0, "ex":["JK"]},
                {"tz":"Asia/Tel_Aviv", "oh":9, "om":45, "ch":17, "cm":15, "ex":["TA"]},
                {"tz":"Europe/Rome", "oh":8, "om":0, "ch":17, "cm":40, "ex":["MI"]},
                {"tz":"Asia/Seoul", "oh":9, "om":0, "ch":15, "cm":0, "ex":["KS", "KQ"]},
                {"tz":"America/Mexico_City", "oh":8, "om":30, "ch":15, "cm":0, "ex":["MX"]},
                {"tz":"Europe/Amsterdam", "oh":9, "om":0, "ch":17, "cm":30, "ex":["AS"]},
                {"tz":"NZ", "oh":9, "om":0, "ch":16, "cm":0, "ex":["NZ"]},
                {"tz":"Europe/Oslo", "oh":10, "om":0, "ch":16, "cm":10, "ex":["OL"]},
                {"tz":"Europe/Helsinki","oh":10,"om":0,"ch":18,"cm":25,"ex":["HE"]},
                {"tz":"Asia/Singapore", "oh":8, "om":30, "ch":17, "cm":6, "ex":["SI"]},
                {"tz":"Europe/Madrid", "oh":8, "om":30, "ch":17, "cm":30, "ex":["BC", "BI", "MF", "MC", "MA"]},
                {"tz":"Europe/Stockholm", "oh":9, "om":0, "ch":17, "cm":30, "ex":["ST"]},
                {"tz":"MET", "oh":9, "om":0, "ch":17, "cm":30, "ex":["SW"]},
                {"tz":"Asia/Taipei", "oh":9, "om":0, "ch":13, "cm":30, "ex":["TW", "TWO"]},
                {"tz":"Europe/London", "oh":8, "om":0, "ch":16, "cm":30, "ex":["L"]},
                {"tz":"America/Chicago", "oh":7, "om":20, "ch":14, "cm":0, "ex":["CBT", "CME"]},
                {"tz":"Asia/Tokyo", "oh":9, "om":0, "ch":15, "cm":0, "ex":["JP", "T"]},
                {"tz":"Asia/Kuala_Lumpur", "oh":8, "om":30, "ch":17, "cm":0, "ex":["KL"]},
                {"tz":"America/New_York", "oh":9, "om":30, "ch":16, "cm":0, "eoh":4, "eom":0, "ech":20, "ecm":0,  "ex":["", "<DEFAULT>"]}
                ]"""
                )
            )
            // A payload that is not a list yields an empty map, so every lookup then returns null.
            val market = data as? List<*> ?: ArrayList<Any>()
            for (item in market) {
                // Each entry must be a map with a string tz. The four regular fields go through
                // NumberUtils.toInt, while the extended fields are cast directly and are null when
                // absent.
                val itemMap = item as Map<*, *>
                val tz = itemMap["tz"] as String
                val oh = NumberUtils.toInt(itemMap["oh"] as Number?)
                val om = NumberUtils.toInt(itemMap["om"] as Number?)
                val ch = NumberUtils.toInt(itemMap["ch"] as Number?)
                val cm = NumberUtils.toInt(itemMap["cm"] as Number?)
                val eoh = itemMap["eoh"] as Int?
                val eom = itemMap["eom"] as Int?
                val ech = itemMap["ech"] as Int?
                val ecm = itemMap["ecm"] as Int?
                val zone = BarSource(tz, oh, om, ch, cm, eoh, eom, ech, ecm)
                // An entry without an ex list is built but never registered.
                val exch = itemMap["ex"] as? List<String>
                if (exch != null) {
                    for (exchangeCode in exch) {
                        result[exchangeCode] = zone
                    }
                }
            }
            result
        }

        // Fallback market that is treated as always open
        private val default: BarSource by lazy {
            // Open 00:00 to 23:59 with alwaysOpen, so every day is a trading day. isOpenAt is
            // still false outside that exclusive window, for example at exactly 00:00:00 or at
            // 23:59:30.
            BarSource("America/New_York",
                0, 0, 23, 59,
                null, null, null, null)
                    .apply { alwaysOpen = true  }
        }

        @JvmStatic
        fun instance(): BarSource {
            return default
        }

        @JvmStatic
        fun lookup(exchangeCode: String): BarSource? {
            // An unknown code falls back to the <DEFAULT> entry, which in the inline table is the
            // New York market, also reachable with an empty code. Returns null only if the loaded
            // table has no <DEFAULT> entry.
            val barSource = marketMap[exchangeCode]
            return if (barSource == null) {
                marketMap["<DEFAULT>"]
            } else {
                barSource
            }
        }
    }

}
