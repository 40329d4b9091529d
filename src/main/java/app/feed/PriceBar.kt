/*
 * Holds one bar of OHLC prices, volume and an optional date, and renders it as a single
 * UTC-stamped line for logs and toString.
 */
package app.feed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class PriceBar {
    var open: Double = 0.toDouble()
    var high: Double = 0.toDouble()
    var low: Double = 0.toDouble()
    var close: Double = 0.toDouble()
    var volume: Long = 0
    var date: Date? = null

    fun describe(): String {
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
        df.timeZone = TimeZone.getTimeZone("UTC")
        // A missing date prints as the epoch rather than failing.
        val ts = df.format(date ?: Date(0))
        return String.format("%s O:%f H:%f L:%f C:%f V:%d", ts, open, high, low, close, volume)
    }

    override fun toString(): String {
        return describe()
    }
}
