/*
 * Loads statistics for one symbol on a background thread and publishes them to the UI thread for a
 * listener to redraw. loadAsync records the symbol, posts a clear, and starts a thread that tries
 * named loaders in a configured order. The first StatGroup that reports success becomes
 * loadedStats. If none succeeds, optional JSON and CSV fallbacks fill a positional QuoteData,
 * which showStats turns into four lists of StatHolder rows. Every result is posted through
 * runOnUiThread and dropped if another symbol has since been requested, so these fields are
 * changed only on the UI thread.
 */
package app.feed

import android.util.Log
import api.splits.StatsLoader
import app.core.ActivityHolder
import app.core.CsvParser
import app.core.DateUtils
import app.core.JsonConverter
import app.core.JsonNode
import app.core.NumberUtils
import app.core.StringLoader
import app.core.UserAgent
import app.format.PercentFormatter
import java.net.MalformedURLException
import java.net.URL
import java.text.DateFormat
import java.text.SimpleDateFormat

class SymbolStatsLoader {

    // === Listener for UI refresh ===
    var listener: Refreshable? = null

    // === Public state ===
    val isLoaded: Boolean
        get() = loadedStats?.success ?: false

    /**
     * The four row lists are replaced whole, never changed in place, by applyStats and clearStats.
     * A reader holding an old reference keeps the old rows after a refresh.
     */
    var detailsStats: ArrayList<StatHolder> = ArrayList()
        private set

    var priceHistoryStats: ArrayList<StatHolder> = ArrayList()
        private set

    var dividendStats: ArrayList<StatHolder> = ArrayList()
        private set

    var ratiosOtherStats: ArrayList<StatHolder> = ArrayList()
        private set

    /**
     * Set only when a named loader reports success, and isLoaded follows it. clearStats resets
     * it.
     */
    var loadedStats: StatGroup? = null
        private set

    // Symbol of the most recent loadAsync call; results for other symbols are not published.
    @Volatile
    private var currentSymbol: Symbol? = null

    /**
     * A null currentSymbol counts as current. The check uses identity (===), so a result for a
     * Symbol that is equal but a different instance than the latest request is treated as stale
     * and dropped.
     */
    private fun isCurrent(symbol: Symbol): Boolean {
        val current = currentSymbol
        return current == null || current === symbol
    }

    /**
     * Parsed once, on first use, which is the first background load. The property holds a JSON
     * object mapping a category or upper-case exchange code to loader names. If the value does not
     * deserialize to a map, the map is empty, loadersFor finds nothing, and loading goes straight
     * to the fallbacks.
     */
    private val orders: Map<String, List<String>> by lazy {

        val s = AppProperties.getProperty_defaultValue("SymbolStats.loadOrders",
            "{\n            \"DEFAULT\":[\"ssapi\",\"derived\"],\n            \"INDEX\":[\"derived\"],\n            \"US\":[\"ssapi\"],            \n            \"CRYPTO\":[\"derived\"]\n            }")
        JsonConverter.deserialize(s) as? Map<String, List<String>> ?: emptyMap()
    }

    /**
     * Each entry takes a symbol and returns a StatGroup or null, and loadStats reads these by the
     * names listed in orders. "yjstats" is not in the default orders, so it runs only if the
     * property names it. A failed fetch makes buildSections return an unsuccessful group, and
     * loadStats then tries the next name.
     */
    private val loaders: Map<String, (Symbol) -> StatGroup?> = mapOf(
        "ssapi" to { symbol: Symbol ->  StatsLoader.instance.loadGroups(symbol)       },
        "derived" to {  symbol: Symbol ->  DerivedStats().buildStats(symbol)    },
        "yjstats" to  { symbol: Symbol ->

            buildSections(symbol)
        }

    )

    // === Start async loading ===
    fun loadAsync(symbol: Symbol) {
        // Set before anything is posted, so results from an earlier thread that arrive after this
        // point fail isCurrent and are discarded.
        currentSymbol = symbol
        // Clear UI immediately on the UI thread
        ActivityHolder.getActivity().runOnUiThread {
            // Posted before the thread starts, and later results are also posted with
            // runOnUiThread, so the clear reaches the UI before any of this load's results.
            clearStats()
        }

        // Start background loading thread
        Thread({
            // A new thread is started on each call, and earlier threads are not stopped.
            // Overlapping loads are kept apart only by the isCurrent checks.
            loadStatsThread(symbol)
        }, "SymLoadStats").start()
    }

    // === Background thread ===
    private fun loadStatsThread(symbol: Symbol) {
        // Set background priority
        android.os.Process.setThreadPriority(
            android.os.Process.THREAD_PRIORITY_BACKGROUND
        )

        // Load stats
        loadStats(symbol)
    }

    // === Loader order selection ===
    private fun loadersFor(symbol: Symbol): List<String>? {
        // Categories are checked in a fixed order, and the first one with a configured entry wins.
        // A plain ticker with the defaults gets ["ssapi"] even if it is also an index. A category
        // without a key falls through to the next check.
        if (symbol.isPlainTicker) {
            orders["US"]?.let { return it }
        }
        if (symbol.isCrypto) {
            orders["CRYPTO"]?.let { return it }
        }
        if (symbol.isIndex) {
            orders["INDEX"]?.let { return it }
        }
        // The exchange code is upper-cased to match the keys. With the default config, an exchange
        // such as "lse" becomes "LSE", has no entry, and resolves to DEFAULT ["ssapi","derived"].
        val exchange = symbol.exchangeCode.uppercase()
        return orders[exchange] ?: orders["DEFAULT"]
    }

    private fun loadStats(symbol: Symbol) {
        try {

            // A null order from loadersFor becomes an empty list, so no loader runs and only the
            // fallbacks below can produce data.
            val loaderNames = loadersFor(symbol) ?: emptyList()
            for (loaderName  in loaderNames   ) {
                // Names that have no entry in loaders are skipped without notice.
                val loaderFunc = loaders[loaderName] ?: continue
                val result = loaderFunc.invoke(symbol)
                // A null result or one with success false moves on to the next loader name.
                if (result != null && result.success ) {
                    Log.i("SymStatsLoad", "loadStats: success loading stats")
                    ActivityHolder.getActivity().runOnUiThread {
                        // The symbol check runs on the UI thread at delivery time, not when the
                        // result was produced, so a symbol switch in between still drops it.
                        if (isCurrent(symbol)) {
                            loadedStats = result
                            notifyListener()
                        }
                    }
                    // Returning here skips the JSON and CSV fallbacks. They run only when every
                    // listed loader returned null or an unsuccessful group.
                    return
                }
            }
            // With the default properties, the JSON fallback runs and the CSV fallback does not.
            // When both are enabled, both run in turn, and the later one's rows replace the
            // earlier one's.
            if (AppProperties.getBoolean("yStatsJson.enabled", true)) {
                loadJson(symbol)
            }
            if (AppProperties.getBoolean("yStatsCsv.enabled", false)) {
                loadCsv(symbol)
            }
        } catch (e: Exception) {
            // Any exception from a loader or from loadJson ends this load here. Later loaders and
            // fallbacks are not tried, and the UI keeps the cleared state.
            e.printStackTrace()
            Log.i("StdLog", String.format("%s", e))
        }
    }
    private fun notifyListener() {
        listener?.refresh()
    }


    /**
     * Called only from the UI-thread callback in loadCsv, after the isCurrent check.
     */
    private fun parseCsvRowOnUi(row: List<String>, symbol: Symbol) {
            applyStatsRow(row, symbol)
    }

    /**
     * Called only from the UI-thread callback at the end of loadJson, after the isCurrent check.
     */
    private fun showStatsOnUi(stats: QuoteData) {
            showStats(stats)
    }

    /**
     * Swaps in all four lists, then triggers a single refresh, so the listener never sees a
     * partial update. It must run on the UI thread because the fields are read there.
     */
    private fun applyStats(tempDetailsStats: ArrayList<StatHolder>, tempDividendStats: ArrayList<StatHolder>, tempPriceHistoryStats: ArrayList<StatHolder>, tempRatiosOtherStats: ArrayList<StatHolder>) {

        detailsStats = tempDetailsStats
        dividendStats = tempDividendStats
        priceHistoryStats = tempPriceHistoryStats
        ratiosOtherStats = tempRatiosOtherStats


        listener?.refresh()
    }
    /**
     * Also sets loadedStats to null, so isLoaded becomes false until a named loader succeeds
     * again.
     */
    private fun clearStats() {
        priceHistoryStats = ArrayList()
        detailsStats = ArrayList()
        ratiosOtherStats = ArrayList()
        dividendStats = ArrayList()
        loadedStats = null

        listener?.refresh()
    }



    /**
     * Fetches CSV text for the symbol and applies each data row through applyStatsRow on the UI
     * thread. The symbol's URL key fills the %s in the configured URL. A null download ends the
     * method quietly.
     */
    fun loadCsv(symbol: Symbol) {
        try {
            val baseUrl = AppProperties.getProperty_defaultValue("yStatsCsv.url", "http://finance.yahoo.com/d/quotes.csv?s=%s&e=.csv&f=xe1eb4j4e7e8e9jj5j6kk4k5g3j1p5p6rr5r6r7s7t8dyqr1")
            val url = URL(String.format(baseUrl, symbol.encodedUrlKey))
            val csv = StringLoader.loadStringCoalesced(url) ?: return
            for (csvRow in CsvParser.parseCsv(csv)) {
                // Each parsed row is cast to a list of strings. Rows with two or fewer cells are
                // ignored.
                val row = csvRow as List<String>
                if (row.size <= 2) {
                    continue
                }
                // Each row is posted on its own, and each one rebuilds and replaces all four
                // lists. With several rows, the last row delivered is what stays on screen.
                ActivityHolder.getActivity().runOnUiThread { if (isCurrent(symbol)) parseCsvRowOnUi(row, symbol) }
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
    }

    /** Get element at index or null if out of bounds. */
    private fun getOrNull(list: List<String?>, index: Int): String? {
        return if (index >= 0 && index < list.size) list[index] else null
    }

    /**
     * Copies cells by position into QuoteData slots, leaving index 1 unread, and hands the record
     * to showStats. getOrNull turns missing cells into null, so a short row yields null slots, and
     * removeBlankRows later drops those rows instead of the code throwing.
     */
    fun applyStatsRow(statsArray: List<String>, symbol: Symbol) {
        try {
            val stats = QuoteData()

            // A row with fewer than 28 cells is first shown as an empty record. The slots are then
            // still filled from whatever cells exist and shown again.
            if (statsArray.size < 28) {
                showStats(stats)
            }

            // QuoteData fields act as positional slots and do not hold what their names say. For
            // example, high holds the name and exchange holds the market cap. showStats reads the
            // same slots, so moving one means changing this method, loadJson and showStats
            // together.
            stats.high = symbol.companyName
            stats.notes = getOrNull(statsArray,0)

            stats.marketCap = getOrNull(statsArray,2)
            stats.lastTrade = getOrNull(statsArray,3)
            stats.previousClose = getOrNull(statsArray,4)
            stats.name = getOrNull(statsArray,5)
            stats.bid = getOrNull(statsArray,6)
            stats.currency = getOrNull(statsArray,7)
            stats.yearRange = getOrNull(statsArray,8)
            stats.symbol = getOrNull(statsArray,9)
            stats.weekChangePercent = getOrNull(statsArray,10)
            stats.dayRange = getOrNull(statsArray,11)
            stats.change = getOrNull(statsArray,12)
            stats.dividend = getOrNull(statsArray,13)
            stats.eps = getOrNull(statsArray,14)
            stats.exchange = getOrNull(statsArray,15)
            stats.industry = getOrNull(statsArray,16)
            stats.dayChange = getOrNull(statsArray,17)

            stats.changePercent = getOrNull(statsArray,18)
            stats.peRatio = getOrNull(statsArray,19)
            stats.feedName = getOrNull(statsArray,20)

            stats.weekHigh = getOrNull(statsArray,21)
            stats.timestamp = getOrNull(statsArray,22)
            stats.ticker = getOrNull(statsArray,23)

            stats.open = getOrNull(statsArray,24)
            // Only a present cell gets the percent sign, so "2.5" becomes "2.5%" while a missing
            // cell stays null and is dropped as blank.
            stats.volume = getOrNull(statsArray,25)?.let { String.format("%s%%", it) }
            stats.ask = getOrNull(statsArray,26)
            stats.low = getOrNull(statsArray,27)

            showStats(stats)
        } catch (e: Exception) {
            Log.i("StdLog", String.format("%s", e))
        }

    }

    /**
     * Turns the positional slots into four labelled lists, removes rows with blank values, and
     * posts the lists to applyStats on the UI thread. Called from the UI thread, the post runs at
     * once. Labels are fixed, so each list keeps this order minus any removed rows.
     */
    fun showStats(stats: QuoteData) {

        val detailsList = ArrayList<StatHolder>()
        val dividendList = ArrayList<StatHolder>()
        val priceHistoryList = ArrayList<StatHolder>()
        val ratiosOtherList = ArrayList<StatHolder>()

        // for detailed stats
        detailsList.add(StatHolder("Name", stats.high))
        detailsList.add(StatHolder("Exchange", stats.notes))
        detailsList.add(StatHolder("Market Cap", stats.exchange))

        // for dividend
        dividendList.add(StatHolder("Dividend/Share", stats.open))
        dividendList.add(StatHolder("Dividend Yield", stats.volume))
        dividendList.add(StatHolder("Ex Dividend Date", stats.ask))
        dividendList.add(StatHolder("Dividend Pay Date", stats.low))

        // for pricehistory
        priceHistoryList.add(StatHolder("52wk Range", String.format("%s  %s", stats.yearRange, stats.dayRange)))
        priceHistoryList.add(StatHolder("Chg 52wk", String.format("%s  %s", stats.symbol, stats.change)))
        priceHistoryList.add(StatHolder("%Chg 52wk", String.format("%s  %s", stats.weekChangePercent, stats.dividend)))

        // for ratiosOtherList
        ratiosOtherList.add(StatHolder("P/E", stats.changePercent))

        ratiosOtherList.add(StatHolder("Price/Sales", stats.industry))
        ratiosOtherList.add(StatHolder("PEG", stats.peRatio))
        ratiosOtherList.add(StatHolder("Book Value/Share", stats.lastTrade))
        ratiosOtherList.add(StatHolder("Earnings/Share", stats.marketCap))
        ratiosOtherList.add(StatHolder("EPS Est Cur. Yr.", stats.name))
        ratiosOtherList.add(StatHolder("EPS Est Next Yr.", stats.bid))
        ratiosOtherList.add(StatHolder("EPS Est Next Qtr.", stats.currency))
        ratiosOtherList.add(StatHolder("EBITDA", stats.previousClose))
        ratiosOtherList.add(StatHolder("Short Ratio", stats.timestamp))

        // Blank rows are removed before posting, so the lists handed to applyStats are never
        // modified afterwards.
        removeBlankRows(detailsList)
        removeBlankRows(dividendList)

        removeBlankRows(priceHistoryList)


        removeBlankRows(ratiosOtherList)
        // The listener refresh happens inside applyStats, after all four lists are assigned.
        ActivityHolder.getActivity().runOnUiThread {

            applyStats(detailsList, dividendList, priceHistoryList, ratiosOtherList)
        }
    }




    /** Remove rows whose value is blank (null or only whitespace). */
    private  fun removeBlankRows(list: ArrayList<StatHolder>) {
        // Walking from the end lets removeAt shift only entries already visited. Walking forward
        // would skip the entry after each removal.
        for (i in list.indices.reversed()) {
            val value = list[i].value
            // Every character at or below code 32 (space and control characters) counts as blank.
            // An empty string has no characters, so all{} returns true and it is removed too.
            val blank = value == null || value.toCharArray().all { it.code <= 32 }
            if (blank) {
                list.removeAt(i)
            }
        }
    }



    /**
     * Fetches a page, cuts a JSON object from between two configurable delimiters, reads values by
     * dotted path under QuoteSummaryStore, and fills the same QuoteData slots that showStats
     * reads. When either delimiter is missing, the method returns with nothing shown.
     */
    @Throws(MalformedURLException::class)
    fun loadJson(symbol: Symbol) {


        val baseUrl = AppProperties.getProperty_defaultValue("SymbolStatUrl.jsonHtml.url","https://finance.yahoo.com/__quoteecd/%s?lang=en-US&region=US")
        val urlString = String.format(baseUrl, symbol.encodedUrlKey)
        // Throws MalformedURLException for an invalid address
        URL(urlString)
        val userAgent = AppProperties.getProperty_defaultValue("SymbolStatsLoader.jsonUserAgent", UserAgent.getDefault())
        // The user agent can be overridden by property and otherwise comes from
        // UserAgent.getDefault().
        val s = StringLoader.loadStringWithUserAgent(urlString, userAgent)

        val startDelemiter = AppProperties.getProperty_defaultValue("SymbolStatsLoader.jsonStartDelemiter", "root.App.main = ")
        // The search starts after the start delimiter. The end delimiter is searched from there,
        // so an earlier ";\n" in the page does not cut the text short.
        var x = s!!.indexOf(startDelemiter)

        if (x == -1) {
            return
        }
        x = x + startDelemiter.length
        val end = AppProperties.getProperty_defaultValue("SymbolStatsLoader.jsonEndDelemiter", ";\n")
        val y = s.indexOf(end, x)

        if (y == -1) {
            return
        }
        // This is the same as substring(x, y): the text after the start delimiter up to, but not
        // including, the end delimiter.
        var str = s.substring(x, x + (y - x))
        val statsMap =  JsonConverter.deserialize(str) as Map<*, *>





        val cf = CompactNumberFormatter()



        // All later paths are relative to this node, and missing paths give null values, which
        // toStringOrEmpty turns into "".
        val summarynode = JsonNode(statsMap).select("context.dispatcher.stores.QuoteSummaryStore")

        val statsRec = QuoteData()
        statsRec.high = symbol.companyName // for name
        statsRec.notes = toStringOrEmpty(summarynode.select("price.exchangeName").value)

        statsRec.marketCap = toStringOrEmpty(summarynode.select("defaultKeyStatistics.trailingEps.fmt").value)
        statsRec.lastTrade = toStringOrEmpty(summarynode.select("defaultKeyStatistics.bookValue.fmt").value)
        statsRec.previousClose = cf.formatCompact(NumberUtils.parseDouble(toStringOrEmpty(summarynode.select("financialData.ebitda.raw").value)))
        statsRec.bid = toStringOrEmpty(summarynode.select("defaultKeyStatistics.forwardEps.fmt").value)
        statsRec.currency = toStringOrEmpty(summarynode.select("earnings.earningsChart.currentQuarterEstimate.fmt").value)
        statsRec.sector = toStringOrEmpty(summarynode.select("defaultKeyStatistics.floatShares.fmt").value)


        val low52str = toStringOrEmpty(summarynode.select("summaryDetail.fiftyTwoWeekLow.raw").value)
        val high52str = toStringOrEmpty(summarynode.select("summaryDetail.fiftyTwoWeekHigh.raw").value)
        val marketPriceStr = toStringOrEmpty(summarynode.select("price.regularMarketPrice.raw").value)

        // Both figures are the current price minus the extreme. For price 150, low 100 and high
        // 200: low52 = 50 and low52Prec = 0.5, while high52 = -50 and high52Prec = -0.25.
        val low52 =  NumberUtils.parseDouble(marketPriceStr) - NumberUtils.parseDouble(low52str)
        val high52 =  NumberUtils.parseDouble(marketPriceStr) - NumberUtils.parseDouble(high52str)

        val low52Prec =  low52/NumberUtils.parseDouble(low52str)
        val high52Prec =  high52/NumberUtils.parseDouble(high52str)



        statsRec.yearRange = low52str
        // Continuing the example, symbol is "+50.00" and weekChangePercent is "+50.0%". change is
        // "-50.00" and dividend is "-25.0%". showStats joins the first pair into "Chg 52wk" and
        // the second into "%Chg 52wk".
        statsRec.symbol = String.format("+%.2f", low52)
        statsRec.weekChangePercent = String.format("+%.1f%%", low52Prec*100)
        statsRec.dayRange = toStringOrEmpty(summarynode.select("summaryDetail.fiftyTwoWeekHigh.raw").value)

        statsRec.change =  String.format("%.2f", high52)
        statsRec.dividend =  String.format("%.1f%%", high52Prec*100)

        // When the summary has no market cap, total assets is used instead. The raw number is
        // compacted by CompactNumberFormatter before display.
        var v = summarynode.select("summaryDetail.marketCap.raw").value
        if (v==null) {
            v = summarynode.select("defaultKeyStatistics.totalAssets.raw").value
        }
        statsRec.exchange = cf.formatCompact(NumberUtils.parseDouble(toStringOrEmpty(v)))
        statsRec.industry = String.format("%.1f", NumberUtils.parseDouble(toStringOrEmpty(summarynode.select("summaryDetail.priceToSalesTrailing12Months.raw").value)))


        statsRec.dayChange = toStringOrEmpty(summarynode.select("defaultKeyStatistics.priceToBook.raw").value)
        statsRec.changePercent = String.format("%.1f", NumberUtils.parseDouble(toStringOrEmpty(summarynode.select("summaryDetail.trailingPE.raw").value)))
        statsRec.peRatio = toStringOrEmpty(summarynode.select("defaultKeyStatistics.pegRatio.raw").value)
        statsRec.timestamp = toStringOrEmpty(summarynode.select("defaultKeyStatistics.shortRatio.raw").value)
        statsRec.ticker = toStringOrEmpty(summarynode.select("financialData.targetMedianPrice.raw").value)
        statsRec.open = toStringOrEmpty(summarynode.select("summaryDetail.dividendRate.raw").value)

        v = summarynode.select("summaryDetail.dividendYield.raw").value
        if (v==null) {
            v = summarynode.select("defaultKeyStatistics.yield.raw").value
        }
        // The yield is stored as a fraction and scaled by 100, so 0.0234 is shown as "2.3%".
        // defaultKeyStatistics.yield is read only when summaryDetail has no yield.
        statsRec.volume =  String.format("%.1f%%", NumberUtils.parseDouble(toStringOrEmpty(v)) * 100)

        // Dates are read only when a dividend rate is present. A missing date leaves its field
        // unset.
        if (statsRec.open.orEmpty().length > 0) {
            // Dates are raw seconds turned into a Date by DateUtils, then formatted with this
            // pattern in the default locale, for example "3 Mar 2021".
            val dayFormat: DateFormat = SimpleDateFormat("d MMM yyyy")

            val x1 = summarynode.select("summaryDetail.exDividendDate.raw").value as Number?
            val x2 = summarynode.select("calendarEvents.dividendDate.raw").value as Number?

            if (x1 != null) statsRec.ask = dayFormat.format(DateUtils.secondsToDate(NumberUtils.toDouble(x1)))
            if (x2 != null) statsRec.low = dayFormat.format(DateUtils.secondsToDate(NumberUtils.toDouble(x2)))

        }


        // Only the record is built on the background thread. Building the lists and assigning them
        // happen once the post runs.
        ActivityHolder.getActivity().runOnUiThread { if (isCurrent(symbol)) showStatsOnUi(statsRec) }
    }

    /**
     * Builds the same figures as loadJson directly into labelled sections and returns them as a
     * StatGroup instead of posting them. It returns success false when either delimiter is
     * missing, so loadStats can move on to the next loader. The Ratios/Other section adds a Float
     * Shares row.
     */
    fun buildSections(symbol: Symbol): StatGroup {


        val sections = ArrayList<StatSection>()

        val baseUrl = AppProperties.getProperty_defaultValue("SymbolStatUrl.jsonHtml.url","https://finance.yahoo.com/__quoteecd/%s?lang=en-US&region=US")
        val url =   String.format(baseUrl, symbol.encodedUrlKey)
        val userAgent = AppProperties.getProperty_defaultValue("SymbolStatsLoader.jsonUserAgent", UserAgent.getDefault())
        val s = StringLoader.loadStringWithUserAgent(url, userAgent)
        val startDelemiter = AppProperties.getProperty_defaultValue("SymbolStatsLoader.jsonStartDelemiter", "root.App.main = ")
        val x = s!!.indexOf(startDelemiter)

        // The empty section list is still returned, and the false flag makes loadStats ignore the
        // result.
        if (x == -1) {
            return StatGroup(sections, false)

        }

        val x2 = x + startDelemiter.length
        val endDelimiter = AppProperties.getProperty_defaultValue("SymbolStatsLoader.jsonEndDelemiter", ";\n")
        val y = s.indexOf(endDelimiter, x2)
        if (y == -1) {
            return StatGroup(sections, false)

        }
        // This is the same as substring(x2, y): the JSON between the two delimiters.
        val json = s.substring(x2, x2 + (y - x2))

        val statsMap =  JsonConverter.deserialize(json) as Map<*, *>

        val cf = CompactNumberFormatter()
        val summarynode = JsonNode(statsMap).select("context.dispatcher.stores.QuoteSummaryStore")

        val eps = toStringOrEmpty(summarynode.select("defaultKeyStatistics.trailingEps.fmt").value)
        val bookValue = toStringOrEmpty(summarynode.select("defaultKeyStatistics.bookValue.fmt").value)
        val ebitda = cf.formatCompact(NumberUtils.parseDouble(toStringOrEmpty(summarynode.select("financialData.ebitda.raw").value)))
        val forwardEps = toStringOrEmpty(summarynode.select("defaultKeyStatistics.forwardEps.fmt").value)
        val currentQuarterEstimate = toStringOrEmpty(summarynode.select("earnings.earningsChart.currentQuarterEstimate.fmt").value)

        val low52Str = toStringOrEmpty(summarynode.select("summaryDetail.fiftyTwoWeekLow.raw").value)
        val high52Str = toStringOrEmpty(summarynode.select("summaryDetail.fiftyTwoWeekHigh.raw").value)
        val marketPriceStr = toStringOrEmpty(summarynode.select("price.regularMarketPrice.raw").value)

        val low52 = NumberUtils.parseDouble(marketPriceStr) - NumberUtils.parseDouble(low52Str)
        val high52 = NumberUtils.parseDouble(marketPriceStr) - NumberUtils.parseDouble(high52Str)

        val low52Prec = low52 / NumberUtils.parseDouble(low52Str)
        val high52Prec = high52 / NumberUtils.parseDouble(high52Str)

        val yearChange = PercentFormatter.formatSignedPercent(low52)
        val yearChangePercent = PercentFormatter.formatSignedPercent(low52Prec * 100)
        val changeText = String.format("%.2f", high52)
        val dividendText = String.format("%.1f%%", high52Prec * 100)

        // The same fallback to total assets as in loadJson. The chosen raw value is compacted when
        // the Market Cap row is added.
        var marketCapText = summarynode.select("summaryDetail.marketCap.raw").value
        if (marketCapText == null) {
            marketCapText = summarynode.select("defaultKeyStatistics.totalAssets.raw").value
        }

        val industryText = String.format("%.1f", NumberUtils.parseDouble(toStringOrEmpty(summarynode.select("summaryDetail.priceToSalesTrailing12Months.raw").value)))
        val dayChangeText = toStringOrEmpty(summarynode.select("defaultKeyStatistics.priceToBook.raw").value)
        val changePercentText = String.format("%.1f", NumberUtils.parseDouble(toStringOrEmpty(summarynode.select("summaryDetail.trailingPE.raw").value)))
        val peRatioText = toStringOrEmpty(summarynode.select("defaultKeyStatistics.pegRatio.raw").value)
        val timestampText = toStringOrEmpty(summarynode.select("defaultKeyStatistics.shortRatio.raw").value)
        val tickerText = toStringOrEmpty(summarynode.select("financialData.targetMedianPrice.raw").value)
        val openText = toStringOrEmpty(summarynode.select("summaryDetail.dividendRate.raw").value)

        var dividendPercentText = summarynode.select("summaryDetail.dividendYield.raw").value
        if (dividendPercentText == null) {
            dividendPercentText = summarynode.select("defaultKeyStatistics.yield.raw").value
        }
        dividendPercentText = String.format("%.1f%%", NumberUtils.parseDouble(toStringOrEmpty(dividendPercentText)) * 100)

        var rows = ArrayList<StatHolder>()
        // Each section keeps a reference to rows, so rows added after add() still appear in that
        // section. rows is then pointed at a fresh list for the next section.
        sections.add(StatSection("Overview", rows, true))
        rows.add(StatHolder("Name",symbol.companyName  ) )
        rows.add(StatHolder("Exchange", toStringOrEmpty(summarynode.select("price.exchangeName").value)))
        rows.add(StatHolder("Market Cap", cf.formatCompact(NumberUtils.parseDouble(toStringOrEmpty(marketCapText)))))

        rows = ArrayList<StatHolder>()
        sections.add(StatSection("Overview", rows, true))
        rows.add(StatHolder("Dividend/Share", openText))
        rows.add(StatHolder("Dividend Yield", dividendPercentText))

        // The date rows are added only when a dividend rate is present, so symbols without a
        // dividend show just the share and yield rows.
        if (openText.length > 0) {
            val dayFormat: DateFormat = SimpleDateFormat("d MMM yyyy")

            val x1 = DateUtils.secondsToDate(NumberUtils.toDouble(summarynode.select("summaryDetail.exDividendDate.raw").value as Number?))
            val x2 = DateUtils.secondsToDate(NumberUtils.toDouble(summarynode.select("calendarEvents.dividendDate.raw").value as Number?))

            var dateStr = dayFormat.format(x1)
            rows.add(StatHolder("Ex Dividend Date",dateStr))
            dateStr = dayFormat.format(x2)
            rows.add(StatHolder("Dividend Pay Date", dateStr))
        }


        rows = ArrayList<StatHolder>()
        sections.add(StatSection("Price History", rows, true))

        // The 52-week range is the raw low and high strings joined by two spaces, for example "100
        // 200".
        var txt = String.format("%s  %s", low52Str, high52Str)
        rows.add(StatHolder("52wk Range", txt))
        txt = String.format("%s  %s", yearChange, changeText)
        rows.add(StatHolder("Chg 52wk", txt))
        txt =  String.format("%s  %s", yearChangePercent, dividendText)
        rows.add(StatHolder("%Chg 52wk", txt))




        rows = ArrayList<StatHolder>()
        sections.add(StatSection("Ratios/Other", rows, true))


        // Unlike the other values, floatShares is taken pre-formatted from its fmt field.
        rows.add(StatHolder("Float Shares", toStringOrEmpty(summarynode.select("defaultKeyStatistics.floatShares.fmt").value)))

        rows.add(StatHolder("P/E", changePercentText))

        rows.add(StatHolder("Price/Sales", industryText))
        rows.add(StatHolder("PEG", peRatioText))
        rows.add(StatHolder("Book Value/Share", bookValue))
        rows.add(StatHolder("Earnings/Share", eps))
        rows.add(StatHolder("EPS Est Next Yr.", forwardEps))
        rows.add(StatHolder("EPS Est Next Qtr.", currentQuarterEstimate))

        rows.add(StatHolder("EBITDA", ebitda))
        rows.add(StatHolder("Short Ratio", timestampText))


        // Reaching this line always reports success, even when every looked-up value came back
        // empty.
        return StatGroup(sections, true)

    }

    /**
     * Null gives "", and anything else gives its toString().
     */
    fun toStringOrEmpty(value: Any?): String {
        return value?.toString() ?: ""
    }

    companion object
}
