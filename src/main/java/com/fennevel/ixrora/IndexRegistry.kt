package com.fennevel.ixrora

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.AnnotatedString
import app.core.JsonConverter
import app.core.StringLoader
import app.feed.AppProperties
import app.feed.PriceFormatter
import app.feed.Symbol
import by.overpass.treemapchart.core.tree.Tree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * The indexes the index heatmap shows and their trees. The list comes from the setting
 * "IndexRegistry.indexes" (a JSON list of {id, title, slug, tree}); each tree is read from the
 * setting "IndexRegistry.url" followed by the index's tree file name, as JSON: sectors
 * {name, children} down to members {symbol, name, marketCap, price, change}.
 */
object IndexRegistry {

    class IndexDef(private val id: String, val title: String, private val slug: String, val tree: String) {
        val name: String get() = title
        fun name(): String = title
        fun slug(): String = slug
        fun getId(): String = id
    }

    private val trees = HashMap<Int, Tree<MutableState<HeatmapDataState>>>()
    private val loadedAt = HashMap<String, Long>()

    fun indices(): List<IndexDef> {
        val list = JsonConverter.deserialize(AppProperties.getStringOrDefault("IndexRegistry.indexes", "[]")) as? List<*>
            ?: return emptyList()
        return list.filterIsInstance<Map<*, *>>().map {
            IndexDef(it["id"].toString(), it["title"].toString(), it["slug"].toString(), it["tree"].toString())
        }
    }

    fun indexes(): List<IndexDef> = indices()
    fun indexList(): List<IndexDef> = indices()
    fun getIndexes(): List<IndexDef> = indices()

    /** Seconds between reloads of a shown tree, in milliseconds; setting "IndexRegistry.refreshInterval". */
    fun refreshInterval(): Long = AppProperties.getInt("IndexRegistry.refreshInterval", 300) * 1000L

    fun cachedTree(index: Int): Tree<MutableState<HeatmapDataState>>? = synchronized(trees) { trees[index] }

    /** True when the tree cached under [key] was loaded less than [maxAgeMillis] ago. */
    fun isFresh(key: String, maxAgeMillis: Long): Boolean {
        val at = synchronized(trees) { loadedAt[key] } ?: return false
        return System.currentTimeMillis() - at < maxAgeMillis
    }

    /** Loads the tree of the index at [index] in the list, and caches it under that index. */
    suspend fun loadTree(index: Int): Tree<MutableState<HeatmapDataState>> = loadTree(indices()[index])

    /** Loads the index's tree and caches it under its position in the list and its file name. */
    suspend fun loadTree(def: IndexDef): Tree<MutableState<HeatmapDataState>> = withContext(Dispatchers.IO) {
        val url = AppProperties.getStringOrDefault("IndexRegistry.url", "") + def.tree
        val root = JsonConverter.deserialize(StringLoader.loadStringWithSslDebug(url)) as Map<*, *>
        val tree = Tree(node(root, def.title))
        val index = indices().indexOfFirst { it.getId() == def.getId() }
        synchronized(trees) {
            trees[index] = tree
            loadedAt[index.toString()] = System.currentTimeMillis()
            loadedAt[def.tree] = System.currentTimeMillis()
        }
        tree
    }

    /** Drops the cached trees. */
    fun release() {
        synchronized(trees) {
            trees.clear()
            loadedAt.clear()
        }
    }

    private fun node(json: Map<*, *>, name: String): Tree.Node<MutableState<HeatmapDataState>> {
        val children = json["children"] as? List<*>
        if (children == null) {
            return Tree.Node(mutableStateOf(member(json)))
        }
        val nodes = children.filterIsInstance<Map<*, *>>().map { node(it, it["name"].toString()) }
        var value = 0.0
        var previous = 0.0
        for (child in nodes) {
            when (val state = child.data.value) {
                is HeatmapDataState.TreeLoaded -> {
                    value += state.value()
                    previous += state.previous()
                }
                is HeatmapDataState.HeatmapDataLoaded -> {
                    value += state.marketCap
                    previous += state.marketCap * (state.quote.price - state.quote.change) / state.quote.price
                }
            }
        }
        val sector = HeatmapDataState.TreeLoaded(name, null, null, value, previous)
        val node = Tree.Node<MutableState<HeatmapDataState>>(mutableStateOf(sector), nodes)
        sector.tree = Tree(node)
        return node
    }

    private fun member(json: Map<*, *>): HeatmapDataState.HeatmapDataLoaded {
        val now = Date()
        val quote = Symbol()
        quote.symbolCode = json["symbol"].toString()
        quote.setCompanyName(json["name"]?.toString() ?: "", now)
        quote.setPrice((json["price"] as Number).toDouble(), now)
        quote.setChange((json["change"] as Number).toDouble(), now)
        val marketCap = (json["marketCap"] as Number).toDouble()
        val percent = PriceFormatter.instance.formatPercent(quote)
        val data = SymbolData(
            name = AnnotatedString(quote.companyName ?: ""),
            symbol = AnnotatedString(quote.symbolCode),
            dayChange = AnnotatedString(String.format("%+.2f", quote.change)),
            dayPercent = AnnotatedString(percent),
            value = AnnotatedString("$" + NavigationStack().abbreviate(marketCap)),
            totalName = AnnotatedString(""),
            totalSymbol = AnnotatedString("")
        )
        return HeatmapDataState.HeatmapDataLoaded(quote, marketCap, AnnotatedString(quote.symbolCode + "\n" + percent), data)
    }
}
