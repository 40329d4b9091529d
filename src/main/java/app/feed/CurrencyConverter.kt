/*
 * Keeps the exchange rate for the currency chosen in Settings2, starting from the last stored
 * value and refreshing it from a CSV download on a timer. Creating an instance starts a background
 * thread that schedules a Timer whose first run is immediate. Each timer run spawns another thread
 * that calls fetchRate. fetchRate writes the rate field and the stored property, then publishes
 * CurrencyRateUpdatedNotification on EventBus. getOrCreateInstance keeps one shared instance,
 * created under a class lock.
 */
package app.feed

import android.os.Process
import android.util.Log
import app.core.CsvParser
import app.core.EventBus
import app.core.NumberUtils
import app.core.NumberUtils as NumberParser
import app.core.StringLoader
import java.util.Timer
import java.util.TimerTask

/**
 *  CurrencyConverter holds the USD exchange rate of the selected currency and
 *  refreshes it periodically in the background.
 *
 *  If the selected currency is USD, the rate is 1.
 */
class CurrencyConverter {

    /**
     * Volatile because refresh threads write the rate while getRate may read it on any other
     * thread. It starts from the stored property, so after a restart the last fetched rate is used
     * until a new download ends.
     */
    @Volatile
    private var rate: Double = NumberUtils.parseDouble(AppProperties.getStringOrDefault("currencyConvert.rate", "1.0"))

    init {
        Thread {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            scheduleRateTimer()
        }.start()
    }

    /**
     *  fetch fresh rate immediately on a currently running thread
     */
    fun refreshNow() {
        // Calls fetchRate directly, so the download runs on the caller's own thread.
        fetchRate()
    }

    fun getRate(): Double {
        return rate
    }

    /**
     *  schedule rate refresh to occur every `currency.rate.interval` seconds
     */
    fun scheduleRateTimer() {
        // The period is the interval property in seconds times 1000. The default "600" gives
        // 600000 ms, a refresh every ten minutes, and the first run has no delay.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                this@CurrencyConverter.refreshInBackground()
            }
        }, 0, NumberUtils.parseLong( AppProperties.getStringOrDefault("currency.rate.interval", "600")) * 1000)
    }


    /**
     *  download rate from a website
     */
    fun fetchRate() {
        if (Settings2.currencyCode == "USD") {
            this.rate = 1.0
            AppProperties.setString("currencyConvert.rate", "1.0")
        } else {
            val defaultUrl = "https://download.finance.yahoo.com/d/quotes.csv?s=+USD%s=X&f=nl1"
            // The currency code fills the %s placeholder of the configured URL, or of the default
            // URL when none is configured.
            val currencyConvUrl = String.format(AppProperties.getString("currencyRateCsv.URL") ?: defaultUrl, Settings2.currencyCode)
            val rateText = StringLoader.loadStringWithSslDebug(currencyConvUrl)
            if (rateText != null) {
                val csvRecords = CsvParser.parseCsv(rateText)
                // Each row with at least two fields sets the rate from its second field, so when
                // several rows qualify the last one wins. A null download changes neither the
                // field nor the stored value.
                for (row in csvRecords) {
                    val highLow = row as List<String>
                    if (highLow.size < 2) continue
                    val s = String.format("New Rate: %s", highLow[1])
                    Log.i("StdLog", s)

                    this.rate = NumberUtils.parseDouble(highLow[1])

                    AppProperties.setString("currencyConvert.rate", highLow[1])
                }
            }
        }

        // Published after every attempt, even when the download returned nothing and the rate is
        // unchanged.
        EventBus.getInstance().publish("CurrencyRateUpdatedNotification", this)
    }

    fun refreshInBackground() {
        Thread {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            this@CurrencyConverter.refreshNow()
        }.start()
    }

    companion object {
        private var instance: CurrencyConverter? = null

        @JvmStatic
        fun getInstance(): CurrencyConverter? {
            return instance
        }

        @JvmStatic
        fun setInstance(pInstance: CurrencyConverter?) {
            instance = pInstance
        }

        /**
         * return single instance of CurrencyConverter
         */
        @JvmStatic
        fun obtainInstance(): CurrencyConverter? {
            return getOrCreateInstance()
        }

        fun getOrCreateInstance(): CurrencyConverter? {
            synchronized(CurrencyConverter::class.java) {
                if (instance == null) {
                    val converter = CurrencyConverter()
                    converter.refreshInBackground() // populate the rate immediately
                    instance = converter
                }
            }
            return instance
        }


    }

}
