/*
 * Batches quote requests so that many symbols share one HTTP call. enqueueRequest queues a map of
 * uppercased symbol, type, params and handler, and arms a timer if none is armed. About 100 ms
 * later the timer thread runs flushRequests, which groups requests with equal type and params,
 * sends one batch URL per group, and passes each handler its part of the JSON reply. timerStarted
 * is set when the timer is armed and cleared after the flush, so requests that arrive in between
 * join that flush.
 */
package app.feed

import android.util.Log
import app.core.JsonConverter
import app.core.StringLoader
import app.handler.ResultHandler
import org.apache.commons.lang3.StringUtils
import java.net.MalformedURLException
import java.net.URL
import java.util.Timer
import java.util.TimerTask

class BatchQuoteRequester {

    var timerStarted: Boolean = false

    /**
     * Guarded by this instance's monitor: both methods and the timer task touch it only while
     * holding that lock.
     */
    private val pendingRequests = ArrayList<Map<String, Any?>>()

    @Synchronized fun enqueueRequest(symbol: Symbol, type: String, params: Map<String, Any?>, resultHandler: ResultHandler) {
        val plainSymbol = symbol
        // Uppercasing lets requests for "aapl" and "AAPL" merge into one symbol in the dedup step
        // of flushRequests.
        val symbolString = StringUtils.upperCase(plainSymbol.symbolCode)
        val req = mapOf("symbol" to symbolString,
                "type" to type,
                "params" to params,
                "resultHandler" to resultHandler)
        pendingRequests.add(req)
        if (!timerStarted) {
            timerStarted = true

            val timer = Timer("IexApi.timerThread")
            // The task cancels its own timer after its first run, so the fixed-rate period from
            // Symbol.quoteRefreshMs() never yields a second run; the next enqueue after the flush
            // arms a new timer.
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // Locks the requester, not the TimerTask, so the flush excludes concurrent
                    // enqueueRequest calls on the same monitor.
                    synchronized(this@BatchQuoteRequester) {
                        try {
                            flushRequests()
                        } finally {
                            timerStarted = false
                            timer.cancel()
                        }
                    }
                }
            }, (100).toLong(), Symbol.quoteRefreshMs().toLong())
        }
    }

    @Synchronized fun flushRequests() {
        while (pendingRequests.size > 0) {
            val uniqueParams = StringBuilder();
            val requestSymbols = StringBuilder();
            val typeSet = HashSet<String>();
            val myRequests = ArrayList<Map<String, Any?>>();

            val firstRequest = pendingRequests[0]
            @Suppress("UNCHECKED_CAST")
            val params = firstRequest["params"] as Map<String, Any>
            val type = firstRequest["type"] as String;
            for (key in ArrayList(params.keys)) {
                val valueObj = params[key]
                // Null-valued params are left out of the query string and only logged.
                if (valueObj != null) {
                    uniqueParams.append("&").append(key).append("=").append(params[key]);
                } else {
                    Log.i("StdLog", String.format("Duplicate param: %s=%s", key, params[key]))
                }
            }
            // Collect every pending request with the same params and type
            for (reqIndex in pendingRequests.size - 1 downTo 0) {
                val thisReq = pendingRequests[reqIndex];
                val reqParams = thisReq["params"] as Map<*, *>?;
                val reqType = thisReq["type"];
                if (reqParams == params && reqType == type) {
                    myRequests.add(pendingRequests[reqIndex]);
                    pendingRequests.removeAt(reqIndex);
                }
            }

            // Dedup symbols
            for (req in myRequests) {
                val symObj = req["symbol"]
                if (!typeSet.contains(symObj)) {
                    if (requestSymbols.length > 0) {
                        requestSymbols.append(",");
                    }
                    requestSymbols.append(symObj);
                    val symbol = symObj as String
                    typeSet.add(symbol);
                }
            }
            val requestPattern = AppProperties.getProperty_defaultValue("IexApi.batchPattern", "https://api.iextrading.com/1.0/stock/market/batch?symbols=%s&types=%s%s")
            // Pending AAPL and MSFT with type "quote" and params {range=1m} give
            // "...batch?symbols=MSFT,AAPL&types=quote&range=1m".
            val requestUrl = String.format(requestPattern, requestSymbols, type, uniqueParams);
            try {
                val responseString = StringLoader.loadStringCoalesced(URL(requestUrl))
                @Suppress("UNCHECKED_CAST")
                val responseMap = JsonConverter.deserialize(responseString) as Map<String?, Map<*, *>>
                // A symbol sent once may answer several requests; each request still gets its own
                // callback.
                for (req in myRequests) {
                    // A symbol missing from the response is answered with a null result.
                    val responseSymbolmap = responseMap[req["symbol"] as String?]
                    val responseObject = responseSymbolmap?.get(req["type"])
                    val handler = req["resultHandler"]!! as ResultHandler
                    handler.onResult(responseObject)
                }
                Log.i("StdLog", String.format("Requests remaining: %s", pendingRequests.size))
            } catch (ex: MalformedURLException) {
                ex.printStackTrace()
            }
        }
    }

    companion object {
        private var instance: BatchQuoteRequester? = null;

        /**
         * Lazily creates one shared instance under the class lock; nothing here resets it, so the
         * result is never null once this returns.
         */
        @JvmStatic
        fun getInstance(): BatchQuoteRequester? {
            synchronized(BatchQuoteRequester::class.java) {
                if (instance == null)
                    instance = BatchQuoteRequester()
            }
            return instance
        }
    }
}
