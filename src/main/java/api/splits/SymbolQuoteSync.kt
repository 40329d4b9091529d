/*
 * Refreshes quotes and company and exchange names for a list of Symbol objects from the API at
 * StockSpyApi.getBaseUrl() over OkHttp. syncPriceDataExpiryCutoff sorts the symbols into a quote
 * batch and a names batch. It runs each batch on the app's async executor and waits on a two-count
 * CountDownLatch that each batch counts down once, whether it is empty, succeeds or throws. The
 * quote path runs runSyncQuotesCache, then syncQuotes, then applyQuoteJson. It writes prices onto
 * the symbols and adds the ones it could not price to a set shared with the caller, which is
 * returned. The names path runs runSyncNames and then syncNames, and only updates names.
 */
package api.splits

import app.core.DateUtils
import app.core.JsonConverter
import app.core.JsonNode
import app.core.NumberUtils
import app.data2.Logger2
import app.data2.RowFilter
import app.feed.AppProperties
import app.feed.Symbol
import app.text.StringUtil
import com.fennevel.StockSpyApp
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object SymbolQuoteSync {
    /**
     * Public entry for the quote batch that only forwards to runSyncQuotesCache, so counting down
     * the latch and recording failures happen there.
     */
    fun startQuotesSync(
        client: OkHttpClient,
        latch: CountDownLatch,
        symbolList: StringBuilder,
        symbolsMap: HashMap<String, Symbol>,
        symbolQuoteSourceControl: RowFilter,
        now: Date?,
        remainingSymbols: HashSet<Symbol>
    ) {
        runSyncQuotesCache(
            client,
            latch,
            symbolList,
            symbolsMap,
            symbolQuoteSourceControl,
            now,
            remainingSymbols
        )
    }

    /**
     * Returns the symbols this sync did not price: unsupported ones, ones past the batch limit,
     * skipped failed ones, and, after the latch, ones the quote request missed or failed on. If
     * the wait times out or throws, every input symbol is returned instead. Current symbols that
     * have not failed and are not fetched are left out of the result.
     */
    @JvmStatic
    fun syncPriceDataExpiryCutoff(
        symbols: List<Symbol>,
        date: Date?,
        now: Date?,
        symbolQuoteSourceControl: RowFilter
    ): Set<Symbol> {
        val s = System.currentTimeMillis()

        // This set is both the result and the remainingSymbols of the quote worker, which adds to
        // it from another thread; the latch await orders those writes before the return.
        val tinyBarFailedSymbols = HashSet<Symbol>()
        val symbolList = StringBuilder()
        val symbolsMap = HashMap<String, Symbol>()
        var symbolCount = 0
        val maxBatch = Symbol.maxQuoteBatchSize()
        // alwaysUpdate bypasses the staleness and failed-quote checks, but not the unsupported
        // check or the batch limit.
        val alwaysUpdate = AppProperties.getBoolean("SSApiQuoteSync.alwaysUpdate", false)
        val tinyBarUpdateFailed = AppProperties.getBoolean("SSApiQuoteSync.updateFailed", true)

        for (symbol in symbols) {
            if (!symbol.isSsApiSupported()) {
                tinyBarFailedSymbols.add(symbol)
                continue
            }

            val tinySrc = symbolQuoteSourceControl.matches(symbol)
            // Symbols matched by the filter never count as price-stale, so they are fetched only
            // when their data or explicit previous close is stale.
            val needsPriceUpdated = if (tinySrc) false else symbol.isPriceStale()
            val needsDataUpdated = symbol.isDataStale(now)
            val quoteFailed = symbol.hasQuoteFailed()
            // False only when the last quote failed and updateFailed is off; with its default of
            // true, failed symbols are retried like any other stale symbol.
            val ssapiSuccessOrIgnoreFail =
                if (quoteFailed && !tinyBarUpdateFailed) false else true
            val needsUpdate =
                if (needsPriceUpdated || needsDataUpdated || symbol.isExplicitPrevCloseStale()) true else false
            if (alwaysUpdate || (ssapiSuccessOrIgnoreFail && needsUpdate)) {
                // Once maxBatch symbols are queued, further candidates go into the returned set
                // instead of the request; with maxBatch 50 and 60 stale symbols, the first 50 are
                // queued and the other 10 are returned.
                if (symbolCount >= maxBatch) {
                    tinyBarFailedSymbols.add(symbol)
                    continue
                }
                if (quoteFailed) {
                    Logger2.logInfo("SSApiQuoteSync", "syncPriceData_expiryCutoff: loading anyways previous quote failed " + symbol.getSymbolCode())
                }

                val symbolName = symbol.getSymbolCode()
                symbolsMap[symbolName] = symbol
                if (symbolList.isNotEmpty()) {
                    symbolList.append(",")
                }
                symbolList.append(symbol.getEncodedUrlKey())

                val nextSymbolCount = symbolCount + 1
                // The batch size is checked before the append, so at most maxBatch symbols are
                // sent and the rest are returned.
                symbolCount = nextSymbolCount
                continue
            }

            // Reached only when the symbol is not fetched: a prior failure keeps it in the result
            // so another source can try, while a current, unfailed symbol is only logged and left
            // out.
            if (quoteFailed) {
                // we are skipping the update due to the failure
                tinyBarFailedSymbols.add(symbol)
                Logger2.logInfo("SSApiQuoteSync", "syncPriceData_expiryCutoff: skipping... previous quote failed " + symbol.getSymbolCode())
                continue
            }

            Logger2.logInfo("SSApiQuoteSync", "syncPriceData_expiryCutoff: Not updating at all " + symbol.getSymbolCode() + " ssapiSuccessOrIgnoreFail:" + ssapiSuccessOrIgnoreFail + " needsUpdate:" + needsUpdate)
        }

        // The second pass builds an independent names request from all input symbols, including
        // those already queued for quotes, with the same maxBatch.
        val namesMap = HashMap<String, Symbol>()
        val namesList = StringBuilder()
        symbolCount = 0
        for (symbol in symbols) {
            // A symbol qualifies if its company or exchange name is stale or it has no SS exchange
            // value yet.
            if (
                !(symbol.isCompanyNameStale(now)
                        || symbol.isExchangeNameStale(now)
                        || symbol.getSsExchangeEntry().getValue() == null)
            ) {
                continue
            }
            if (!symbol.isSsApiSupported()) continue

            val symbolName = symbol.getSymbolCode()
            namesMap[symbolName] = symbol
            if (namesList.isNotEmpty()) {
                namesList.append(",")
            }
            namesList.append(symbol.getEncodedUrlKey())
            val nextSymbolCount = symbolCount + 1
            // The count is checked after the append, so the symbol that reaches maxBatch is still
            // sent; with maxBatch 3, the third symbol is appended and then the loop stops.
            if (nextSymbolCount >= maxBatch)
                break
            symbolCount = nextSymbolCount
            continue
        }

        val client = StockSpyApi.getClient()
        // There is one count per batch; an empty batch counts down here at once so the await does
        // not wait on work that never starts.
        val latch = CountDownLatch(2)
        if (symbolList.isEmpty()) {
            latch.countDown()
        } else {
            // The worker gets tinyBarFailedSymbols as remainingSymbols, which is how request
            // failures reach the result.
            StockSpyApp.getInstance()
                .executeAsync {
                    startQuotesSync(client, latch, symbolList, symbolsMap, symbolQuoteSourceControl, now, tinyBarFailedSymbols)
                }
        }

        if (namesList.isEmpty()) {
            latch.countDown()
        } else {
            StockSpyApp.getInstance()
                .executeAsync {
                    runSyncNames(
                        client,
                        latch,
                        namesList,
                        namesMap,
                        symbolQuoteSourceControl,
                        now
                    )
                }
        }

        // The timeout is in seconds, default 10, and covers both batches together.
        val configBarsTimeout = AppProperties.getInt("SSApiQuoteSync.latchTimeout", 10).toLong()
        try {
            val success = latch.await(configBarsTimeout, TimeUnit.SECONDS)
            // A worker still running after the timeout can keep adding to tinyBarFailedSymbols,
            // but not to the new copy returned here.
            if (!success) {
                Logger2.logError(
                    "SSApiQuoteSync",
                    "syncPriceData_expiryCutoff: CountDownLatch timed out!"
                )
                val allSymbols = HashSet<Symbol>()
                allSymbols.addAll(symbols)
                return allSymbols
            }
        } catch (e: Exception) {
            Logger2.logErrorWithThrowable("SSApiQuoteSync", "syncPriceData_expiryCutoff: latch await failed", e)
            val allSymbols = HashSet<Symbol>()
            allSymbols.addAll(symbols)
            return allSymbols
        }

        val e = System.currentTimeMillis()
        val dif = (e - s).toDouble()
        Logger2.logInfo("SSApiQuoteSync", "syncPriceData_expiryCutoff took: " + (dif / 1000.0))
        return tinyBarFailedSymbols
    }

    /**
     * Runs on the executor thread. Any Throwable from syncQuotes, including the IOException for a
     * non-success status, leaves the whole batch failed, and the finally block counts the latch
     * down once on every path.
     */
    private fun runSyncQuotesCache(
        client: OkHttpClient,
        latch: CountDownLatch,
        symbolList: StringBuilder,
        symbolsMap: HashMap<String, Symbol>,
        symbolQuoteSourceControl: RowFilter,
        now: Date?,
        remainingSymbols: HashSet<Symbol>
    ): Unit {
        try {
            val s = System.currentTimeMillis()
            syncQuotes(
                client,
                latch,
                symbolList.toString(),
                symbolsMap,
                symbolQuoteSourceControl,
                now,
                remainingSymbols
            )
            val e = System.currentTimeMillis()
            val dif = (e - s).toDouble()
            Logger2.logInfo(
                "SSApiQuoteSync",
                "syncQuotesCache " + symbolList.length + " took: " + dif / 1000.0 + " seconds " + symbolList + " remaining " + remainingSymbols.size
            )
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            // A failed request updated none of the requested symbols: they are marked failed and
            // handed back, so the next loader in the order takes them.
            for (symbol in symbolsMap.values) symbol.setQuoteFailed(true, now)
            remainingSymbols.addAll(symbolsMap.values)
        } finally {
            latch.countDown()
        }
    }

    /**
     * Names have no failure bookkeeping: a throwable is only printed, no symbol is marked and
     * nothing reaches the result, but the latch is still counted down in finally.
     */
    private fun runSyncNames(
        client: OkHttpClient,
        latch: CountDownLatch,
        namesList: StringBuilder,
        namesMap: HashMap<String, Symbol>,
        symbolQuoteSourceControl: RowFilter,
        now: Date?
    ): Unit {
        try {
            val s = System.currentTimeMillis()
            syncNames(client, latch, namesList.toString(), namesMap, symbolQuoteSourceControl, now)
            val e = System.currentTimeMillis()
            val dif = (e - s).toDouble()
            Logger2.logInfo(
                "SSApiQuoteSync",
                "syncNames took: " + dif / 1000.0 + " seconds " + namesList
            )
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            latch.countDown()
        }
    }

    /**
     * tinyBarFailedSymbols must start with every requested symbol. Each entry with a known sym and
     * a positive price removes its symbol, and whatever is left at the end is marked failed and
     * copied into remainingSymbols.
     */
    private fun applyQuoteJson(
        symbolsMap: HashMap<String, Symbol>,
        now: Date?,
        remainingSymbols: HashSet<Symbol>,
        tinyBarFailedSymbols: HashSet<Symbol>,
        m: JsonNode
    ) {
        // The field names in each quote object are configurable; the defaults are c, prev_c, o, h,
        // l, v, vavg and t.
        val priceKey = AppProperties.getProperty_defaultValue("SSApiQuoteSync.price", "c")
        val prevCloseKey = AppProperties.getProperty_defaultValue("SSApiQuoteSync.prevclose", "prev_c")
        val openKey = AppProperties.getProperty_defaultValue("SSApiQuoteSync.open", "o")
        val highKey = AppProperties.getProperty_defaultValue("SSApiQuoteSync.high", "h")
        val lowKey = AppProperties.getProperty_defaultValue("SSApiQuoteSync.low", "l")
        val volumeKey = AppProperties.getProperty_defaultValue("SSApiQuoteSync.volume", "v")
        val avgVolumeKey = AppProperties.getProperty_defaultValue("SSApiQuoteSync.vavg", "vavg")
        val tsKey = AppProperties.getProperty_defaultValue("SSApiQuoteSync.time", "t")

        val secondsFromNow = AppProperties.getInt("SSApiQuoteSync.updateCloseFromSec", -2)
        val secondsToNow = AppProperties.getInt("SSApiQuoteSync.updateCloseToSec", 2)

        val fromDate = DateUtils.secondsFromNow(secondsFromNow)
        val toDate = DateUtils.secondsFromNow(secondsToNow)
        val alwaysUsePQuotes = false
        val n = m.asList()
        for (q in n) {
            val q = JsonNode(q)
            val symbol = q.select("sym").getValue() as? String ?: continue
            // Entries for symbols outside this batch are ignored, as are entries whose price is
            // not above zero; such a symbol stays in the failed set.
            val s = symbolsMap[symbol] ?: continue
            val price = q.select(priceKey).getValue() as? Number
            val priceDouble = NumberUtils.toDouble(price)
            if (priceDouble <= 0.0)
                continue

            tinyBarFailedSymbols.remove(s)
            s.setPricesLastUpdated(now)
            val open = q.select(openKey).getValue() as? Number
            val openDouble = NumberUtils.toDouble(open)
            val high = q.select(highKey).getValue() as? Number
            var highDouble = NumberUtils.toDouble(high)
            val low = q.select(lowKey).getValue() as? Number
            var lowDouble = NumberUtils.toDouble(low)
            val volume = q.select(volumeKey).getValue() as? Number
            val volumeLong = NumberUtils.toLong(volume)
            val avgVolume = q.select(avgVolumeKey).getValue() as? Number
            val avgVolumeLong = NumberUtils.toLong(avgVolume)
            val ts = q.select(tsKey).getValue() as? Number
            val tsLong = NumberUtils.toLong(ts)

            // A flat bar whose single value is below the open is replaced by the open, so open
            // 10.0, high 9.5 and low 9.5 become high 10.0 and low 10.0.
            if (highDouble == lowDouble && (highDouble < openDouble)) {
                lowDouble = openDouble
                highDouble = openDouble
            }

            // Only positive values are written, so a zero field keeps the stored open, high, low
            // or volume.
            if ((openDouble > 0))
                s.setOpen(openDouble, now)
            if ((highDouble > 0))
                s.setHigh(highDouble, now)
            if ((lowDouble > 0))
                s.setLow(lowDouble, now)
            if (volumeLong > 0)
                s.setVolume(volumeLong, now)
            if (avgVolumeLong > 0)
                s.setAvgVolume(avgVolumeLong, now)

            // With a trade timestamp of 0, the price decision falls to missingLastTradeNew,
            // default true.
            var updatePrice = AppProperties.getBoolean("SSApiQuoteSync.missingLastTradeNew", true)
            if (tsLong != 0L) {
                val tsDate = DateUtils.secondsToDate(tsLong)
                val symTsDate = s.getLastTradeTime()
                // The price is skipped only when the incoming trade time is not after the stored
                // one and the stored one is not past the DateUtils.secondsFromNow(60.0) cutoff. A
                // newer trade, or a stored time beyond that cutoff, lets the quote replace it, and
                // no stored time always updates.
                updatePrice = if (symTsDate != null)
                    !(tsDate <= symTsDate && symTsDate <= DateUtils.secondsFromNow(60.0))
                else
                    true

                if (updatePrice) {
                    s.setLastTradeTime(tsDate, now)
                }
            }

            val prevClose = q.select(prevCloseKey).getValue() as? Number
            // isPrevClSet is whatever setExplicitPrevClose reports, and on its own it can still
            // trigger the change update below even when the price is not replaced.
            val isPrevClSet = if (prevClose != null) s.setExplicitPrevClose(prevClose.toDouble(), now) else false
            if (updatePrice || AppProperties.getBoolean("SSApiQuoteSync.alwaysUse.v3", alwaysUsePQuotes)) {
                // The old price is copied to prevClose before setPriceWithSource overwrites it.
                s.setPrevClose(s.getPrice())
                s.setPriceWithSource(priceDouble, now, "pquotes")
            }
            if (isPrevClSet || updatePrice) {
                // Change is taken against prev_c when present, else against the open: price 105
                // with prev_c 100 gives 5, and without prev_c an open of 102 gives 3.
                var pClose = openDouble
                if (prevClose != null) {
                    pClose = prevClose.toDouble()
                    s.setExplicitPrevClose(pClose, now)
                }
                s.setChange((priceDouble - pClose), now)
                s.saveQuoteAsync()
                s.refreshDisplayText()
            }
        }

        // Symbols still here got no usable quote in this response.
        for (each in tinyBarFailedSymbols) {
            val symbol = each as Symbol
            symbol.setQuoteFailed(true, now)
        }

        remainingSymbols.addAll(tinyBarFailedSymbols)
    }

    /**
     * Blocking request on the calling thread. A non-success status throws IOException, and an
     * empty or missing body returns without touching any symbol.
     */
    @Throws(IOException::class)
    fun syncNames(
        client: OkHttpClient,
        latch: CountDownLatch,
        symbolList: String,
        symbolsMap: HashMap<String, Symbol>,
        symbolQuoteSourceControl: RowFilter?,
        now: Date?
    ) {
        if (symbolList.isEmpty()) {
            return
        }
        Logger2.logInfo("SSApiQuoteSync", "syncNames:" + symbolList.length)
        val urlStringFormat = AppProperties.getProperty_defaultValue(
            "SSApiQuoteSync.syncNames.url",
            StockSpyApi.getBaseUrl() + "/companies?symbols=%s"
        )
        // The %s in the URL template is replaced by the comma-joined encoded keys built by the
        // caller.
        val url = String.format(urlStringFormat, symbolList)
        val r = Request.Builder()
            .url(url)
            .build()
        // use closes the response on every exit, including the throw and the early return@use.
        client.newCall(r).execute().use { response ->
            for ((name, value) in response.headers) {
                Logger2.logInfo("SSApiQuoteSync", "requestPriceBars.onResponse: " + name + ": " + value)
            }
            if (!response.isSuccessful) {
                Logger2.logInfo("SSApiQuoteSync", "requestPriceBars: Error loading response")
                throw IOException("Unexpected code $response")
            }

            val str = response.body?.string()
            if (str == null || str.isEmpty()) {
                Logger2.logInfo("SSApiQuoteSync", "syncNames: no json returned $url")
                return@use
            }
            Logger2.logInfo("SSApiQuoteSync", "Loaded $url")

            val json = JsonConverter.deserialize(str)
            val q = JsonNode(json)

            val companyNameKey = AppProperties.getProperty_defaultValue("SSApiQuoteSync.companyName", "companyName")
            val exchNameKey = AppProperties.getProperty_defaultValue("SSApiQuoteSync.exchName", "exchange")


            if (q.asList().isNotEmpty()) {
                val n = q.asList()
                for (o in n) {
                    val q = JsonNode(o)
                    // Names are matched on the symbol field, not on sym as in quotes.
                    val symb = q.select("symbol").getValue() as? String
                    if (symb == null)
                        continue
                    val s = symbolsMap[symb]
                    if (s == null) continue

                    val name = q.select(companyNameKey).getValue() as? String
                    var finalName = StringUtil.emptyToNull(name)
                    // With no name and an f field present, skipFailedCmps drops the entry, leaving
                    // its exchange untouched too; otherwise a placeholder name is stored and
                    // setPricesLastUpdated is called. Without f, null goes to setCompanyName.
                    if ((finalName == null)) {
                        val falseP = q.select("f").getValue()
                        if (falseP != null) {
                            val skip = AppProperties.getBoolean("SSAQS.skipFailedCmps", false)
                            if (skip) continue

                            // set dummy "unavailable" name
                            finalName = "$symb (unavailable)"
                            s.setPricesLastUpdated(now)
                        }
                    }
                    s.setCompanyName(finalName, now)

                    val exchName = q.select(exchNameKey).getValue() as? String
                    val finalExchName = StringUtil.emptyToNull(exchName)
                    // The SS exchange name falls back to MISSING, while setExchangeName receives
                    // null for an empty or absent exchange.
                    val ssEx = finalExchName ?: "MISSING"
                    s.setSsExchangeName(ssEx)
                    s.setExchangeName(finalExchName, now)
                    s.saveQuoteAsync()
                }
            }
        }
    }

    /**
     * Applies one quote payload to a single symbol using the current time. Both sets passed in are
     * new and empty, so a payload without a usable price for this symbol does not mark it failed,
     * and no leftovers are reported.
     */
    fun applyQuoteToSymbol(s: Symbol?, n: JsonNode?) {
        if (s == null) return
        if (n == null) return

        val symbolsMap = HashMap<String, Symbol>()
        symbolsMap[s.getSymbolCode()] = s
        val now = Date()
        applyQuoteJson(symbolsMap, now, HashSet(), HashSet(), n)
    }

    /**
     * Blocking fetch of one quote batch. The failed set is seeded with every symbol in symbolsMap
     * and narrowed by applyQuoteJson, so symbols the response leaves out end up in
     * remainingSymbols. A non-success status throws before anything is applied.
     */
    @Throws(IOException::class)
    fun syncQuotes(
        client: OkHttpClient,
        latch: CountDownLatch,
        symbolList: String,
        symbolsMap: HashMap<String, Symbol>,
        symbolQuoteSourceControl: RowFilter?,
        now: Date?,
        remainingSymbols: HashSet<Symbol>
    ) {
        if (symbolList.isEmpty()) {
            return
        }
        Logger2.logInfo("SSApiQuoteSync", "syncQuotes:" + symbolList.length)

        val tinyBarFailedSymbols = HashSet<Symbol>(symbolsMap.values)

        val urlStringFormat = AppProperties.getProperty_defaultValue(
            "SSApiQuoteSync.syncQuotes.url",
            StockSpyApi.getBaseUrl() + "/psquotecache?symbols=%s"
        )
        val url = String.format(urlStringFormat, symbolList)
        val r = Request.Builder()
            .url(url)
            .build()
        client.newCall(r).execute().use { response ->
            for ((name, value) in response.headers) {
                Logger2.logInfo("SSApiQuoteSync", "requestPriceBars.onResponse: " + name + ": " + value)
            }
            if (!response.isSuccessful) {
                Logger2.logInfo("SSApiQuoteSync", "requestPriceBars: Error loading response")
                throw IOException("Unexpected code $response")
            }

            val str = response.body?.string() ?: ""

            val obj = JsonConverter.deserialize(str)
            val q = JsonNode(obj)
            applyQuoteJson(symbolsMap, now, remainingSymbols, tinyBarFailedSymbols, q)
        }
    }
}
