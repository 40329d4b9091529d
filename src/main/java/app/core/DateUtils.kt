/*
 * Converts between Dates, epoch seconds and milliseconds, offsets dates by seconds and compares
 * calendar days, with top-level Kotlin extensions delegating to the same functions.
 */
package app.core

import java.util.Calendar
import java.util.Date

/**
 * Utility functions for working with java.util.Date, etc
 */
object DateUtils {

    @JvmStatic
    fun secondsToDate(seconds: Double): Date {
        // Fractional seconds are truncated before scaling, so 1.9 gives the same Date as 1.
        return Date((seconds.toLong() * 1000))
    }

    @JvmStatic
    fun secondsToDate(seconds: Long): Date = secondsToDate(seconds.toDouble())

    @JvmStatic
    fun secondsFromNow(seconds: Double): Date {
        return secondsSince(seconds, Date())
    }

    @JvmStatic
    fun secondsFromNow(seconds: Int): Date = secondsFromNow(seconds.toDouble())

    @JvmStatic
    fun secondsSince(seconds: Double, sinceDate: Date): Date {
        return Date(seconds.toLong() * 1000 + sinceDate.time)
    }

    @JvmStatic
    fun minDate(barDate: Date, date: Date?): Date? {
        // A null date yields barDate; on equal times date is returned, since before is strict.
        return if (date == null || barDate.before(date)) barDate else date
    }

    @JvmStatic
    fun isSameDay(date1: Date?, date2: Date?): Boolean {
        // Equal times, or both null, count as the same day.
        if (date1 == date2) {
            return true
        }
        if (date1 == null || date2 == null) {
            return false
        }
        // Fields are compared in the default Calendar's time zone.
        val cal1 = Calendar.getInstance()
        cal1.time = date1
        val cal2 = Calendar.getInstance()
        cal2.time = date2
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)
    }

    @JvmStatic
    fun toMillis(date: Date?): Long = date?.time ?: 0L

    @JvmStatic
    fun toSeconds(date: Date?): Double = toMillis(date) / 1000.0

}

fun getCalendarAt(cal: Calendar, date: Date): Calendar = CalendarUtils.calendarAt(cal, date)

fun Double.secondsFromNow(): Date = DateUtils.secondsFromNow(this)

fun Date.toMillis(): Long = DateUtils.toMillis(this)
