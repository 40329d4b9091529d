/*
 * Gets a crumb token from a quote page and caches it in the object, so later calls reuse it until
 * a use limit is passed. fetchCrumb chooses a symbol, builds the page address from properties and
 * loads it through fetchCrumbPage. extractCrumb cuts the text between the start and end markers
 * and stores it in the shared crumb field. When the markers are missing, handleConsentForm posts
 * the page's consent form fields and looks for the crumb in the reply once more. Most markers,
 * addresses and defaults come from AppProperties.
 */
package app.crumb

import android.util.Log
import api.splits.StockSpyApi
import app.core.JsonConverter
import app.core.StringLoader
import app.core.UserAgent
import app.feed.AppProperties
import app.text.Html2
import okhttp3.FormBody
import okhttp3.Request
import java.io.IOException
import java.util.Random
import java.util.regex.Pattern

object CrumbSource {
    private val TAG: String = "YCrumbSource"
    private var crumb: String? = null
    private var useCount = 0L
    /**
     * A value below 1 turns off expiry of the cached crumb.
     */
    private val maxUseCount = AppProperties.getStringOrDefault("YCrumbSource.maxUseCount", "50").toLong()

    @JvmStatic
    fun getCrumb(): String? {
        return fetchCrumb(null)
    }

    @JvmStatic
    fun fetchCrumb(sym:String? = null): String? {
        // useCount only grows on cached returns, so with the limit at 50 the crumb is cleared on
        // the call after its 51st cached return.
        if (1 <= maxUseCount && maxUseCount < useCount){
            crumb = null
            useCount = 0L
        }
        crumb?.let {
            ++useCount
            return it
        }
        // An explicit sym wins; otherwise a random entry of the configured JSON list is used, and
        // a null entry or an unreadable list falls back to the single lookup symbol.
        val symbol = sym?: run {
            @Suppress("UNCHECKED_CAST")
            val symbolList = JsonConverter.deserialize(AppProperties.getStringOrDefault("YCrumbSource.symbolsForLookup", "[\"GOOG\", \"META\", \"WMT\", \"AMZN\"]")) as List<String?>?
            val random = Random()
            if(symbolList != null) {
                symbolList[random.nextInt(symbolList.size)] ?: AppProperties.getStringOrDefault("YCrumbSource.symbolForLookup", "AAPL")
            } else AppProperties.getStringOrDefault("YCrumbSource.symbolForLookup", "AAPL")
        }

        val format = AppProperties.getStringOrDefault("symbolWebsite.v3", "https://finance.yahoo.com/quote/%s/profile")

        val address = String.format(format, symbol)

        val start = AppProperties.getStringOrDefault("yCrumStart", "\"crumb\":\"")
        val end = AppProperties.getStringOrDefault("yCrumbEnd", "\"")

        // The loop runs once and its local value is not read afterwards; the result reaches the
        // crumb field as a side effect of extractCrumb.
        for (i in 0 until 1) {
            val crumb = fetchCrumbPage(address, start, end)
            if (crumb != null)
                break
        }

        // A configured default is stored only when no crumb was found and the flag is on, so it is
        // then cached like a fetched one.
        if (crumb == null && AppProperties.getBoolean("ycrumb.setdefault", false)) {
            crumb = AppProperties.getStringOrDefault("defaultYCrumbValue", "YOUR_DEFAULT_CRUMB")
        }

        return crumb
    }

    private fun extractValue(content: String, name: String, start: String, vstart: String, vend: String, values: MutableMap<String, String>){
        // If start is absent, indexOf returns -1, which String.indexOf treats as 0, so the value
        // marker is then searched from the beginning of content.
        val pos = content.indexOf(vstart, content.indexOf(start, 0))
        if (pos < 0) return
        val posEnd = content.indexOf(vend, pos + vstart.length)
        if (posEnd < 0) return
        val value = content.substring(pos + vstart.length, posEnd)

        values[name] = value
    }

    private fun handleConsentForm(content: String, start:String, end:String): String? {
        // Without the consent form marker there is no form to send, and the caller gets null.
        val pos = content.indexOf(AppProperties.getStringOrDefault("yConsentForm.start", "method=\"post\" class=\"consent-form\""))
        if (pos < 0) {
            return null
        }

        // The JSON description holds the post URL, marker-based fields, regex fields and fixed
        // fields; a property can replace the built-in one.
        @Suppress("UNCHECKED_CAST")
        val value = JsonConverter.deserialize(AppProperties.getStringOrDefault("yconfrm.varsJson",
            "{\n" +
                    "\"url\":\"https://consent.yahoo.com/v2/collectConsent\",\n" +
                    "\"vars\": [\n" +
                    "    {\"name\":\"csrfToken\", \"start\":\"name=\\\"csrfToken\\\"\", \"vstart\":\"value=\\\"\", \"vend\":\"\\\"\"},\n" +
                    "    {\"name\":\"sessionId\", \"start\":\"name=\\\"sessionId\\\"\", \"vstart\":\"value=\\\"\", \"vend\":\"\\\"\"},\n" +
                    "    {\"name\":\"originalDoneUrl\", \"start\":\"name=\\\"originalDoneUrl\\\"\", \"vstart\":\"value=\\\"\", \"vend\":\"\\\"\"},\n" +
                    "    {\"name\":\"namespace\", \"start\":\"name=\\\"namespace\\\"\", \"vstart\":\"value=\\\"\", \"vend\":\"\\\"\"}\n" +
                    "],\n" +
                    "\"regvars\": [\n" +
                    "    {\"name\":\"csrfToken\", \"pattern\":\"name=\\\"csrfToken.*?value=\\\"(.*?)\\\"\", \"group\":1}\n" +
                    "],\n" +
                    "\"defs\": [\n" +
                    "    {\"name\":\"reject\",\"value\":\"reject\"}\n" +
                    "]\n" +
                    "}")
        ) as Map<String, Any?>? ?: run {
            Log.i(TAG, "handleNoCrumb: No values to load")
            return null
        }

        // Values are filled in order vars, regvars, defs, so a later source overwrites an earlier
        // one with the same name, as csrfToken does in the default description.
        val values = mutableMapOf<String, String>()
        (value["vars"] as List<*>?)?.forEach{ e ->
            @Suppress("UNCHECKED_CAST")
            val m = e as Map<String, String>
            val name = m["name"] ?: return@forEach
            val st = m["start"] ?: return@forEach
            val vst = m["vstart"] ?: return@forEach
            val ven = m["vend"] ?: return@forEach

            extractValue(content, name, st, vst, ven, values)
        }
        // Regex fields are matched only from the form marker onward, while marker fields search
        // the whole page.
        val remainingContent = content.substring(pos)
        (value["regvars"] as List<*>?)?.forEach{ e ->
            @Suppress("UNCHECKED_CAST")
            val m = e as Map<String, Any?>
            val name = m["name"] as String? ?: return@forEach
            val pattern= m["pattern"] as String? ?: return@forEach
            val group = m["group"] as Int? ?: return@forEach
            val regPattern = Pattern.compile(pattern, Pattern.MULTILINE or Pattern.DOTALL)
            val tmp = regPattern.matcher(remainingContent)
            if(!tmp.find()) {
                Log.i(TAG, "handleNoCrumb: no match for pattern $pattern")
                return@forEach
            }
            val v = tmp.group(group) ?: return@forEach
            values[name] = v
        }
        (value["defs"] as List<*>?)?.forEach{ e ->
            @Suppress("UNCHECKED_CAST")
            val m = e as Map<String, String>
            val name = m["name"] ?: return@forEach
            val v = m["value"] ?: return@forEach

            values[name] = v
        }

        // A missing url becomes an empty string.
        val url = value["url"] as String? ?:""
        val client = StockSpyApi.getClient()
        val from = FormBody.Builder()
        values.forEach{
            from.add(it.key, it.value)
        }
        val request = Request.Builder()
            .url(url)
            .post(from.build())
            .build()
        try{
            client.newCall(request).execute().use{
                val doc = it.body?.string() ?: ""
                // allowRecursive is false here, so a reply without the crumb returns null instead
                // of reaching the consent form again.
                return extractCrumb(doc, start, end, allowRecursive = false)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    // allowRecursive permits falling back to the consent form when no crumb is found
    private fun extractCrumb(doc: String, start:String, end:String, allowRecursive: Boolean): String? {
        // A missing start or end marker is treated as a consent page when allowRecursive is true,
        // and the consent result replaces the cached crumb.
        val startPos = doc.indexOf(start)
        if (startPos < 0){
            if (!allowRecursive) {
                return null
            }
            crumb = handleConsentForm(doc, start, end)
            Log.i(TAG, "handleCrumbResponse1: ${crumb != null}")
            return crumb
        }

        val endPos = doc.indexOf(end, startPos + start.length)
        if (endPos < 0){
            if (!allowRecursive) {
                return null
            }
            crumb = handleConsentForm(doc, start, end)
            Log.i(TAG, "handleCrumbResponse2: ${crumb != null}")
            return crumb
        }

        // The slice runs from the start marker through the end marker, so the search below finds
        // start at 0 and takes the text between the markers; with the default markers,
        // "crumb":"xyz" gives xyz.
        val fittingContent = doc.substring(startPos, endPos+end.length)

        val pos = fittingContent.indexOf(start)
        if (pos > -1){
            val pos2 = pos + start.length
            val pos2End = fittingContent.indexOf(end, pos2)
            if (pos2End > -1){
                val value = fittingContent.substring(pos2, pos2End)
                // The raw text goes through Html2.unescape before it is cached.
                crumb = Html2.unescape(value)

                Log.i(TAG, "handleCrumbResponse3: ${crumb != null}")
            }
        }

        // If the value could not be read, whatever crumb was already cached is returned.
        return crumb
    }

    private fun fetchCrumbPage(address: String, start: String, end: String): String? {
        try {
            // Uses the loader's default timeouts and the app's user agent string.
            val doc = StringLoader.loadStringFromUrl(address, StringLoader.defaultConnectionTimeoutSec, StringLoader.defaultSocketTimeoutSec, false, UserAgent.getUserAgent())

            if  (doc == null){
                Log.i(TAG, "loadCrumbStringFromStream: no response")
                return null
            }
            return extractCrumb(doc, start, end, true)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }
}
