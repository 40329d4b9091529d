/*
 * Builds the stat sections shown for a symbol from a JSON configuration that comes from an app
 * property or a bundled asset. Each configured loader fetches its URL on its own thread and stores
 * the parsed result in a shared map under the loader name. The threads are joined, and then the
 * layout is walked section by section. Each field becomes display text through formatField, either
 * from a "{key}" template or from a single path. Empty fields and empty sections are dropped, and
 * any exception produces a single "Stats Unavailable" section flagged false.
 */
package api.splits

import android.util.Log
import app.core.ActivityHolder
import app.core.JsonConverter
import app.core.JsonNode
import app.core.StringLoader
import app.feed.AppProperties
import app.feed.CompactNumberFormatter
import app.feed.StatGroup
import app.feed.StatHolder
import app.feed.StatSection
import app.feed.Symbol
import app.format.PercentFormatter
import org.apache.commons.io.IOUtils
import java.io.IOException
import java.io.StringWriter
import java.nio.charset.Charset

class StatsLoader private constructor() {
    companion object {
        val instance: StatsLoader = StatsLoader()
    }

    /**
     * The key is split at its last colon into key and format only when the entry has no "fmt", so
     * "change:chgpct" reads key "change" with format "chgpct". A "def" entry overrides everything
     * and returns context[def], so "def":"name" yields the company name.
     */
    private fun formatField(data: JsonNode, context: HashMap<Any, Any>, src: String?, fieldEntry: JsonNode, field: String): String? {
        var value: Any? = null
        val split = field.lastIndexOf(":")
        var fmt = fieldEntry["fmt"].value as String?
        var key:String = field;
        if(fmt == null && split != -1) {
            fmt = field.substring(split+1)
            key = field.substring(0, split)
        }
        val node = data[key]
        if(node.value != null) {
            value = node.value
        }
        // The top-level key is tried first; defaultSource is only a fallback for keys missing at
        // the top level.
        if(value == null && src != null) {
            value = data.child(src)[key].value
        }
        return (if(value != null) {
            if(value is Number) {
                // Fractions are scaled to percent before formatting, so 0.0123 becomes 1.23 for
                // "pct" and "chgpct", while any other format uses compact notation.
                when(fmt) {
                    "chgpct" -> PercentFormatter.formatSignedPercent(value.toDouble()*100)
                    "pct" -> PercentFormatter.formatPercent(value.toDouble()*100)
                    else -> CompactNumberFormatter().formatCompact(value.toDouble())
                }
            }
            else {
                value.toString()
            }
        }
        else {
            // null
            ""
        }).let {
            (fieldEntry["nullVal"].value as String?)?.apply {
                // nullVal replaces the text only when the result is empty, which covers missing
                // values and values that render as empty.
                if(it.isEmpty()) {
                    return@let this
                }
            }
            it
        }.let {
            (fieldEntry["def"].value)?.apply {
                // apply is inline, so this returns from formatField itself and skips the text
                // built above.
                return context[this] as String?
            }
            it
        }
    }

    fun loadGroups(symbol: Symbol?): StatGroup {
        val statGroups =  ArrayList<StatSection>()
        if(symbol == null) {
            return StatGroup(statGroups, false)
        }
        try {
            // A configured property takes precedence, and the bundled asset is read only when the
            // property is absent.
            var rawConfig = AppProperties.getString("SSApiStatsLoader.config")
            if(rawConfig == null) {
                try {
                    val statIs = ActivityHolder.getActivity().assets.open("ssapi-stats-mapping-combostats.json")
                    val writer = StringWriter()
                    IOUtils.copy(statIs, writer, Charset.forName("UTF-8"))
                    IOUtils.closeQuietly(statIs)
                    rawConfig = writer.toString()
                } catch(ex: IOException) {
                    ex.printStackTrace()
                }
            }

            // we now have the config, time to build the layout
            // first, load the data
            val configuration = JsonNode(JsonConverter.deserialize(rawConfig))
            // Each loader entry supplies a "name", which becomes the key in allLoaderData, and a
            // "urlPattern" that contains placeholders.
            val loaders: List<Map<String, Any>> = configuration["loaders"].asList() as List<Map<String, Any>>
            val allLoaderData = HashMap<String, Any>()
            var loaderImplList = ArrayList<Thread>()
            for(loaderImpl in loaders) {
                (loaderImpl["name"] as String?)?.apply {
                    val t = Thread({
                        // A loader without urlPattern ends its thread early and contributes no
                        // data.
                        val dataUrl = loaderImpl["urlPattern"] as String? ?: return@Thread
                        var data = JsonConverter.deserialize(
                            StringLoader.loadStringWithSslDebug(
                            dataUrl.replace(
                                "{ssApiHost}",
                                StockSpyApi.getSsApiHost()
                            ).replace(
                                "{symbol}",
                                symbol.encodedUrlKey
                            )
                        ))
                        if (data != null) {
                            // Loader threads write concurrently, so the map is locked for every
                            // insert.
                            synchronized(allLoaderData) {
                                allLoaderData[this] = data
                            }
                        }
                    }, "SSStatLoad.$this")
                    t.start()
                    loaderImplList.add(t)
                }
            }
            // All fetches must finish before the layout reads allLoaderData, or fields could
            // format against partial data.
            for(t in loaderImplList) {
                t.join()
            }

            val allData = JsonNode(allLoaderData)
            // Values in context are reachable only through a field's "def" entry.
            val context = HashMap<Any, Any>()
            context["name"] = symbol.companyName
            context["exchange"] = symbol.exchangeName

            for(entry in configuration.child("layout").asList()) {
                val section = JsonNode(entry)
                // The cast is non-null, so a section without defaultSource throws and the whole
                // result falls back to the unavailable section.
                val src = section["defaultSource"].value as String
                val sectionStats = ArrayList<StatHolder>()
                val sectionName = section.child("title").value as String
                val statSection = StatSection(sectionName, sectionStats, true)
                for (fieldEntry in section["fields"].asList()) {
                    val field = JsonNode(fieldEntry)
                    val fmt = field["format"].value as String?
                    var finalName = fmt.let { fmt ->
                        if(fmt != null) {
                            val sb = StringBuilder()
                            var i = 0
                            while(true) {
                                val open = fmt.indexOf("{", i)
                                // When no "{" remains, the loop breaks regardless of close, and
                                // the remaining text is appended as literal text.
                                val close = fmt.indexOf("}", open)
                                if(open == -1 || close == -1) {
                                    val prefix = fmt.substring(i)
                                    sb.append(prefix)
                                    break
                                }
                                // For "{high} - {low}", the first pass appends the formatted high
                                // and sets i past its "}", and the next pass appends " - " and
                                // then low.
                                val key = fmt.substring(open+1, close)
                                // append the old section
                                val prefix = fmt.substring(i, open)
                                sb.append(prefix)

                                // append the dynamic section
                                sb.append(formatField(allData, context, src, field, key))
                                // reset
                                i = close+1
                            }
                            sb.toString()
                        }
                        else {
                            // Without a template, the field's "path" is formatted directly, and a
                            // field with neither yields null.
                            val value = field["path"].value as String?
                            if(value == null) {
                                null
                            }
                            else {
                                formatField(allData, context, src, field, value)
                            }
                        }
                    }
                    val name = field["title"].value as String?
                    val clickable = (field["url"].value as Boolean?)?:false
                    // Fields that produce null or empty text are logged and left out rather than
                    // shown blank.
                    if(finalName == null || finalName.isEmpty()) {
                        Log.i("SSApiStatsLoader", "loadGroups: Missing data for $name")
                        continue
                    }
                    sectionStats += StatHolder(name, finalName, clickable)
                }
                if(sectionStats.isEmpty()) {
                    Log.i("SSApiStatsLoader", "loadGroups: no stats available for group $sectionName")
                }
                else {
                    // Only sections with at least one stat are added to the result.
                    statGroups += statSection
                }
            }
            return StatGroup(statGroups, true)

        }
        catch(ex: Exception) {
            ex.printStackTrace()
        }
        // This point is reached only after an exception, so callers receive a single empty section
        // and a false flag.
        val warning = ArrayList<StatHolder>()
        statGroups += StatSection("Stats Unavailable", warning, false)
        return StatGroup(statGroups, false)
    }

}
