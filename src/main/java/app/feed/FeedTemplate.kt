/*
 * Represents a feed template: a LinkTemplate extended with a display color, an auto-sync flag and
 * JSON parse rules, which turns a symbol into a Feed and is stored in the feedTemplate table.
 * Templates come in through parseTemplates (JSON) or loadTemplates (database rows). They are
 * written by insertTemplates and updateTemplate and removed, together with their feeds, by
 * deleteTemplates; the insert and update paths also build a feed for each non-spot watchlist
 * symbol. The companion holds a by-id map that loadTemplateMap fills lazily and that clearCache
 * empties after each database change.
 */
package app.feed

import android.graphics.Color
import android.util.Log
import app.core.JsonConverter
import app.core.NumberUtils
import db.sqlite.SqliteResultSet
import app.json.JsonSerializer
import app.util.ColorGenerator
import app.util.ColorUtils

class FeedTemplate : LinkTemplate()  {

    /** color for this template's UI presentation  */
    private var color = 0

    /** rules for extracting items from the json object  */
    private var jsonParseDescriptor: Map<String, Any?>? = null

    /** whether or not to automatically sync feed  */
    private var autoSync = false

    init {
        Log.i("FeedTemplate", "init")
    }

    /**
     * toMap is routed to toJsonMap, so serialize and any caller of the base toMap get the full
     * template map, including color, version, code, dynamic replacements, parse rules and
     * autoSync.
     */
    override fun toMap(): Any {
        return toJsonMap()
    }

    /**
     * map for saving to a json file on disk
     * @return
     */
    fun toJsonMap(): Any {
        val m = HashMap<String?, Any?>()
        // The base entries are copied first, so any key the base map shares with one added below
        // is overwritten by the template's own value. Optional keys are left out when null rather
        // than written as null, and parseTemplates reads the same key names back.
        m.putAll(super.toMap() as Map<String?, Any?>)
        m.put("color", ColorUtils.toRgba(color))
        if (suffix != null) {
            m.put("templateVersion", suffix)
        }
        if (description != null) {
            m.put("templateCode", description)
        }
        if (extraReplacements != null) {
            m.put("dynamic", extraReplacements)
        }
        if (jsonParseDescriptor != null) {
            m.put("jsonParseDescriptor", jsonParseDescriptor)
        }
        // autoSync is written as 1 or 0; parseTemplates accepts either a number or a boolean, so
        // both forms round-trip.
        m.put("autoSync", if (autoSync) 1 else 0)
        return m
    }

    /**
     * Serializes the same map that toJsonMap builds.
     */
    fun serialize(): String {
        return JsonSerializer.toJSONString(toMap())
    }

    fun setAutoSync(autoSync: Boolean) {
        this.autoSync = autoSync
    }

    fun setColor(color: Int) {
        this.color = color
    }

    /**
     * Companion state is process-wide: importedTemplates is read by refreshImportedTemplates, and
     * the id cache is shared by every caller of loadTemplateMap.
     */
    companion object {

        /** imported templates used to refresh the active ones  */
        @JvmField
        var importedTemplates: MutableList<FeedTemplate> = ArrayList()

        /** templates cached by id, null until loaded  */
        private var templatesById: Map<Int, FeedTemplate>? = null

        /** guards the cache generation and the store of a rebuilt map  */
        private val cacheLock = Any()

        /** bumped by clearCache, so a map built from older rows is not stored  */
        @Volatile
        private var cacheGeneration = 0

        fun getTemplatesById(): Map<Int, FeedTemplate>? {
            return templatesById
        }

        fun setTemplatesById(templatesById: Map<Int, FeedTemplate>?) {
            FeedTemplate.templatesById = templatesById
        }

        /**
         * map by id
         * @return
         */
        fun loadTemplateMap(): Map<Int, FeedTemplate>? {
            // Builders are serialized on the class object, so only one thread rebuilds at a time
            // and later callers reuse the stored map. The generation is captured before the rows
            // are read. If clearCache runs meanwhile, the counter moves on, and the freshly built
            // map is returned to this caller but not cached. Example: generation 3 is captured,
            // clearCache bumps it to 4 during loadTemplates, the check fails and the next call
            // reloads.
            var tmap: Map<Int, FeedTemplate>? = null
            synchronized(FeedTemplate::class.java) {
                if (getTemplatesById() == null) {
                    val gen = cacheGeneration
                    val built = HashMap<Int, FeedTemplate>()
                    // Templates without an id are skipped; for duplicate ids the later row wins.
                    for (p in loadTemplates()) {
                        val id = p.templateId
                        if (id != null) {
                            built.put(id, p)
                        }
                    }
                    synchronized(cacheLock) {
                        if (cacheGeneration == gen) {
                            setTemplatesById(built)
                        }
                    }
                    tmap = built
                } else {
                    tmap = getTemplatesById()
                }
            }
            return tmap
        }

        /**
         * for a given ticker
         * @param ticker
         * @return
         */
        @JvmStatic
        fun getFeedsForSymbol(ticker: Symbol?): List<Feed?>? {
            // Reads templates from the database on every call instead of using the cached map.
            return getFeedsForSymbolIn(ticker, loadTemplates())
        }

        /**
         * build all feeeds for a ticker
         * @param symbol
         * @param templates
         * @return
         */
        @JvmStatic
        fun getFeedsForSymbolIn(symbol: Symbol?, templates: List<FeedTemplate>): List<Feed?>? {
            // Templates whose buildFeed returns null (a null symbol or no template string) add
            // nothing, so the list may be empty but is not null.
            val feeds: MutableList<Feed?> = ArrayList(10)
            for (i in templates) {
                val feed = i.buildFeed(symbol)
                if (feed != null) {
                    feeds.add(feed)
                }
            }
            return feeds
        }

        /**
         * remove templates from db and drop feeds based on them
         * @param templatesToDelete
         */
        @JvmStatic
        fun deleteTemplates(templatesToDelete: List<FeedTemplate>) {
            // Child rows go first. For each template the feed ids are gathered and their
            // symbolfeed and feednewsitems links removed; then the feed rows and finally the
            // template row are deleted. The result set is closed before the feed rows are deleted.
            synchronized(DatabaseHolder.getDatabase()) {
                for (i in templatesToDelete) {
                    val iitr: SqliteResultSet = DatabaseHolder.openDatabase()
                        .executeQuery("select feedid from feed where feedTemplateId=?", i.templateId)
                    while (iitr.next()) {
                        val id = iitr.getInt("feedid")
                        DatabaseHolder.openDatabase().execute("DELETE FROM symbolfeed WHERE feedid=?", id)
                        DatabaseHolder.openDatabase().execute("DELETE FROM feednewsitems WHERE feedid=?", id)
                    }
                    iitr.close()
                    DatabaseHolder.openDatabase().execute("DELETE FROM feed WHERE feedTemplateId=?",
                        i.templateId)
                    DatabaseHolder.openDatabase().execute("DELETE FROM feedtemplate WHERE feedTemplateId=?",
                        i.templateId)
                }
                // Orphan cleanup runs only when at least one template was given and the property
                // is not turned off. The default SQL removes news items no longer referenced from
                // feednewsitems, and a property can replace the statement.
                if (!templatesToDelete.isEmpty() && AppProperties.getBoolean("FeedTemplate.deleteTemplatesFromDatabase.deleteOrphans",
                        true)
                ) {
                    val sql: String = AppProperties.getProperty_defaultValue("FeedTemplate.deleteOrphansSql",
                        ("delete from newsitem \n"
                                + "where newsitemid IN \n"
                                + "    (select newsitem.newsItemId \n"
                                +
                                "    FROM newsitem \n"
                                +
                                "    LEFT JOIN feednewsitems ON newsitem.newsItemId = feednewsitems.newsItemId  \n"
                                +
                                "    WHERE feednewsitems.newsItemId IS NULL);"))
                    DatabaseHolder.openDatabase().execute(sql)
                }
                // The cache is cleared even for an empty list, so the next loadTemplateMap rereads
                // the table.
                clearCache()
            }
        }

        /**
         * template the feed was built from
         * @param feed
         * @return
         */
        fun findTemplateForFeed(feed: Feed): FeedTemplate? {
            var tempResultSymbols: FeedTemplate? = null
            // The cached map is consulted only when the feed's template id converts to a number
            // above -1. Otherwise, or when the id is not in the map, the result is null. The map
            // is loaded on first use.
            if (NumberUtils.toInt(feed.templateId) > -1) {
                val map = loadTemplateMap()
                if (map != null) {
                    tempResultSymbols = map[feed.templateId]
                }
            }
            return tempResultSymbols
        }

        /**
         * load templates from json
         * @param cbuf
         * @return
         */
        @JvmStatic
        fun parseTemplates(cbuf: String?): MutableList<FeedTemplate?> {
            // Input must deserialize to a JSON array of objects; any other shape yields an empty
            // list, and null array entries are skipped.
            val templates: MutableList<FeedTemplate?> = java.util.ArrayList<FeedTemplate?>(10)
            val list = JsonConverter.deserialize(cbuf)
            if (list is List<*>) {
                val trialTemplates: List<Map<String?, Any?>?> = list as List<Map<String?, Any?>?>
                for (i in trialTemplates) {
                    val templ = FeedTemplate()
                    if (i == null) {
                        continue
                    }
                    // Keys map onto fields just as toJsonMap writes them: templateVersion to
                    // suffix, templateCode to description and dynamic to extraReplacements.
                    // Exchange replacements come from exchangeTemplateReplacements through
                    // parseReplacements.
                    templ.templateText = i["templateText"] as String?
                    templ.name = i["name"] as String?
                    templ.activeExchanges = HashSet(i["activeExchanges"] as List<String>?)
                    templ.exchangeReplacements = parseReplacements(i["exchangeTemplateReplacements"] as Map<String, List<Map<String, String>>>?)
                    // The parse descriptor is set only when present, so an absent key leaves the
                    // field null and toJsonMap omits it.
                    if (i["jsonParseDescriptor"] != null) {
                        templ.setJsonParseDescriptor(i["jsonParseDescriptor"] as Map<String, Any?>?)
                    }
                    // A missing symbolReplacements becomes an empty map, so the field is non-null
                    // after parsing.
                    templ.symbolReplacements = i["symbolReplacements"] as Map<String, String>?
                    if (templ.symbolReplacements == null) {
                        templ.symbolReplacements = HashMap()
                    }
                    templ.suffix = i["templateVersion"] as String?
                    templ.description = i["templateCode"] as String?
                    templ.extraReplacements = i["dynamic"] as Map<String, String>?
                    var autosync = true

                    // default anything that isnt explicitly false
                    val `val` = i["autoSync"]
                    // Auto-sync defaults to on. A number turns it off only when it is 0, a boolean
                    // is used as is, and any other type keeps it on. Example: 0 gives false, 2
                    // gives true, and the string "false" gives true.
                    if (`val` != null) {
                        if (`val` is Number) {
                            autosync = (`val`.toInt() != 0)
                        } else if (`val` is Boolean) {
                            autosync = `val`
                        }
                    }
                    templ.setAutoSync(autosync)
                    val `val2` = i["color"]
                    if (`val2` != null) {
                        // A stored color is passed through ColorUtils.fromNumber, the counterpart
                        // of toRgba used on write; a missing color becomes opaque white.
                        val c: Int = ColorUtils.fromNumber((`val2` as Number?)!!.toInt())
                        templ.color = c
                    } else {
                        templ.color = Color.argb(255, 255, 255, 255)
                    }
                    templates.add(templ)
                }
            }
            return templates
        }

        /**
         * adds list of templates to db for tracking per symbol
         * @param templatesToInsert
         */
        @JvmStatic
        fun insertTemplates(templatesToInsert: List<FeedTemplate>) {
            // Runs inside one transaction under the database lock. Templates that already carry an
            // id are skipped, so passing an inserted template again adds no row.
            synchronized(DatabaseHolder.getDatabase()) {
                try {
                    DatabaseProvider.getInstance().getDatabase().beginTransaction()
                    for (i in templatesToInsert) {
                        if (i.templateId != null) {
                            continue
                        }
                        val color = ColorUtils.toRgba(i.color)
                        val dynamicary: String = JsonConverter.jsonRepresentation(i.extraReplacements)
                        // The id returned by the insert is stored on the template, and buildFeed
                        // copies it onto the feeds made below. The activeExchanges column receives
                        // toJson(), which loadTemplates reads back as an object holding
                        // activeExchanges and replacements.
                        i.templateId = (
                            DatabaseProvider.getInstance().getSqlDb()
                                .insert(
                                    ("insert into FeedTemplate (template,activeExchanges,name,color,dynamic,templateCode,templateVersion,autoSync) values (?,?,?,?,?,?,?,?)"),
                                    i.templateText, i.toJson(), i.name, color, dynamicary,
                                    i.description, i.suffix,
                                    if (i.isAutoSync()) 1 else 0).toInt()
                        )
                        // we also need to insert this into existing symbols
                        val q: WatchlistStore = WatchlistStore.getInstance()
                        // Each non-spot watchlist symbol gets a feed from the new template; the
                        // feed is saved against that symbol, then clearTrades runs on the symbol.
                        var j = 0
                        val te: Int = q.getCount()
                        while (j < te) {
                            val tt = q.getAt(j)
                            if (!tt.isSpotAsset()) {
                                val f = i.buildFeed(tt)
                                if (f != null) {
                                    f.save(tt)
                                    tt.clearTrades()
                                }
                            }
                            j++
                        }
                    }
                    // The success mark and clearCache are reached only when every insert and feed
                    // save completes. endTransaction runs in finally on both paths, and an
                    // exception still propagates to the caller.
                    DatabaseProvider.getInstance().getDatabase().setTransactionSuccessful()
                    clearCache()
                } finally {
                    DatabaseProvider.getInstance().getDatabase().endTransaction()
                }
            }
        }

        /**
         * all the known feed templates
         * @return
         */
        @JvmStatic
        fun loadTemplates(): MutableList<FeedTemplate> {
            // Every feedTemplate row becomes one template, read under the database lock. autoSync
            // is read as a boolean from its 1/0 column, and dynamic is deserialized into the
            // replacements map.
            val templates: MutableList<FeedTemplate> = ArrayList(10)
            synchronized(DatabaseHolder.getDatabase()) {
                val rs: SqliteResultSet = DatabaseHolder.openDatabase()
                    .executeQuery("select feedTemplateId, template, activeExchanges, name, color, dynamic, templateCode, templateVersion, autoSync from feedTemplate")
                while (rs.next()) {
                    val templ = FeedTemplate()
                    templ.name = rs.getString("name")
                    templ.templateId = rs.getInt("feedTemplateId")
                    templ.templateText = rs.getString("template")
                    templ.suffix = rs.getString("templateVersion")
                    templ.description = rs.getString("templateCode")
                    templ.extraReplacements = (
                        JsonConverter.deserialize(rs.getString("dynamic")) as Map<String, String>?)
                    templ.setAutoSync(rs.getBoolean("autoSync"))
                    val color: Int = ColorUtils.fromNumber(rs.getInt("color"))
                    templ.color = color
                    val dynamicary: String = rs.getString("activeExchanges")
                    // An empty activeExchanges column yields an empty exchange set and an empty
                    // replacement map. Otherwise the column is parsed as a JSON object with
                    // activeExchanges and replacements entries.
                    if (dynamicary.length == 0) {
                        templ.activeExchanges = HashSet<String>()
                        templ.exchangeReplacements = HashMap()
                    } else {
                        val o = JsonConverter.deserialize(dynamicary) as Map<*, *>
                        templ.activeExchanges = HashSet(o["activeExchanges"] as List<String>)
                        templ.exchangeReplacements = (
                            parseReplacements(o["replacements"] as Map<String, List<Map<String, String>>>?))
                    }
                    templates.add(templ)
                }
                rs.close()
            }
            return templates
        }

        /**
         * The new template takes over the existing id and color, so the row keeps its identity and
         * color while every other column is rewritten.
         */
        fun updateTemplate(existingTemplate: FeedTemplate, newTemplate: FeedTemplate) {
            synchronized(DatabaseHolder.getDatabase()) {
                try {
                    DatabaseProvider.getInstance().getSqlDb().beginTransaction()
                    newTemplate.templateId = existingTemplate.templateId
                    newTemplate.color = existingTemplate.color
                    val dynamicary: String = JsonConverter.jsonRepresentation(newTemplate.extraReplacements)
                    DatabaseHolder.openDatabase().execute(
                        ("UPDATE FeedTemplate "
                                + "SET template=?,activeExchanges=?,name=?,color=?,dynamic=?,"
                                + "templateCode=?,templateVersion=?,autoSync=? "
                                + "WHERE feedTemplateId=?"),
                        newTemplate.templateText,
                        newTemplate.toJson(),
                        newTemplate.name,
                        ColorUtils.toRgba(newTemplate.color),
                        dynamicary,
                        newTemplate.description,
                        newTemplate.suffix,
                        if ((!newTemplate.isAutoSync())) 0 else 1,
                        newTemplate.templateId
                    )

                    // update existing relationship between template and feeds + watchlist
                    val watchlist: WatchlistStore = WatchlistStore.getInstance()
                    var i = 0
                    val count: Int = watchlist.getCount()
                    while (i < count) {
                        val symbol = watchlist.getAt(i)
                        if (!symbol.isSpotAsset()) {
                            val feed: Feed? = newTemplate.buildFeed(symbol)
                            if (feed != null) {
                                // Feed.updateUrlByTemplate is given the rebuilt URL. A new feed is
                                // saved only when the URL is non-null and that call returned
                                // false, and clearTrades runs for every symbol that got a feed.
                                val isreplacement: Boolean =
                                    Feed.updateUrlByTemplate(feed.url, symbol, newTemplate.templateId)
                                if (
                                    (feed.url != null
                                            && !isreplacement)
                                ) {
                                    feed.save(symbol)
                                }
                                symbol.clearTrades()
                            } else {
                                Log.i("", "")
                            }
                        }
                        ++i
                    }
                    // Commit and cache clearing happen only if every step succeeds. Any exception
                    // leads to rollbackTransaction and is not rethrown, so a caller looping over
                    // templates goes on with the next one.
                    DatabaseProvider.getInstance().getSqlDb().commitTransaction()
                    clearCache()
                } catch (ex: Exception) {
                    DatabaseProvider.getInstance().getSqlDb().rollbackTransaction()
                }
            }
        }

        /**
         * update matching templates from the server, insert new ones and drop unwanted ones
         * @param activeFeedTemplates
         * @param importedTemplates
         */
        @JvmStatic
        fun updateTemplatesFromServer(
            activeFeedTemplates: List<FeedTemplate>,
            importedTemplates: List<FeedTemplate>
        ) {
            Log.i("StdLog", String.format("Updating existing feedTemplates with changes from server"))
            val color: ColorGenerator = ColorGenerator()
            // Active templates are indexed by name, with the later one winning for duplicate
            // names; imported templates are matched against this index.
            val templateFromName: MutableMap<String?, FeedTemplate> = HashMap()
            val t: Iterator<FeedTemplate> = activeFeedTemplates.iterator()
            while (t.hasNext()) {
                val p: FeedTemplate = t.next()
                templateFromName.put(p.name, p)
            }

            // calculate the new colors
            if (!activeFeedTemplates.isEmpty()) {
                // The last active template's color is handed to the generator before next() is
                // called for each new template.
                color.setColor(activeFeedTemplates[activeFeedTemplates.size - 1].color)
            }
            val toAdd: MutableList<FeedTemplate> = java.util.ArrayList()
            // Example: for active templates A and B and imported B2 and C, B2 replaces B's row
            // while keeping B's id and color. C is collected, given the next generated color and
            // inserted with feeds for the watchlist.
            for (templ in importedTemplates) {
                val existing: FeedTemplate? = templateFromName[templ.name]
                if (existing != null) {
                    updateTemplate(existing, templ)
                } else {
                    toAdd.add(templ)
                }
            }
            for (i in toAdd) {
                i.color = color.next()
            }

            // treat new templates like manually added each one will be merged for each symbol
            insertTemplates(toAdd)

            // Filter by feed name those we want removed
            var humanNamesToDelete = AppProperties.getProperty_defaultValue("FeedTemplate.removeFeedsNamed",
                "[\"seeking alpha\"]")
            (JsonConverter.deserialize(humanNamesToDelete) as List<String>?)?.let { jsons ->
                val templatesToDelete: MutableList<FeedTemplate> = java.util.ArrayList()
                // The names to remove come from a property holding a JSON array. Active names are
                // lowercased before the lookup, so entries must be lowercase to match. Only the
                // passed active templates are checked, so the templates inserted above are not
                // candidates, and a null deserialization skips deletion.
                val jschk = HashSet(jsons)
                for (ql in activeFeedTemplates) {
                    ql.name?.lowercase()?.let {
                        if (jschk.contains(it)) {
                            templatesToDelete.add(ql)
                        }
                    }
                }
                deleteTemplates(templatesToDelete)
            }
        }

        /**
         * pull in changes for templates we've added by hand
         * @param activeFeedTemplates
         */
        @JvmStatic
        fun refreshImportedTemplates(activeFeedTemplates: List<FeedTemplate>) {
            // Changes only the in-memory active templates. Each imported template overwrites the
            // text, exchanges, name, color, dynamic replacements, code, version and auto-sync of
            // the active template with the same name. Nothing is written to the database and the
            // cache is not cleared; exchangeReplacements, symbolReplacements, parse rules and id
            // keep their values.
            val m: MutableMap<String?, FeedTemplate> = HashMap()
            for (p in activeFeedTemplates) {
                m.put(p.name, p)
            }
            for (imported in importedTemplates!!) {
                val r = m[imported!!.name]
                if (r != null) {
                    r.templateText = imported.templateText
                    r.activeExchanges = imported.activeExchanges
                    r.name = imported.name
                    r.color = imported.color
                    r.extraReplacements = imported.extraReplacements
                    r.description = imported.description
                    r.suffix = imported.suffix
                    r.setAutoSync(imported.isAutoSync())
                }
            }
        }

        /**
         * Bumping the generation under cacheLock lets a loadTemplateMap running in parallel detect
         * that its rows are stale and skip storing its map.
         */
        fun clearCache() {
            synchronized(cacheLock) {
                cacheGeneration++
                setTemplatesById(null)
            }
        }
    }

    fun getColor(): Int {
        return color
    }

    /**
     * base map without the feed template entries
     * @return
     */
    fun toMapBase(): Any {
        return super.toMap()
    }

    /**
     * base map plus the color
     * @return
     */
    fun toMapWithColor(): Any {
        // Unlike toJsonMap, this adds only the color to the base entries.
        val m = HashMap<String?, Any?>()
        m.putAll(super.toMap() as MutableMap<String?, Any?>)
        m.put("color", ColorUtils.toRgba(color))
        return m
    }

    fun setJsonParseDescriptor(jsonParseDescriptor: Map<String, Any?>?) {
        this.jsonParseDescriptor = jsonParseDescriptor
    }

    /**
     * Returns null for a null symbol or when the base class builds no template string for it. The
     * feed gets the template's name, id and color. Its extras are a new mutable copy of the parse
     * rules, so edits on the feed leave the template's map untouched.
     */
    fun buildFeed(ticker: Symbol?): Feed? {
        if (ticker == null) {
            return null
        }
        val str = buildDefaultTemplate(ticker)
        if (str == null) {
            return null
        }
        val feed = Feed(0, str, color)
        feed.name = name
        feed.templateId = templateId
        feed.color = color
        feed.extras = jsonParseDescriptor?.toMutableMap()
        return feed
    }

    fun isAutoSync(): Boolean {
        return autoSync
    }
}
