/*
 * Holds a URL template and expands it into a Link for a symbol, using rules for which exchanges it
 * applies to and text substitutions per exchange. Templates come either from JSON through
 * parseTemplates and fromDict, or from the LinkTemplate table through loadAllActive, whose
 * activeExchanges column holds the JSON that toJson writes. Setting activeExchanges splits it into
 * included and excluded sets, and buildTemplate consults those sets. exchangeReplacements supplies
 * name/value pairs: the "default" list is applied first, then the exchange's own list, and after
 * that the symbol placeholders are filled. toMap uses the key "exchangeTemplateReplacements" while
 * toJson uses "replacements", matching fromDict and loadAllActive respectively.
 */
package app.feed

import android.util.Log
import app.core.CollectionUtils
import app.core.JsonConverter
import app.core.TextUtils2
import org.apache.commons.lang3.StringUtils
import org.json.simple.JSONAware
import org.json.simple.JSONValue
import java.util.Locale

open class LinkTemplate : JSONAware {
    /**
     * Only the activeExchanges setter fills these two sets; before that they are null, and
     * buildTemplate returns null while excludedExchanges is null.
     */
    private var includedExchanges: Set<String>? = null
    private var excludedExchanges: Set<String>? = null

    /**
     * Entries prefixed "exclude:" go, without the prefix, into excludedExchanges; all other
     * entries go into includedExchanges.
     */
    var activeExchanges: Set<String>? = null
        set(value) {
            field = value
            splitExchanges(value)
        }

    var templateText: String? = null
    var name: String? = null

    /**
     * Keys are "default", an exchange code in upper or lower case, or one of the keys chosen in
     * buildTemplate: "^", "currency" or "symRep".
     */
    var exchangeReplacements: Map<String, List<NameValuePair>>? = null
    var description: String? = null
    /**
     * Maps a symbolCode to text that stands in for the symbol placeholders; a match also makes
     * buildTemplate use the exchange key "symRep".
     */
    var symbolReplacements: Map<String, String>? = null
    var suffix: String? = null
    var extraReplacements: Map<String, String>? = null

    var templateId: Int? = null

    /**
     * The prefix comes from AppProperties and defaults to "SECONDARY:"; a null name gives false.
     */
    val isSecondary: Boolean
        get() = name?.startsWith(
            AppProperties.getStringOrDefault(
                "LinkTemplate.secondaryPrefix",
                "SECONDARY:"
            )
        ) == true

    /**
     * Active exchanges are sorted case-insensitively, and symbolReplacements is written only when
     * non-null; these keys are the ones fromDict reads, so parseTemplates can load the output
     * back.
     */
    open fun toMap(): Any {
        val actives = getActiveExchangeList()
        actives.sortWith { o1: String?, o2: String? ->
            o1!!.lowercase(Locale.ROOT).compareTo(o2!!.lowercase(Locale.ROOT))
        }

        val map = mutableMapOf<String, Any?>(
            "templateText" to templateText,
            "name" to name,
            "activeExchanges" to actives,
            "exchangeTemplateReplacements" to exchangeReplacements
        )
        if (symbolReplacements != null) map["symbolReplacements"] = symbolReplacements

        return map
    }

    /**
     * Returns a new list so that the callers' sorting never changes the activeExchanges set.
     */
    private fun getActiveExchangeList(): ArrayList<String?> {
        val actives = activeExchanges
        val l: ArrayList<String?> = if (actives != null) {
            ArrayList(actives)
        } else {
            ArrayList(0)
        }
        return l
    }

    /**
     * Finds the first "<" + tag in the pair's value and takes the text up to the next ">", then
     * splits that text on "|". Each segment after the first is a modifier: "upper" or "lower"
     * changes the case of tagValue, in the order the segments appear. The whole "<...>" token is
     * then replaced by the result. For example, "x/<BASE|lower>/y" with tag BASE and value "EUR"
     * gives "x/eur/y". If the tag or its closing ">" is missing, the value comes back unchanged.
     */
    fun applyTag(symbol: Symbol?, tr: NameValuePair, tag: String?, tagValue: String?): String {
        var table = tr.value!!
        var base = tagValue
        val endTag: Int
        val tk = String.format("<%s", tag)
        val startTag = table.indexOf(tk, 0)
        if (startTag > -1) {
            endTag = table.indexOf(">", startTag)
            if (endTag > -1) {
                val token = table.substring(startTag, endTag)
                val modifiers: List<String> = ArrayList(listOf(*StringUtils.splitByWholeSeparator(token, "|")))
                var j = 1
                val max = modifiers.size
                while (j < max) {
                    val mod = modifiers[j]
                    if (mod == "upper") {
                        base = StringUtils.upperCase(base)
                    }
                    if (mod == "lower") {
                        base = StringUtils.lowerCase(base)
                    }
                    j++
                }
                val b = StringBuilder()
                b.append(table.substring(0, startTag)).append(base)
                b.append(table.substring(endTag + 1))
                table = b.toString()
            }
        }
        return table
    }

    /**
     * Rebuilds both sets on every call; a null input gives two empty sets rather than null, so
     * buildTemplate does not bail out on them. For example, {"nyse","exclude:lse"} gives included
     * {nyse} and excluded {lse}.
     */
    private fun splitExchanges(activeExchanges_: Set<String>?) {
        val included = HashSet<String>()
        val excluded = HashSet<String>()
        activeExchanges_?.forEach { exchange ->
            val x = exchange.toString()
            val exclude = "exclude:"

            if (x.startsWith(exclude)) {
                val unprefixed = x.substring(exclude.length)
                excluded.add(unprefixed)
            } else {
                included.add(exchange)
            }
        }

        includedExchanges = included
        excludedExchanges = excluded
    }

    override fun toString(): String {
        return String.format("%s %s %s", templateText, activeExchanges, exchangeReplacements)
    }

    /**
     * Works out a value for each pair and replaces every exact occurrence of the pair's name in
     * the text with it. For currency pairs, the BASE and QUOTE tags are filled from baseCurrency
     * and currency. A contract suffix other than "UN" fills the CLASS tag. With no suffix, pairs
     * labelled "unit" or "class" become "". A null value leaves the text as it is, and null input
     * text stays null. For example, the name "<EX>" with value "L" turns "q/<SYMBOL><EX>" into
     * "q/<SYMBOL>L".
     */
    fun applyReplacements(
        symbol: Symbol,
        preTransforms: List<NameValuePair>?,
        fallThruExpanded: String?
    ): String? {
        var exchangePart = fallThruExpanded
        if (preTransforms != null) {
            val it = preTransforms.iterator()
            while (it.hasNext()) {
                val nameValuePair = it.next()
                var value = nameValuePair.value

                if (symbol.isCurrencyPair) {
                    val withBase = NameValuePair()
                    withBase.setValue(applyTag(symbol, nameValuePair, "BASE", symbol.baseCurrency))
                    value = applyTag(symbol, withBase, "QUOTE", symbol.currency)
                }

                val contractSuffix = symbol.contractSuffix
                if (contractSuffix != null) {
                    if (contractSuffix != "UN") {
                        value = applyTag(symbol, nameValuePair, "CLASS", contractSuffix)
                    }
                } else {
                    if (nameValuePair.label != null) {
                        if (nameValuePair.label == "unit" || nameValuePair.label == "class") {
                            value = ""
                        }
                    }
                }

                if (value != null) {
                    if (exchangePart != null) {
                        exchangePart = exchangePart.replace(nameValuePair.name, value)
                    } else {
                        exchangePart = null
                    }
                }
            }
        }
        return exchangePart
    }

    /**
     * Collects the pair names from every replacement list, so buildTemplate can erase placeholders
     * that the chosen exchange did not fill.
     */
    val replacementExchanges: Set<String>
        get() {
            val keys = exchangeReplacements?.keys ?: emptySet<String>()
            val find = HashSet<String>(10)
            val keyList: List<String> = ArrayList<String>(keys)
            for(key in keyList){
                val cRep = exchangeReplacements?.get(key) ?: continue
                cRep.forEach{ nvp ->
                    find.add(nvp.name)
                }
            }
            return find
        }

    /**
     * json-simple calls this when the template sits inside a structure it is serializing, so the
     * output has the toMap shape.
     */
    override fun toJSONString(): String {
        val m = toMap()
        return JSONValue.toJSONString(m)
    }

    /**
     * This JSON is what saveTemplates stores in the activeExchanges column; templateText and name
     * get their own columns. loadAllActive reads the same three keys back.
     */
    fun toJson(): String {
        val actives = getActiveExchangeList()

        actives.sortWith { o1: String?, o2: String? ->
            o1!!.lowercase(Locale.ROOT).compareTo(o2!!.lowercase(Locale.ROOT))
        }

        val map = HashMap<String, Any?>(10)
        map["replacements"] = exchangeReplacements
        map["activeExchanges"] = actives

        symbolReplacements?.let {
            map["symbolReplacements"] = it
        }

        return JsonConverter.serialize(map)
    }

    /**
     * Returns null when the template does not apply to the symbol; otherwise returns an unsaved
     * Link (linkId 0), so saving it inserts a new row.
     */
    fun linkForSymbol(symbol: Symbol): Link? {
        val expanded = buildDefaultTemplate(symbol)

        if (expanded != null) {
            val retval = Link()
            retval.url = expanded
            retval.name = name
            return retval
        }

        return null
    }

    val safeTemplateText: String
        get() {
            val template = templateText ?: return ""

            // templates pointing at these hosts are not exposed
            return if (template.endsWith("quotes-api.example") ||
                template.endsWith("quotes-app.example")
            ) {
                ""
            } else template
        }

    fun buildDefaultTemplate(s: Symbol) = buildTemplate(s, templateText)

    /**
     * Picks an exchange key: the upper-case exchange code, replaced by "^" for indices, then by
     * "currency" for currency pairs, then by "symRep" when a symbol replacement exists. Later
     * checks win. The template is rejected if the excluded set is null or holds either the key or
     * the lower-case code. It applies when the include set is empty or holds either of them. For
     * example, the code "Lse" with activeExchanges {"lse"} gives key "LSE" and lower-case code
     * "lse", and the template proceeds.
     */
    fun buildTemplate(sym: Symbol, template: String?): String?
    {
        var formattedUrl: String? = template
        var ex = sym.exchangeCode.uppercase(Locale.ROOT)
        val lowerExchange = sym.exchangeCode.lowercase(Locale.ROOT)

        if (sym.isIndex) {
            ex = "^"
        }

        if (sym.isCurrencyPair) {
            ex = "currency"
        }

        //symbol replacements
        val symInstead = symbolReplacements?.get(sym.symbolCode)
        if (symInstead != null) {
            ex = "symRep"
        }

        val excluded = excludedExchanges
        if (excluded == null || excluded.contains(ex) || excluded.contains(lowerExchange)) {
            return null
        }

        val include = includedExchanges

        if(include != null) {
            if (include.isEmpty() || include.contains(lowerExchange) || include.contains(ex)) {
                // replacements for the exchange key take precedence over the lower-case exchange code
                val defaults = exchangeReplacements?.get("default")
                if (defaults != null) {
                    formattedUrl = applyReplacements(sym, defaults, formattedUrl)
                }

                var exchangePart: List<NameValuePair>? = exchangeReplacements?.get(ex)
                if (exchangePart == null) {
                    exchangePart = exchangeReplacements?.get(lowerExchange)
                }
                // The exact-match pass runs first. The case-insensitive pass below then
                // substitutes the raw pair values, which reaches occurrences whose case differs
                // from the name.
                formattedUrl = applyReplacements(sym, exchangePart, formattedUrl)
                if (exchangePart != null) {
                    exchangePart.forEach { nv ->
                        formattedUrl =
                            TextUtils2.replaceIgnoreCase(formattedUrl, nv.name, nv.value)
                    }
                }
                // Any name from any exchange's list that is still present is erased, so
                // placeholders for other exchanges do not stay in the URL.
                replacementExchanges.forEach { re ->
                    formattedUrl = TextUtils2.replaceIgnoreCase(formattedUrl, re, "")
                }

                // A symbol replacement fills all three placeholders with the same text. Otherwise
                // each placeholder gets its own symbol property, so a template of "q/<SYMBOL>"
                // with encodedRoot "ABC" yields "q/ABC".
                if (symInstead != null) {
                    formattedUrl = StringUtils.replace(formattedUrl, "<SYMBOL.EXCHANGE>", symInstead)
                    formattedUrl = StringUtils.replace(formattedUrl, "<SYMBOL>", symInstead)
                    formattedUrl = StringUtils.replace(formattedUrl, "<SYMBOLSIMPLE>", symInstead)
                } else {
                    formattedUrl = StringUtils.replace(formattedUrl, "<SYMBOL.EXCHANGE>", sym.encodedUrlKey)
                    formattedUrl = StringUtils.replace(formattedUrl, "<SYMBOL>", sym.encodedRoot)
                    formattedUrl = StringUtils.replace(formattedUrl, "<SYMBOLSIMPLE>", sym.tickerName)
                }
                return formattedUrl
            }
        }
        return null
    }

    companion object {
        @JvmStatic
        val TAG: String = LinkTemplate::class.java.simpleName

        @JvmStatic
        fun parseTemplates(text: String?): List<LinkTemplate> {
            val result = ArrayList<LinkTemplate>(10)
            val dict = JsonConverter.deserialize(text) as List<Map<String, Any>>? ?: return result
            for (templateDict in dict) {
                result.add(fromDict(templateDict))
            }
            return result
        }

        /**
         * Each key's list of maps becomes a list of NameValuePair through NameValuePair.fromMaps;
         * a null map gives an empty result.
         */
        fun parseReplacements(map: Map<String, List<Map<String, String>>>?): HashMap<String, ArrayList<NameValuePair>> {
            var result = HashMap<String, ArrayList<NameValuePair>>()
            if(map == null){
                return result
            }
            for (key in ArrayList(map.keys)) {
                val replacementList = map[key]
                val mapped: ArrayList<NameValuePair> = NameValuePair.fromMaps(replacementList) as ArrayList<NameValuePair>
                result[key] = mapped
            }

            return result
        }

        @JvmStatic
        fun fromDict(templateDict: Map<String, Any>): LinkTemplate {
            val linkTemplate = LinkTemplate()
            linkTemplate.templateText = templateDict["templateText"] as String?
            linkTemplate.name = templateDict["name"] as String?
            linkTemplate.activeExchanges = HashSet(templateDict["activeExchanges"] as List<String>?)
            linkTemplate.exchangeReplacements = parseReplacements(templateDict["exchangeTemplateReplacements"] as Map<String, List<Map<String, String>>>?)
            linkTemplate.symbolReplacements = templateDict["symbolReplacements"] as Map<String, String>?

            return linkTemplate
        }

        @JvmStatic
        fun deleteTemplates(templatesToDelete: List<LinkTemplate>) {
            synchronized(DatabaseHolder.database) {
                for (linkTemplate in templatesToDelete) {
                    if (DatabaseHolder.openDatabase().executeUpdate(
                            "DELETE FROM linktemplate WHERE linkTemplateId=?",
                            linkTemplate.templateId
                        ) > 0
                    ) {
                        // A template whose row was actually deleted gets templateId -1.
                        linkTemplate.templateId = -1
                    }
                }
            }
        }

        @JvmStatic
        fun saveTemplates(templatesToInsert: List<LinkTemplate>) {
            synchronized (DatabaseHolder.database) {
                try {
                    val sttDatabase = DatabaseProvider.getInstance()
                    sttDatabase.database.beginTransaction()
                    for (i in templatesToInsert.indices) {
                        val linkTemplate = templatesToInsert[i]
                        // A template with an id updates its row; one without inserts a row and
                        // keeps the new id, so the next save updates it. The ordinal is always the
                        // list position.
                        if (linkTemplate.templateId != null) {
                            DatabaseHolder.openDatabase().executeUpdate(
                                "UPDATE LinkTemplate SET template=?,activeExchanges=?,name=?,ordinal=? where linkTemplateId = ?",
                                linkTemplate.templateText,
                                linkTemplate.toJson(),
                                linkTemplate.name,
                                i,
                                linkTemplate.templateId
                            )
                        } else {
                            linkTemplate.templateId = sttDatabase.sqlDb.executeInsert(
                                "insert into LinkTemplate (template,activeExchanges,name,ordinal) values (?,?,?,?)",
                                linkTemplate.templateText,
                                linkTemplate.toJson(),
                                linkTemplate.name,
                                i
                            ).toInt()
                        }
                    }
                    sttDatabase.database.setTransactionSuccessful()
                } finally {
                    DatabaseProvider.getInstance().database.endTransaction()
                }
            }
        }

        @JvmStatic
        fun loadAllActive(): List<LinkTemplate> {
            val results = ArrayList<LinkTemplate>(10)
            synchronized(DatabaseHolder.database) {
                val database = DatabaseHolder.openDatabase()
                // The comma-separated fragments come from AppProperties; with the default "",
                // splitByWholeSeparator returns an empty array and no template is skipped.
                val exclude = StringUtils.splitByWholeSeparator(
                    AppProperties.getStringOrDefault(
                        "LinkTemplate.exlcudeTemplateText",
                        ""
                    ),
                    ","
                )
                var cursor =
                    database.executeQuery("select linkTemplateId, template, activeExchanges, name from LinkTemplate ORDER BY ordinal")
                while (cursor.next()) {

                    val linkTemplate = LinkTemplate()
                    linkTemplate.name = cursor.getString("name")
                    linkTemplate.templateId = cursor.getInt("linkTemplateId")
                    linkTemplate.templateText = cursor.getString("template")

                    // skip templates whose text contains an excluded fragment
                    var skip: Boolean = false
                    exclude.forEach { ex ->
                        if (linkTemplate.templateText?.contains(ex) == true) {
                            skip = true
                        }
                    }
                    if (skip) {
                        Log.i(
                            TAG,
                            "loadAllActiveLinkTemplates: Skipping " + linkTemplate.templateText
                        )
                        continue
                    }

                    val s = cursor.getString("activeExchanges")
                    // An empty column gives empty sets and maps, so the template applies to every
                    // exchange and has no replacements.
                    if (s.isEmpty()) {
                        linkTemplate.activeExchanges = HashSet()
                        linkTemplate.exchangeReplacements = HashMap()
                        linkTemplate.symbolReplacements = CollectionUtils.mapFromPairs() as Map<String, String>
                    } else {
                        // Otherwise the column holds the JSON that toJson wrote, read back with
                        // the same keys.
                        val m = JsonConverter.deserialize(s) as Map<*, *>

                        linkTemplate.activeExchanges =
                            HashSet(m["activeExchanges"] as List<String>?)
                        linkTemplate.exchangeReplacements = parseReplacements(m["replacements"] as Map<String, List<Map<String, String>>>?)
                        linkTemplate.symbolReplacements = m["symbolReplacements"] as Map<String, String>?
                    }

                    results.add(linkTemplate)
                }
                cursor.close()
            }
            return results
        }
    }
}
