/*
 * Fetches OHLC bars for one symbol and bar range over HTTP and appends them to a caller-supplied
 * PriceBars, optionally refreshing the symbol's quote in parallel. load fills a URL template from
 * app properties, resets the shared calendar to the market time zone, enqueues the bar request
 * and, when the previous close is stale, a quote request, then blocks on a CountDownLatch sized to
 * the number of requests. Each callback reads the body on the network thread and hands the work to
 * the app's async executor, counting the latch down once for each enqueued request on every path.
 * parseBars turns JSON rows into PriceBar objects, reorders them and marks boundaries.
 */
package api.splits

import app.chart.loader.BasePriceDataLoader
import app.chart.loader.ChartLoader
import app.core.DateUtils
import app.core.EventBus
import app.core.JsonConverter
import app.core.JsonNode
import app.core.NumberUtils
import app.data2.Logger2
import app.data2.SymbolListQuoteFetcher
import app.feed.AppProperties
import app.feed.BarRange
import app.feed.PriceBar
import app.feed.PriceBars
import app.feed.Symbol
import app.ui.CrashReporter
import app.util.CalendarHolder
import com.fennevel.StockSpyApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Loads OHLC price bars from the chart API and, when needed, refreshes the latest quote.
 */
class PolyChartDataLoader : BasePriceDataLoader(), ChartLoader {

    /**
     * Completes the bar request: every outcome counts the latch down once, either directly on
     * failure or error, or from the finally block of the async parse task.
     */
    internal class PriceBarsCallback(
        private val latch: CountDownLatch,
        private val url: String,
        private val owner: PolyChartDataLoader,
        private val time: Long,
        private val priceBars: PriceBars,
        private val range: BarRange,
        private val symbol: Symbol
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            Logger2.logErrorWithThrowable("SSPAPIChrtDataLd", "onFailure: ", e)
            latch.countDown()
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            // use closes the response when the block ends, so the body is read into a string here,
            // before the work moves to another thread.
            response.use { resp ->
                try {
                    for (header in resp.headers) {
                        Logger2.logInfo(
                            "SSPAPIChrtDataLd",
                            "onResponse: " + header.first + ": " + header.second
                        )
                    }

                    // A non-2xx status becomes an IOException so it takes the same catch path as
                    // other errors: latch released, error logged and reported.
                    if (!resp.isSuccessful) {
                        Logger2.logInfo("SSPAPIChrtDataLd", "requestPriceBars: Error loading response")
                        throw IOException("Unexpected code $resp")
                    }

                    val body = resp.body?.string() ?: ""
                    val appInstance = StockSpyApp.getInstance()
                    // Parsing runs on the app executor, and the countdown sits in finally so a
                    // parse exception still releases the thread waiting in load.
                    appInstance.executeAsync {
                        try {
                            owner.parseBars(time, url, 0, body, priceBars, range, symbol)
                        } finally {
                            latch.countDown()
                        }
                    }
                } catch (e: Throwable) {
                    latch.countDown()
                    Logger2.logErrorWithThrowable("SSPAPIChrtDataLd", "onResponse: error $url", e)
                    CrashReporter.create().report(RuntimeException("onResponse $url", e))
                }
            }
        }
    }

    /**
     * Runs on the app's async executor. time is the request start, so the first log measures
     * network time and parseStart measures only parsing. If no row survives, priceBars is left
     * unchanged.
     */
    private fun parseBars(
        time: Long,
        url: String?,
        retryCount: Int,
        responseContent: String?,
        priceBars: PriceBars,
        range: BarRange,
        symbol: Symbol
    ) {
        val requestElapsed = System.currentTimeMillis() - time
        Logger2.logInfo(
            "SSPAPIChrtDataLd",
            "price load took: " + requestElapsed / 1000.0 + " seconds " + url + " retry count " + retryCount
        )

        val parseStart = System.currentTimeMillis()
        // A null body returns before any parsing, leaving priceBars unchanged and skipping the
        // second timing log.
        if (responseContent == null) return

        val jsonObject = JsonNode(JsonConverter.deserialize(responseContent))

        val barList = ArrayList<PriceBar>()

        // The response is accepted either as an object holding a bars array or as a bare array of
        // rows.
        val barsNode = if (jsonObject.value is Map<*, *>) {
            jsonObject.select("bars").asList()
        } else {
            jsonObject.asList()
        }

        var zeroDataDetected = false
        // One JsonNode wrapper is reused, its value repointed at each row in turn.
        val resultObject = JsonNode(null)
        for (i in barsNode.indices) {
            resultObject.value = barsNode[i]
            val candle = PriceBar()
            var zeroClose = false

            // A row whose t is missing, non-numeric or 0 ends the whole loop, keeping only the
            // bars read before it; the failure is reported once after the loop.
            val timestampSeconds = resultObject.member("t").value as? Number
            if (timestampSeconds == null || timestampSeconds == 0) {
                zeroDataDetected = true
                break
            }

            // t is in seconds, so 1,700,000,000 becomes 1,700,000,000,000 ms for Date.
            candle.date = Date(NumberUtils.toLong(timestampSeconds) * 1000L)
            candle.open = NumberUtils.toDouble(resultObject.member("o").value as? Number)
            candle.high = NumberUtils.toDouble(resultObject.member("h").value as? Number)
            candle.low = NumberUtils.toDouble(resultObject.member("l").value as? Number)
            candle.close = NumberUtils.toDouble(resultObject.member("c").value as? Number)
            candle.volume = NumberUtils.toLong(resultObject.member("v").value as? Number)

            // A row with close exactly 0.0 is dropped but, unlike a bad timestamp, does not stop
            // the loop.
            if (candle.close == 0.0) {
                zeroClose = true
            }

            if (!zeroClose) {
                barList.add(candle)
            }
        }

        if (zeroDataDetected) {
            CrashReporter.logError("Failed loading bars for $url")
        }

        if (barList.isNotEmpty()) {
            // The list is reversed unless the property is set to false, and this happens before
            // the bars are appended and before updateFirstBar sees them.
            if (AppProperties.getBoolean("SSApiPolyChartDataLoader.needsReverse", true)) {
                barList.reverse()
            }

            // If bars is null nothing is appended, yet updateFirstBar and markBoundaries below
            // still run.
            priceBars.bars?.addAll(barList)

            var skipFirst = false
            // Both intraday ranges skip updateFirstBar; day, week and month ranges pass the parsed
            // list to it.
            if (range == BarRange.BarRangeIntraday || range == BarRange.BarRangeIntradayWeek) {
                skipFirst = true
            }
            if (!skipFirst) {
                updateFirstBar(symbol, range, barList)
            }

            markBoundaries(priceBars, range)
            // partial is set whenever at least one bar was kept.
            priceBars.partial = true
        } else {
            Logger2.logInfo("SSPAPIChrtDataLd", "Failed to load price bars for $symbol")
        }

        val parseElapsed = System.currentTimeMillis() - parseStart
        Logger2.logInfo(
            "SSPAPIChrtDataLd",
            "bar construction took " + parseElapsed / 1000.0 + " seconds " + url
        )
    }

    /**
     * Blocks the calling thread for up to the latch timeout. Exceptions are caught and logged
     * below, so callers see no throw, and a failed or timed-out load leaves priceBars with
     * whatever was appended by then.
     */
    override fun load(priceBars: PriceBars, symbol: Symbol, from: Date, r: BarRange) {
        try {
            // calendar is loader state from the base class; each load replaces it with a fresh one
            // in the symbol's market time zone.
            calendar = GregorianCalendar()
            calendar.timeZone = symbol.marketSession.timeZone

            // Unsupported symbols return before any request, so priceBars is untouched.
            if (!symbol.isSsApiSupported) {
                Logger2.logInfo(
                    "SSPAPIChrtDataLd",
                    "loadPriceBars_forSymbol_withStartDate_barRange: not supported " + symbol.getSymbolCode()
                )
                return
            }

            // The default template holds only {symbol}, {interval} and {query}; {from_date} and
            // {to_date} are filled only if a configured template contains them.
            var url = AppProperties.getProperty_defaultValue(
                "SSApiPolyChartDataLoader.url",
                "${StockSpyApi.getApiBaseUrl()}/ohlc/{symbol}/range/{interval}{query}"
            )

            val encodedSymbol = symbol.getEncodedUrlKey()

            url = url.replace("{symbol}", encodedSymbol)

            val formatter = SimpleDateFormat("yyyy-MM-dd", CalendarHolder.getLocale())

            // computeStartDate depends only on the range; from is used just for the 30-day checks
            // below.
            val startDateString = formatter.format(computeStartDate(r))
            url = url.replace("{from_date}", startDateString)

            // The end date is 86,400 seconds (one day) after now, formatted as yyyy-MM-dd.
            val nowString = formatter.format(DateUtils.secondsFromNow(60.0 * 60.0 * 24.0))
            url = url.replace("{to_date}", nowString)

            // Intraday uses 5-minute bars. If from is more than 30 days back (1000 × 60 × 60 × 24
            // × 30 = 2,592,000,000 ms), the bar limit is 8000; otherwise crypto and currency pairs
            // get 86400 and other symbols 500.
            if (r == BarRange.BarRangeIntraday) {
                url = url.replace("{interval}", "min")
                if (from.before(Date(System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 30)))) {
                    url = url.replace("{query}", "?multiplier=5&incsyn=false&barlimit=8000")
                } else if (symbol.isCrypto || symbol.isCurrencyPair) {
                    url = url.replace("{query}", "?multiplier=5&incsyn=false&barlimit=86400")
                } else {
                    url = url.replace("{query}", "?multiplier=5&incsyn=false&barlimit=500")
                }
            }

            // Intraday-week uses 30-minute bars, with a limit of 8000 when from is over 30 days
            // back and 5000 otherwise.
            if (r == BarRange.BarRangeIntradayWeek) {
                url = url.replace("{interval}", "min")
                if (from.before(Date(System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 30)))) {
                    url = url.replace("{query}", "?multiplier=30&incsyn=false&barlimit=8000")
                } else {
                    url = url.replace("{query}", "?multiplier=30&incsyn=false&barlimit=5000")
                }
            }

            if (r == BarRange.BarRangeDay) {
                url = url.replace("{interval}", "day")
                url = url.replace("{query}", "?incsyn=false")
            }

            if (r == BarRange.BarRangeWeek) {
                url = url.replace("{interval}", "week")
                url = url.replace("{query}", "?incsyn=false")
            }

            if (r == BarRange.BarRangeMonth) {
                url = url.replace("{interval}", "month")
                url = url.replace("{query}", "?incsyn=false")
            }

            val startTime = System.currentTimeMillis()

            // The latch counts one task for bars plus one more when a quote refresh is needed, so
            // await returns only after every enqueued request has finished or the timeout passes.
            val quoteUpdateRequired = symbol.isExplicitPrevCloseStale

            val taskCount = if (quoteUpdateRequired) 2 else 1
            val latch = CountDownLatch(taskCount)
            val client = StockSpyApi.getClient()

            requestPriceBars(url, client, latch, startTime, priceBars, r, symbol)

            if (quoteUpdateRequired) {
                Logger2.logInfo(
                    "SSPAPIChrtDataLd",
                    "loadPriceBars_forSymbol_withStartDate_barRange: QUOTE UPDATE REQUIRED FOR " + symbol.getSymbolCode()
                )
                // Bars are enqueued before the quote; if enqueuing bars throws, the quote is never
                // requested and control jumps to the catch below.
                requestLatestQuote(symbol, client, latch)
            } else {
                Logger2.logInfo(
                    "SSPAPIChrtDataLd",
                    "loadPriceBars_forSymbol_withStartDate_barRange: no quote update required for " + symbol.getSymbolCode()
                )
            }

            // The default wait is 10 seconds. A timeout is only logged; callbacks that finish
            // later still parse into priceBars and count down a latch nobody waits on.
            val timeout = AppProperties.getInt("SSApiPolyChartDataLoader.latchTimeout", 10).toLong()
            if (!latch.await(timeout, TimeUnit.SECONDS)) {
                Logger2.logError(
                    "SSPAPIChrtDataLd",
                    "loadPriceBars_forSymbol_withStartDate_barRange: CountDownLatch timed out!"
                )
            }
            Logger2.logInfo(
                "SSPAPIChrtDataLd",
                "loadPriceBars_forSymbol_withStartDate_barRange: DONE BOTH TASKS " + symbol.getSymbolCode()
            )
        } catch (e: Exception) {
            // RuntimeExceptions thrown by requestPriceBars and requestLatestQuote end up here and
            // are only logged.
            Logger2.logErrorWithThrowable(
                "SSPAPIChrtDataLd",
                "loadPriceBars_forSymbol_withStartDate_barRange: ",
                e
            )
            e.printStackTrace()
        }
    }

    /**
     * Enqueues the bar request without waiting; the latch is released by PriceBarsCallback, not
     * here.
     */
    private fun requestPriceBars(
        url: String,
        client: OkHttpClient,
        latch: CountDownLatch,
        time: Long,
        priceBars: PriceBars,
        range: BarRange,
        symbol: Symbol
    ) {
        val priceBarsRequest = Request.Builder()
            .url(url)
            .build()

        try {
            Logger2.logInfo(
                "SSPAPIChrtDataLd",
                "requestPriceBars: active connections " + client.connectionPool.connectionCount() + " idle " + client.connectionPool.idleConnectionCount()
            )
            client.newCall(priceBarsRequest).enqueue(
                PriceBarsCallback(latch, url, this, time, priceBars, range, symbol)
            )
        } catch (e: Exception) {
            // On a synchronous enqueue failure, the host's resolved addresses are added to the
            // exception message, and a failed lookup is logged, leaving the message without
            // addresses. The latch is not counted down here, since the rethrow leaves load before
            // its await.
            var addrs = ""
            try {
                addrs = InetAddress.getAllByName(priceBarsRequest.url.host).joinToString { it.hostAddress ?: "noaddr" }
            } catch (e1: Exception) {
                Logger2.logErrorWithThrowable("SSPAPIChrtDataLd", "requestPriceBars: Exception", e1)
            }
            throw RuntimeException("requestPriceBars failed $url $addrs", e)
        }
    }

    /**
     * Fetches the latest quote, applies it to the Symbol and publishes a PricesUpdateNotification
     * naming just that symbol code; once enqueued, it counts the latch down once on every path.
     */
    private fun requestLatestQuote(symbol: Symbol, client: OkHttpClient, latch: CountDownLatch) {
        val url = "${StockSpyApi.getApiBaseUrl()}/psquotecache?symbols=${symbol.getEncodedUrlKey()}"

        val request = Request.Builder()
            .url(url)
            .build()

        try {
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Logger2.logErrorWithThrowable("SSPAPIChrtDataLd", "onFailure: ", e)
                    latch.countDown()
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    response.use { resp ->
                        try {
                            // Unlike the bar callback, the status is checked before headers are
                            // logged, so failed quote responses log no headers.
                            if (!resp.isSuccessful) {
                                Logger2.logInfo(
                                    "SSPAPIChrtDataLd",
                                    "requestPriceBars: Error loading response"
                                )
                                throw IOException("Unexpected code $resp")
                            }

                            for (header in resp.headers) {
                                Logger2.logInfo(
                                    "SSPAPIChrtDataLd",
                                    "requestLatestQuote.onResponse: " + header.first + ": " + header.second
                                )
                            }

                            val responseBody = resp.body?.string() ?: ""
                            val appInstance = StockSpyApp.getInstance()
                            appInstance.executeAsync {
                                try {
                                    // A body that deserializes to null skips applying and
                                    // publishing, but the finally block still releases the latch.
                                    val responseJson = JsonConverter.deserialize(responseBody) ?: return@executeAsync
                                    val json = JsonNode(responseJson)
                                    SymbolQuoteSync.applyQuoteToSymbol(symbol, json)
                                    val symbolCodes = HashSet<String>()
                                    symbolCodes.add(symbol.getSymbolCode())
                                    EventBus.getInstance().publish(
                                        "PricesUpdateNotification",
                                        SymbolListQuoteFetcher::class.java,
                                        symbolCodes
                                    )
                                } finally {
                                    latch.countDown()
                                }
                            }
                        } catch (t: Throwable) {
                            latch.countDown()
                            Logger2.logErrorWithThrowable("SSPAPIChrtDataLd", "onResponse: error $url", t)
                            CrashReporter.create().report(RuntimeException("onResponse $url", t))
                        }
                    }
                }
            })
        } catch (e: Exception) {
            throw RuntimeException("requestLatestQuote failed $url", e)
        }
    }

    companion object {

        // Start of the requested history, counted back from now according to the bar range
        private fun computeStartDate(range: BarRange): Date {
            // A year is 31,536,000 seconds here. With the defaults, intraday ranges go back 10
            // days = 864,000 s, day 10 years = 315,360,000 s, week 25 years and month 50 years =
            // 1,576,800,000 s; any other range leaves 0, so the count passed on is zero.
            val year = 60 * 60 * 24 * 365L
            var secondsInPast = 0L

            if (range == BarRange.BarRangeIntraday) {
                secondsInPast = (AppProperties.getInt(
                    "SSApiPolyChartDataLoader.BarRangeIntraday.showDays",
                    10
                ) * 60 * 60 * 24).toLong()
            }

            if (range == BarRange.BarRangeIntradayWeek) {
                secondsInPast = (AppProperties.getInt(
                    "SSApiPolyChartDataLoader.BarRangeIntradayWeek.showDays",
                    10
                ) * 60 * 60 * 24).toLong()
            }

            if (range == BarRange.BarRangeDay) {
                secondsInPast = AppProperties.getInt(
                    "SSApiPolyChartDataLoader.BarRangeDay.showYears",
                    10
                ) * year
            }

            if (range == BarRange.BarRangeWeek) {
                secondsInPast = AppProperties.getInt(
                    "SSApiPolyChartDataLoader.BarRangeWeek.showYears",
                    25
                ) * year
            }

            if (range == BarRange.BarRangeMonth) {
                secondsInPast = AppProperties.getInt(
                    "SSApiPolyChartDataLoader.BarRangeMonth.showYears",
                    50
                ) * year
            }

            return DateUtils.secondsSince(-secondsInPast.toDouble(), Date())
        }
    }
}
