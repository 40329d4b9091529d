/*
 * Shows a stock-index heatmap inside a fragment's ComposeView, with a root treemap and a screen
 * for each sector. The selected tab is held in a HeatmapLaunchedEffectKey made of a date and an
 * index. Writing a key with a fresh date restarts the produceState in loadIndexDataState, which
 * builds an IndexDataState through IndexRegistry, using a cache and a minimum display delay.
 * TreemapNav passes that state to a NavHost whose root and sector routes draw the tree.
 * ConfigureIndexQuoteStreaming then streams quotes for up to 20 of the largest symbols under the
 * shown path. The top-level classes supply colour and label mappers, route renderers, key-refresh
 * helpers and slide transitions for the nested routes.
 */
package com.fennevel.ixrora

import app.format.Analytics
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ScrollableTabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import by.overpass.treemapchart.core.tree.Tree
import by.overpass.treemapchart.core.tree.dfs
import com.fennevel.StockSpyApp
import com.fennevel.custom.BaseFragment
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.navArgument
import by.overpass.treemapchart.core.tree.tree
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.text.AnnotatedString
import android.os.Parcel
import app.core.JsonConverter
import androidx.savedstate.read
import com.fennevel.ixrora.IndexHeatmapFragment.HeatmapLaunchedEffectKey
import com.fennevel.ixrora.IndexHeatmapFragment.IndexDataState
import app.core.UrlCodec
import java.net.URLDecoder
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.data2.Logger2
import app.feed.AppProperties
import androidx.compose.material.Surface
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableIntState
import components.HeatmapFooter

/**
 * Colours a group node by its percent change between getCurrent and getPrevious, using the scale
 * in ChangeColors.colorForChange. GroupColorFunction delegates here.
 */
object PercentChangeColor : (HeatmapDataState.TreeLoaded) -> Color {
    override fun invoke(node: HeatmapDataState.TreeLoaded): Color {
        // Change in percent, as the colour scale reads it: current 105 and previous 100 give 5.
        return ChangeColors.colorForChange(((node.getCurrent() - node.getPrevious()) / node.getPrevious() * 100).toFloat())
    }
}
/**
 * Colours a symbol by its day change in percent. The previous price is rebuilt as price minus
 * change. Example: price 105 and change 5 give 5 / 100 * 100 = 5.
 */
object RatioColorMapper : (HeatmapDataState.HeatmapDataLoaded) -> Color {
    override fun invoke(node: HeatmapDataState.HeatmapDataLoaded): Color {
        val q = node.getQuote()
        val cet = (q.change / (q.price - q.change)) * 100.0
        return ChangeColors.colorForChange(cet.toFloat())
    }
}
/**
 * Returns the node's label unchanged when it is already an AnnotatedString. Any other label is
 * wrapped as plain text through its toString.
 */
object NodeLabelMapper : (HeatmapDataState.HeatmapDataLoaded) -> AnnotatedString {
    override fun invoke(node: HeatmapDataState.HeatmapDataLoaded): AnnotatedString {
        val nodeData = node.getLabel()
        return ((nodeData as? AnnotatedString) ?: AnnotatedString(node.getLabel().toString()))
    }
}

// Plain modifier at index 0, otherwise a padded, shadowed, rounded background in the node's color
class SymbolChipModifier(
    private val colorOf: (HeatmapDataState.HeatmapDataLoaded) -> Color
) : (Int, HeatmapDataState.HeatmapDataLoaded) -> Modifier {
    override fun invoke(rowIndex: Int, treeNodeLoaded: HeatmapDataState.HeatmapDataLoaded): Modifier {
        var rowModifier: Modifier = Modifier
        if (rowIndex!=0) {
            // Padding comes first so the chip is inset by 1dp. Clipping comes before background so
            // the colour fills only the rounded shape.
            rowModifier = rowModifier.padding(1.dp)
                .shadow(2.dp, RoundedCornerShape(50))
                .clip(RoundedCornerShape(50))
                .background(colorOf(treeNodeLoaded))
        }
        return rowModifier
    }
}

/**
 * The fragment hosts the heatmap. A uri set through setUri before the view is built chooses the
 * starting tab. onDestroyView releases IndexRegistry each time the view goes away.
 */
class IndexHeatmapFragment : BaseFragment() {
	/**
	 * Tag for all logging in this class. loadIndexData and ReloadLoopCoroutine also read it
	 * through the fragment.
	 */
	val logTag = "IndexHeatmapFragment"

	/**
	 * Deep-link uri read by TabIndexStateInitializer and SectorDeepLinkRedirect. When it is null,
	 * the tab comes from preferences.
	 */
	private var uri: Uri? = null

	private val noop: (Any?) -> Unit = {}

	/**
	 * Draws the root route: a top bar, the index tabs when the path is just "root", and then
	 * either the loading view or the header pill above the treemap for the node at path.
	 */
	@Composable
	private fun IndexRootHeatmap(
		path: List<String>,
		navController: NavHostController,
		heatmapLaunchedEffectKeyState: MutableState<HeatmapLaunchedEffectKey>,
		indexDataState: IndexDataState,
		navigationStack: NavigationStack,
		onBack: (Unit) -> Unit,
		onShare: (Unit) -> Unit,
		onTabSelected: (String, Boolean) -> Unit
	) {
		Column(
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.CenterHorizontally,
		) {
			// A path ending in "root" gets the title "Heatmap". Any other path uses its last
			// segment.
			val selectedIndexTitle = path.lastOrNull()
			HeatmapWidgets.TopBar(
				title = if (selectedIndexTitle == "root") "Heatmap" else selectedIndexTitle,
				onBack = {
					if (selectedIndexTitle == "root") {
						// At the root, back leaves the screen through the activity. Deeper in, it
						// only pops the nested nav back stack.
						requireActivity().onBackPressed()
					} else {
						navController.popBackStack()
					}
				},
				actions = {
					HeatmapWidgets.ShareAction(
						heatmapLaunchedEffectKeyState,
						this@IndexHeatmapFragment
					)
				}
			)
			val coroutineScope = rememberCoroutineScope()
			if (selectedIndexTitle == "root") {
				val indexTitles = mutableListOf<String>()
				for (index in IndexRegistry.indices()) {
					indexTitles.add(index.title)
				}
				// The tab row gets the same key state that selects its highlighted tab and drives
				// the data load in TreemapNav.
				ScrollableTabRow(
					selectedTabIndex = heatmapLaunchedEffectKeyState.value.index,
					backgroundColor = HeatmapWidgets.TabRowBackgroundColor(),
					tabs = {
						HeatmapWidgets.TabRow(
							heatmapLaunchedEffectKeyState,
							coroutineScope,
							this@IndexHeatmapFragment
						)
					}
				)
			}
			when (indexDataState) {
				is IndexDataState.Parsing -> {
					HeatmapWidgets.Loading()
				}

				is IndexDataState.Loaded -> {
					// Starts from the whole index tree. It switches to the found node's own
					// subtree when that node is a TreeLoaded with a non-null tree.
					var treeToDisplay: Tree<MutableState<HeatmapDataState>>? = indexDataState.tree
					val node = indexDataState.findNodeByPath(path)
					when (val state = node.data.value) {
						is HeatmapDataState.TreeLoaded -> {
							if (state.tree != null) {
								treeToDisplay = state.tree
							}
						}

						else -> {}
					}
					if (treeToDisplay != null) {
						// Reads the root's data for the header. The safe cast yields null for
						// other states, and IndexHeaderLabel then draws nothing.
						val treeState = treeToDisplay.root.data.value
						IndexHeaderLabel(treeState as? HeatmapDataState.TreeLoaded, navigationStack)

						// weight(1f) gives the treemap the height left after the bar, tabs, header
						// and spacer. clipToBounds keeps the tiles inside it.
						HeatmapContainer(
							Modifier.clipToBounds().weight(1f)
						) {
							SectorTreeMap(
								treeToDisplay,
								indexDataState,
								onBack,
								onShare,
								onTabSelected,
								navController,
								path
							)
						}
						HeatmapWidgets.Spacer()
					}
				}
			}
		}
	}

	/**
	 * Draws a sector route. path is the decoded list of names from the root, the title is its last
	 * name (or "Sector"), and back always pops the nested nav stack.
	 */
	@Composable
	private fun IndexSectorHeatmap(
		path: List<String>,
		navController: NavHostController,
		indexDataState: IndexDataState,
		onBack: (Unit) -> Unit,
		onTabSelected: (String, Boolean) -> Unit,
		onShare: (Unit) -> Unit
	) {
		Column(
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			val indexTitle = path.lastOrNull()
			HeatmapWidgets.TopBar(
				title = indexTitle ?: "Sector",
				onBack = { navController.popBackStack() },
				actions = {
					HeatmapWidgets.SectorShareAction(
						indexDataState,
						path,
						indexTitle,
						this@IndexHeatmapFragment
					)
				}
			)

			when (indexDataState) {
				is IndexDataState.Parsing -> HeatmapWidgets.Loading()
				is IndexDataState.Loaded -> {
					// Keyed only on the title. The node found at first composition for this title
					// is kept across recompositions.
					val selectedNodeState = remember(indexTitle) {
						mutableStateOf(indexDataState.findNodeByPath(path))
					}
					val parentState = selectedNodeState.value.data
					val childNodes = selectedNodeState.value.children

					HeatmapContainer(
						Modifier.clipToBounds()
					) {
						// Wraps the node's data and children in a fresh one-level Tree, so the
						// sector is drawn as a tree of its own. This is also kept per title.
						val sectorTreeState = remember(indexTitle) {
							mutableStateOf(Tree(Tree.Node(parentState, childNodes)))
						}
						SingleSectorTreemap(
							onShare,
							onTabSelected,
							onBack,
							sectorTreeState
						)
					}
				}
			}
		}
	}

	/**
	 * Draws the full treemap. A sector click navigates one level deeper and a symbol click opens
	 * that symbol. For the sector route, each path element is encoded, the elements are joined
	 * with commas, and the joined string is encoded again. The sector route in TreemapNav splits
	 * the argument on commas and decodes each part with URLDecoder.
	 */
	@Composable
	private fun SectorTreeMap(
		tree: Tree<MutableState<HeatmapDataState>>,
		indexDataState: IndexDataState.Loaded,
		onBack: (Unit) -> Unit,
		onShare: (Unit) -> Unit,
		onTabSelected: (String, Boolean) -> Unit,
		navController: NavHostController,
		path: List<String> = listOf("root"),
		modifier: Modifier = Modifier,
	) {
		val coroutineScope = rememberCoroutineScope()
		// Built again on every recomposition here, unlike in SingleSectorTreemap, where it is
		// remembered.
		val onSymbolClick = createSymbolClickListener(coroutineScope)

		HeatmapWidgets.Treemap(
			tree,
			onShare,
			listOf(onBack),
			onTabSelected,
			{ sectorName: String ->
				navController.navigate("indexSectorHeatmap/" + UrlCodec.encode((path + sectorName).joinToString(",") { UrlCodec.encode(it, "UTF-8") }, "UTF-8"))
			},
			onSymbolClick,
			modifier = modifier
		)
	}

	/**
	 * Draws one sector with DetailTreemap, tileColor colours and no animation. The listener, back
	 * list and colour provider are remembered without keys, so they keep the values from the first
	 * composition.
	 */
	@Composable
	private fun SingleSectorTreemap(
		onShare: (Unit) -> Unit,
		onTabSelected: (String, Boolean) -> Unit,
		onBack: (Unit) -> Unit,
		treeState: MutableState<Tree<MutableState<HeatmapDataState>>>,
	) {
		val coroutineScope = rememberCoroutineScope()
		val onSymbolClick = remember { createSymbolClickListener(coroutineScope) }
		val onBackList = remember { listOf(onBack) }
		val colorProvider = remember { ::tileColor }

		HeatmapWidgets.DetailTreemap(
			tree = treeState.value,
			onShare = onShare,
			colorProvider = colorProvider,
			onBackList = onBackList,
			onTabSelected = onTabSelected,
			onSymbolClick = onSymbolClick,
			animate = false
		)
	}

	/**
	 * Owns the tab key, loads the index data, runs two refresh timers and hosts the root and
	 * sector routes. Both routes read the same indexDataState, so a reload redraws whichever one
	 * is showing.
	 */
	@Composable
	private fun IndexHeatmapFragment.TreemapNav(
		modifier: Modifier = Modifier,
		delayMillis: Int,
		onBack: (Unit) -> Unit,
		onShare: (Unit) -> Unit,
		onTabSelected: (String, Boolean) -> Unit,
		refreshInterval: Long
	) {
		// Starts on the tab given by a deep link or the one stored last time, not on -1.
		val heatmapLaunchedEffectKeyState = rememberSaveable {
			TabIndexStateInitializer(this).invoke()
		}
		// produceState keeps its last value when its key changes. On a refresh, loadIndexData
		// therefore sees the previous Loaded state, skips the cache, and the old tree stays
		// visible until the new one arrives.
		val indexDataState by loadIndexDataState(heatmapLaunchedEffectKeyState.value, delayMillis)
		val navController = rememberNavController()
		val navigationStack = remember {
			NavigationStack()
		}

		Logger2.logInfo(logTag, "TreemapNav: recomposing TreemapNav")
		// Starts at index -1. ConfigureIndexQuoteStreaming sets it to the current index once the
		// largest symbols are collected, and each new value re-runs its streaming effect.
		val priceLightAnimationKey =
			remember { mutableStateOf(HeatmapLaunchedEffectKey(Date(), -1)) }
		// 300_000 ms is five minutes.
		val refreshAfterMillis = 300_000L
		// Restarts with each new data state. Five minutes after a Loaded state, it writes a key
		// with a fresh date and the same index, which reloads the tree. A new state arriving
		// sooner cancels this wait and starts it again.
		LaunchedEffect(indexDataState) {
			if (indexDataState is IndexDataState.Loaded) {
				delay(refreshAfterMillis)
				heatmapLaunchedEffectKeyState.value =
					HeatmapLaunchedEffectKey(Date(), heatmapLaunchedEffectKeyState.value.index)
				priceLightAnimationKey.value = HeatmapLaunchedEffectKey(Date(), -1)
			}
		}
		// Keyed on the index alone, so the fresh-date writes never restart it. It fires once,
		// refreshInterval after each tab change.
		LaunchedEffect(key1 = heatmapLaunchedEffectKeyState.value.index) {
			delay(refreshInterval)
			heatmapLaunchedEffectKeyState.value =
				HeatmapLaunchedEffectKey(Date(), heatmapLaunchedEffectKeyState.value.index)
		}
		NavHost(
			navController = navController,
			startDestination = "indexRootHeatmap/root",
			modifier = modifier
		) {
			composable("indexRootHeatmap/root") {
				val rootPath = listOf("root")
				ConfigureIndexQuoteStreaming(
					indexDataState,
					heatmapLaunchedEffectKeyState,
					rootPath,
					priceLightAnimationKey,
					delayMillis
				)
				IndexRootHeatmap(
					rootPath,
					navController,
					heatmapLaunchedEffectKeyState,
					indexDataState,
					navigationStack,
					onBack,
					onShare,
					onTabSelected
				)
			}
			// Splits the path argument on commas and decodes each part. A missing argument becomes
			// an empty string before the split.
			composable("indexSectorHeatmap/{path}") { entry ->
				val sectorPath = entry.arguments?.read { getStringOrNull("path") }.orEmpty().split(",").map { URLDecoder.decode(it, "UTF-8") }
				IndexSectorHeatmap(
					sectorPath,
					navController,
					indexDataState,
					onBack,
					onTabSelected,
					onShare
				)
			}
		}
		// Logs every destination change while this composition stays alive.
		LaunchedEffect(Unit) {
			navController.currentBackStackEntryFlow.collect { entry ->
				Logger2.logInfo(logTag, entry.destination.route.orEmpty())
			}
		}
	}

	/**
	 * Walks the path name by name, moving to the first child whose TreeLoaded name matches. A name
	 * with no match leaves the current node in place and the walk continues with the next name. In
	 * a longer path, a leading "root" is matched like any other name, so the walk stays at the
	 * root unless a child carries that name. The walk stops at the deepest node it reached.
	 */
	private fun IndexDataState.Loaded.findNodeByPath(
		path: List<String>
	): Tree.Node<MutableState<HeatmapDataState>> {

		var currentNode = tree.root

		// The single "root" entry selects the whole tree
		if (path.size == 1 && path[0] == "root") {
			return currentNode
		}

		for (name in path) {
			val foundChild = currentNode.children.firstOrNull { child ->
				val state = child.data.value
				state is HeatmapDataState.TreeLoaded && state.name == name
			}

			if (foundChild != null) {
				currentNode = foundChild
			}
		}

		return currentNode
	}

	/**
	 * The state starts as Parsing on first composition. Each new key value relaunches
	 * loadIndexData.
	 */
	@Composable
	private fun loadIndexDataState(
		heatmapLaunchedEffectKey: HeatmapLaunchedEffectKey,
		delayMillis: Int
	): State<IndexDataState> = produceState<IndexDataState>(
		initialValue = IndexDataState.Parsing,
		key1 = heatmapLaunchedEffectKey
	) {
		loadIndexData(heatmapLaunchedEffectKey, this@IndexHeatmapFragment, delayMillis)
	}

	/**
	 * An index outside the registry's list yields Parsing. Otherwise the tree is loaded through
	 * loadIndexTree, and initialValue is passed on as its minimum delay in milliseconds.
	 * Cancellation is rethrown so a key change just stops this run. Any other exception is logged
	 * and shows the loading view.
	 */
	private suspend fun ProduceStateScope<IndexDataState>.loadIndexData(launchEffectKey: HeatmapLaunchedEffectKey, currentFragment: IndexHeatmapFragment, initialValue: Int) {
		try {
			// Read before loading, so loadIndexTree can tell a first load (Parsing) from a
			// refresh.
			val currentStateIndexChart = this.value
			val indexList = IndexRegistry.indexList()
			if (launchEffectKey.index < 0 || launchEffectKey.index >= indexList.size) {
				value = IndexDataState.Parsing
				return
			}
			val indexDefinition = indexList[launchEffectKey.index]
			// Runs only when loadIndexTree does not use the cached tree.
			val loadTreeLambda = suspend {
				val indexTree = IndexRegistry.loadTree(indexDefinition)
				IndexDataState.Loaded(indexTree, launchEffectKey.index)
			}
			this.value =
				currentFragment.loadIndexTree(
					indexDataState = currentStateIndexChart,
					milliseconds = initialValue,
					cachedTree = IndexRegistry.cachedTree(launchEffectKey.index),
					cacheKey = indexDefinition.tree,
					index = launchEffectKey.index,
					block = loadTreeLambda
				)
		} catch (c: CancellationException) {
			throw c
		} catch (t: Exception) {
			Logger2.logErrorWithThrowable(currentFragment.logTag, "loadIndexDataState: error loading index tree", t)
			value = IndexDataState.Parsing
		}
	}

	/**
	 * Makes the result appear no sooner than the given number of milliseconds. Example: with 300
	 * ms, a load taking 120 ms waits another 180 ms, while one taking 500 ms gives -200 and no
	 * wait. The cache is used only on a first load (Parsing), with a non-null cached tree that
	 * IndexRegistry reports fresh within five minutes.
	 */
	private suspend fun loadIndexTree(
		indexDataState: IndexDataState,
		milliseconds: Int,
		cachedTree: Tree<MutableState<HeatmapDataState>>?,
		cacheKey: String,
		index: Int,
		block: suspend () -> IndexDataState.Loaded
	): IndexDataState.Loaded {

		val cachedTreeIsValid = IndexRegistry.isFresh(
			cacheKey,
			300_000L
		)
		Logger2.logInfo(
			logTag,
			"loadIndexTree: currentState:$indexDataState cacheFresh:$cachedTreeIsValid"
		)

		if (indexDataState == IndexDataState.Parsing && cachedTree != null && cachedTreeIsValid) {
			Logger2.logInfo(logTag, "loadIndexTree: Using cached Tree")
			// The full minimum delay also applies when the cached tree is used
			val result = IndexDataState.Loaded(cachedTree, index)
			delay(milliseconds.toLong())
			return result
		}
		val startTimeMillis = System.currentTimeMillis()
		val result = block()
		val remainingDelay = milliseconds - (System.currentTimeMillis() - startTimeMillis)
		if (remainingDelay > 0) {
			delay(remainingDelay)
		}
		Logger2.logInfo(
			logTag,
			"loadIndexTree: loaded $result remaining delay $remainingDelay"
		)

		return result
	}

	/**
	 * Parsing stands for loading, a failed load or an out-of-range tab. Loaded carries the tree
	 * and the tab index it was built for.
	 */
	sealed class IndexDataState {
		data object Parsing : IndexDataState()
		data class Loaded(
			val tree: Tree<MutableState<HeatmapDataState>>,
			val index: Int
		) : IndexDataState()
	}

	// Orders state holders by descending weight
	object SymbolValueComparator: java.util.Comparator<MutableState<HeatmapDataState.HeatmapDataLoaded>?> {
		/**
		 * The arguments are compared in swapped order, so larger weights sort first. Both holders
		 * must be non-null, because !! throws on null.
		 */
		override fun compare(
			p0: MutableState<HeatmapDataState.HeatmapDataLoaded>?,
			p1: MutableState<HeatmapDataState.HeatmapDataLoaded>?
		): Int {
			return compareValues(p1!!.value.getWeight(), p0!!.value.getWeight())
		}
	}

	/**
	 * Opens the symbol with the fragment's context. requireContext throws when the fragment is not
	 * attached.
	 */
	private suspend fun showSymbol(node: HeatmapDataState.HeatmapDataLoaded, fragment: IndexHeatmapFragment) {
		SymbolListUtils.openSymbol(fragment.requireContext(), node)
	}
	/**
	 * Only acts on a Loaded state. It streams the 20 heaviest items, keys them by symbol code
	 * (with associateBy, a repeated code keeps the last holder), and publishes a new QuoteObserver
	 * and holder list. It then bumps stateIndexChanged when setting up for the first time or after
	 * a tab change. A Parsing state leaves every state untouched.
	 */
	private fun configureQuoteStreaming(
		uIstate: IndexDataState,
		currentFragment: IndexHeatmapFragment,
		treemapItemList: List<MutableState<HeatmapDataState.HeatmapDataLoaded>>,
		currentIndexRef: MutableIntState,
		launchEffectKey: MutableState<HeatmapLaunchedEffectKey>,
		heatmapListOfStateHolders: MutableState<List<MutableState<HeatmapDataState.HeatmapDataLoaded>>?>,
		newQuoteObserver: MutableState<QuoteObserver?>,
		stateIndexChanged: MutableState<HeatmapLaunchedEffectKey>,
	) {
		when (uIstate) {
			is IndexDataState.Loaded -> {
				Log.i(currentFragment.logTag, "ConfigureQuoteStreaming: LaunchedEffect(indexDataState) loaded")
				val symbolIdentifiersForStreamer =
					currentFragment.callUpdateStreamingToLargestSymbols(uIstate, treemapItemList)
				val mappedQuoteObserver =
					symbolIdentifiersForStreamer.associateBy { symbolIdentifier ->
						symbolIdentifier.value.getQuote().getSymbolCode()
					}.toMap()
				// Both checks must run before currentIndexRef and the holder list are overwritten
				// below, or they would always see the new values.
				val keyIdxChanged = currentIndexRef.intValue != launchEffectKey.value.index
				val didInitLargestStates = heatmapListOfStateHolders.value == null
				// Use currentIndexRef to track the actual old value for comparison
				currentIndexRef.intValue = launchEffectKey.value.index
				newQuoteObserver.value = QuoteObserver(mappedQuoteObserver)
				heatmapListOfStateHolders.value = symbolIdentifiersForStreamer
				Log.i(currentFragment.logTag, "ConfigureQuoteStreaming: chartloadingchanges didInitLargestStates $didInitLargestStates || keyIndexChanged  $keyIdxChanged")
				// Reload the chart on first setup or when the index changed
				if (didInitLargestStates || keyIdxChanged) {
					Log.i(currentFragment.logTag, "ConfigureQuoteStreaming: triggering chart reload")
					val now = Date()
					val index = stateIndexChanged.value.index
					// The fresh date makes the key unequal to the old one even with the same
					// index, so anything keyed on it restarts.
					stateIndexChanged.value = HeatmapLaunchedEffectKey(now, index)
				}
			}
			else -> {
				// Parsing
				Log.i(currentFragment.logTag, "ConfigureQuoteStreaming: not loaded while attempting to setup streaming")
				return
			}
		}
	}

	/**
	 * Stacks the treemap navigation, which fills the remaining height, above the footer. i and l
	 * are passed on as index and timeframe.
	 */
	@Composable
	fun HeatmapColumn(
		fragment: IndexHeatmapFragment,
		i: Int,
		l: Long
	) {
		val labelOf = remember { NodeLabelMapper }
		val colorOf = remember { RatioColorMapper }
		// Chips are coloured with the same day-change colours as RatioColorMapper.
		val modifierOf = remember { SymbolChipModifier(colorOf) }

		Column(
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {

			fragment.callTreemapNav(
				dataProvider = fragment,
				modifier = Modifier.weight(1f),
				index = i,
				labelOf = labelOf,
				colorOf = colorOf,
				modifierOf = modifierOf,
				timeframe = l
			)
			HeatmapFooter()
		}
	}
	/**
	 * Puts HeatmapColumn inside a Surface that fills the available space.
	 */
	@Composable
	fun HeatmapSurfaceContent(fragment: IndexHeatmapFragment,
							  i: Int,
							  l: Long) {
		Surface(modifier = Modifier.fillMaxSize()) {
			fragment.HeatmapColumn(fragment, i, l)
		}
	}

	/** A member's colour in a single sector: its day change. */
	private fun tileColor(node: HeatmapDataState.HeatmapDataLoaded): Color = RatioColorMapper(node)

	/**
	 * For a deep link whose path starts with "/app/heatmap/", the first segment after that prefix
	 * is looked up as an index id, and the matching position is stored in preferences. An unknown
	 * id leaves the stored value alone. The stored value (default 0, the first index) then becomes
	 * the key's index, paired with the current date. rememberSaveable restores the saved key after
	 * recreation, so this runs only on a fresh start.
	 */
	private class TabIndexStateInitializer(private val fragment: IndexHeatmapFragment) : () -> MutableState<HeatmapLaunchedEffectKey> {
		override fun invoke(): MutableState<HeatmapLaunchedEffectKey> {
			// either popluate with the value from the uri or the value from preferences
			val uri = fragment.getUri()
			var path = uri?.path
			if (path != null && path.startsWith("/app/heatmap/")) {
				// parse out the index uniIDr
				path = path.substring("/app/heatmap/".length)
				val components = path.split('/')
				if (!components.isEmpty()) {
					val indexUniID = components[0]
					val index = IndexRegistry.getIndexes().indexOfFirst { idx -> idx.getId() == indexUniID }
					if (index > -1) {
						AppProperties.setString("indexHeatmap.tabIndex", index.toString())
					}
				}
			}

			// Read back even without a deep link, so a deep-linked tab stays selected on later
			// openings.
			val tabIndex = AppProperties.getInt("indexHeatmap.tabIndex", 0)
			return mutableStateOf(HeatmapLaunchedEffectKey(Date(), tabIndex))
		}
	}

	// Entry points for the route and sector helpers outside the class.
	@Composable
	internal fun callConfigureIndexQuoteStreaming(
		indexDataState: IndexDataState,
		hourlyLaunchedEffectKey: MutableState<HeatmapLaunchedEffectKey>,
		symbols: List<String>,
		priceLightAnimationKey: MutableState<HeatmapLaunchedEffectKey>,
		delayMilliseconds: Int
	) = ConfigureIndexQuoteStreaming(indexDataState, hourlyLaunchedEffectKey, symbols, priceLightAnimationKey, delayMilliseconds)

	@Composable
	internal fun callIndexRootHeatmap(
		path: List<String>,
		navController: NavHostController,
		heatmapLaunchedEffectKeyState: MutableState<HeatmapLaunchedEffectKey>,
		indexDataState: IndexDataState,
		navigationStack: NavigationStack,
		onBack: (Unit) -> Unit,
		onShare: (Unit) -> Unit,
		onTabSelected: (String, Boolean) -> Unit
	) = IndexRootHeatmap(path, navController, heatmapLaunchedEffectKeyState, indexDataState, navigationStack, onBack, onShare, onTabSelected)

	@Composable
	internal fun callIndexSectorHeatmap(
		path: List<String>,
		navController: NavHostController,
		indexDataState: IndexDataState,
		onBack: (Unit) -> Unit,
		onTabSelected: (String, Boolean) -> Unit,
		onShare: (Unit) -> Unit
	) = IndexSectorHeatmap(path, navController, indexDataState, onBack, onTabSelected, onShare)

	@Composable
	internal fun callSectorTreeMap(
		tree: Tree<MutableState<HeatmapDataState>>,
		indexDataState: IndexDataState.Loaded,
		onBack: (Unit) -> Unit,
		onShare: (Unit) -> Unit,
		onTabSelected: (String, Boolean) -> Unit,
		navController: NavHostController,
		path: List<String>
	) = SectorTreeMap(tree, indexDataState, onBack, onShare, onTabSelected, navController, path)

	@Composable
	internal fun callSingleSectorTreemap(
		onShare: (Unit) -> Unit,
		onTabSelected: (String, Boolean) -> Unit,
		onBack: (Unit) -> Unit,
		treeState: MutableState<Tree<MutableState<HeatmapDataState>>>
	) = SingleSectorTreemap(onShare, onTabSelected, onBack, treeState)

	// Entry point for configureQuoteStreaming: streams the quotes of the largest of the given
	// members (heaviest first by SymbolValueComparator, at most 20) and returns them.
	internal fun callUpdateStreamingToLargestSymbols(
		indexDataState: IndexDataState.Loaded,
		treemapItemList: List<MutableState<HeatmapDataState.HeatmapDataLoaded>>
	): List<MutableState<HeatmapDataState.HeatmapDataLoaded>> {
		// sortedWith returns a new list, so the caller's list keeps its order.
		val largest = treemapItemList.sortedWith(SymbolValueComparator).take(20)
		// An empty list returns without calling streamQuotes.
		if (largest.isNotEmpty()) {
			SymbolListUtils.streamQuotes(largest)
		}
		return largest
	}

	// Entry point for HeatmapColumn. TreemapNav draws with HeatmapWidgets' labels and colours and
	// takes its tab from TabIndexStateInitializer, so index, labelOf, colorOf and modifierOf are
	// not passed on; timeframe is its refresh interval.
	@Composable
	internal fun callTreemapNav(
		dataProvider: IndexHeatmapFragment,
		modifier: Modifier,
		index: Int,
		labelOf: (HeatmapDataState.HeatmapDataLoaded) -> AnnotatedString,
		colorOf: (HeatmapDataState.HeatmapDataLoaded) -> Color,
		modifierOf: (Int, HeatmapDataState.HeatmapDataLoaded) -> Modifier,
		timeframe: Long
	) = dataProvider.TreemapNav(
		modifier = modifier,
		delayMillis = 300,
		onBack = {},
		onShare = {},
		onTabSelected = { _, _ -> },
		refreshInterval = timeframe
	)

    /**
     * Builds a nav graph with sliding root and sector routes. Going forward, the new screen slides
     * in toward the start while the old one moves half the full-slide distance (540 px for a 1080
     * px container). Going back reverses both movements.
     */
    private class IndexNavGraphBuilder(
        private val duration: Int,
        private val fragment: IndexHeatmapFragment,
        private val tabViewModel: MutableState<HeatmapLaunchedEffectKey>,
        private val tabIndexState: MutableState<HeatmapLaunchedEffectKey>,
        private val navController: NavHostController,
        private val stack: NavigationStack,
        private val callback: (Unit) -> Unit,
        private val callback2: (Unit) -> Unit,
        private val registrar: (String, Boolean) -> Unit,
        private val indexState: State<IndexDataState>
    ) : (NavGraphBuilder) -> Unit {
        override fun invoke(builder: NavGraphBuilder) {
            builder.composable(route = "indexRootHeatmap/{sector}",
                enterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.Start,
                        tween(duration, 0, FastOutSlowInEasing))
                },
                exitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.Start,
                        tween(duration, 0, FastOutSlowInEasing),
                        targetOffset = { (it * 0.5).roundToInt() })
                },
                popEnterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.End,
                        tween(duration, 0, FastOutSlowInEasing),
                        initialOffset = { (it * 0.5).roundToInt() })
                }, popExitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.End,
                        tween(duration, 0, FastOutSlowInEasing))
                }) {
                    // The root route streams quotes for ["root"] with tabIndexState as its
                    // animation key. It draws with tabViewModel as its tab key, callback as back
                    // and callback2 as share.
                    fragment.callConfigureIndexQuoteStreaming(indexState.value, tabViewModel, listOf("root"), tabIndexState, duration)
                    fragment.callIndexRootHeatmap(listOf("root"), navController, tabViewModel, indexState.value, stack, callback, callback2, registrar)
            }


            // the sector route
            builder.composable("indexSectorHeatmap?sectorPath={sectorPath}", listOf(navArgument("sectorPath") {
                type = NavType.StringType
            }), enterTransition = {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.Start,
                    tween(duration, 0, FastOutSlowInEasing))
            }, exitTransition = {
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.Start,
                    tween(duration, 0, FastOutSlowInEasing),
                    targetOffset = { (it * 0.5).roundToInt() })
            }, popEnterTransition =  {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.End,
                    tween(duration, 0, FastOutSlowInEasing),
                    initialOffset = { (it * 0.5).roundToInt() })
            }, popExitTransition = {
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.End,
                    tween(duration, 0, FastOutSlowInEasing))
            }) {
                SectorRouteContent(fragment, tabViewModel, tabIndexState, duration, navController, callback2, registrar, callback, indexState)
                    .renderContent(this, it)
            }
        }
    }

	/**
	 * A deep link such as "/app/heatmap/X/Tech/Software" opens the sector route for ["root",
	 * "Tech", "Software"]. Segments after the index id are URL-decoded, "root" is prepended, and
	 * the list is turned into JSON and encoded. A link that names only the index does not
	 * navigate.
	 */
	private class SectorDeepLinkRedirect(private val fragment: IndexHeatmapFragment, private val navController: NavHostController) {
		fun redirect() {
			// need to plop in the sectoer path
			val uri = fragment.getUri()
			val path = uri?.path
			if (path != null && path.startsWith("/app/heatmap/")) {
				// deal with the sector path

				var components = path.substring("/app/heatmap/".length).split('/')
				if (components.size > 1) {
					components = components.subList(1, components.size)
					val decoded = components.map { URLDecoder.decode(it, "UTF-8") }.toMutableList()
					decoded.add(0, "root")
					var jsonElement = JsonConverter.jsonRepresentation(decoded)
					val sectorPath = UrlCodec.encode(jsonElement, "UTF-8")
					navController.navigate("indexSectorHeatmap?sectorPath=" + sectorPath)
				}
			}
		}
	}

	/**
	 * Each click launches in the given scope. With a rememberCoroutineScope, the opening is
	 * cancelled if the caller leaves composition.
	 */
	private fun createSymbolClickListener(coroutineScope: CoroutineScope): (HeatmapDataState.HeatmapDataLoaded) -> Unit =
		{ sym ->
			coroutineScope.launch {
				SymbolListUtils.openSymbol(requireContext(), sym)
			}
		}

	/**
	 * Collects the largest symbols under path and streams them when there are any. It returns the
	 * list either way, possibly empty.
	 */
	private fun updateStreamingToLargestSymbols(
		indexDataState: IndexDataState,
		path: List<String>
	): List<MutableState<HeatmapDataState.HeatmapDataLoaded>> {

		val collectedSymbols = collectLargestSymbols(
			indexDataState,
			path
		)

		if (collectedSymbols.isEmpty()) {
			Logger2.logInfo(
				logTag,
				"updateStreamingToLargestSymbols: didn't find any symbols"
			)
			return collectedSymbols
		}

		SymbolListUtils.streamQuotes(collectedSymbols)

		return collectedSymbols
	}

	/**
	 * Parsing gives an empty list. For Loaded, it finds the node at path, keeps every symbol state
	 * in the traversal starting there, and returns the 20 with the largest marketCap. This ranks
	 * by marketCap, while SymbolValueComparator ranks by weight.
	 */
	private fun collectLargestSymbols(
		indexDataState: IndexDataState,
		path: List<String>
	): List<MutableState<HeatmapDataState.HeatmapDataLoaded>> {
		return when (indexDataState) {
			is IndexDataState.Parsing -> mutableListOf()
			is IndexDataState.Loaded -> {
				val targetNode = indexDataState.findNodeByPath(path)

				// Keep only the states below the node that hold symbol data
				val symbolStates = ArrayList<MutableState<HeatmapDataState.HeatmapDataLoaded>>()
				for (state in indexDataState.tree.dfs(targetNode)) {
					if (state.value is HeatmapDataState.HeatmapDataLoaded) {
						symbolStates.add(state as MutableState<HeatmapDataState.HeatmapDataLoaded>)
					}
				}

				symbolStates
					.sortedByDescending { it.value.marketCap }
					.take(20)
					.toMutableList()
			}
		}
	}

	/**
	 * Shows a coloured pill for the header. With a quote, it shows the symbol, price and currency,
	 * and its colour comes from price against prevClose (102 against 100 gives 2). Without a
	 * quote, it shows the change and the abbreviated market cap, and its colour comes from value
	 * against previous (110 against 100 gives 10). A null state draws nothing.
	 */
	@Composable
	private fun IndexHeaderLabel(
		state: HeatmapDataState.TreeLoaded?,
		navigationStack: NavigationStack
	) {

		if (state == null) {
			return
		}

		val quote = state.quote
		val percentage = quote?.let {
			(it.price - it.prevClose) / it.prevClose * 100
		} ?: ((state.value() - state.previous()) / state.previous() * 100)
		// In the fallback text, a literal dollar sign comes before the abbreviated value.
		val formattedResult =
			quote?.let {
				val formattedPrice = MoneyFormat.format(it)
				val currencySuffix = MoneyFormat.symbol(it)
				"${it.symbolCode}: $formattedPrice $currencySuffix"
			}
				?: "${MoneyFormat.formatChange(
					state.previous(),
					state.value()
				)} ~ $${navigationStack.abbreviate(state.value())} Market Cap"
		Box(
			modifier = Modifier
				.padding(vertical = 5.dp)
				.shadow(2.dp, RoundedCornerShape(50))
				.clip(RoundedCornerShape(50))
				.background(
					color = ChangeColors.colorOf(percentage.toFloat())
				),
			contentAlignment = Alignment.Center
		) {
			Text(
				modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
				text = formattedResult,
				color = Color.White,
				style = TextStyle(fontWeight = FontWeight.Bold)
			)
		}
	}

	/**
	 * Each new data state waits the delay, then collects and streams the largest symbols under the
	 * path on the main thread. It records the tab index and sets priceLightAnimationKey. That new
	 * key re-runs the second effect, which streams the stored list again. A Parsing state streams
	 * nothing and stores an empty list.
	 */
	@Composable
	private fun ConfigureIndexQuoteStreaming(
		indexDataState: IndexDataState,
		hourlyLaunchedEffectKey: MutableState<HeatmapLaunchedEffectKey>,
		symbols: List<String>,
		priceLightAnimationKey: MutableState<HeatmapLaunchedEffectKey>,
		delayMilliseconds: Int,
	) {

		val displayedLargestTreeState =
			remember { mutableStateOf<List<MutableState<HeatmapDataState.HeatmapDataLoaded>>?>(null) }
		val collectedLargestTreeState =
			remember { mutableStateOf<List<MutableState<HeatmapDataState.HeatmapDataLoaded>>?>(null) }
		// Starts from the tab index at first composition and is updated after each collection.
		val launchedEffectKey =
			remember { mutableIntStateOf(hourlyLaunchedEffectKey.value.index) }

		Log.i(logTag, "ConfigureQuoteStreaming: compose")

		LaunchedEffect(indexDataState) {
			Log.i(logTag, "ConfigureQuoteStreaming: LaunchedEffect(indexDataState)")
			// A newer state arriving during this wait cancels this run, so only the latest state
			// is streamed.
			delay(delayMilliseconds.toLong())
			withContext(Dispatchers.Main) {
				val largestStates = updateStreamingToLargestSymbols(indexDataState, symbols)
				collectedLargestTreeState.value = largestStates
				displayedLargestTreeState.value = largestStates
				launchedEffectKey.intValue = hourlyLaunchedEffectKey.value.index
				priceLightAnimationKey.value =
					HeatmapLaunchedEffectKey(Date(), launchedEffectKey.intValue)
			}
		}

		// Also re-runs when TreemapNav's five-minute timer resets the key to index -1 with a fresh
		// date. It does nothing until a list has been collected.
		LaunchedEffect(priceLightAnimationKey.value) {
			Log.i(
				logTag,
				"ConfigureQuoteStreaming: LaunchedEffect(chartKey.value) $collectedLargestTreeState"
			)
			val states = collectedLargestTreeState.value
			if (states == null) {
				Log.i(logTag, "ConfigureQuoteStreaming: largest states not available yet")
				return@LaunchedEffect
			}

			withContext(Dispatchers.Main) {
				SymbolListUtils.streamQuotes(states)
			}
		}

		DisposableEffect(displayedLargestTreeState.value) {
			onDispose {
			}
		}
	}

	/**
	 * Posts the screen view and the event off the main thread, each gated by a preference flag
	 * that defaults to true. The refresh interval is read once here. TreemapNav then runs with a
	 * 300 ms minimum delay and no-op callbacks.
	 */
	override fun onCreateView(
		inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?
	): View {
		StockSpyApp.getInstance().executeAsync {
			if (AppProperties.getBoolean("IndexHeatmapFragment.postScreenView", true)) {
				Analytics.logScreenView("ViewIndex", "IndexHeatmapFragment")
			}

			if (AppProperties.getBoolean("IndexHeatmapFragment.postEvent", true)) {
				Analytics.logEvent("IndexHeatmapFragment", "ViewIndex", "Index")
			}
		}
		val refreshInterval = IndexRegistry.refreshInterval()
		return ComposeView(requireContext()).apply {
			setContent {
				Surface {
					TreemapNav(
						delayMillis = 300,
						onBack = {},
						onShare = {},
						onTabSelected = { _, _ -> },
						refreshInterval = refreshInterval
					)
				}
			}
		}
	}

	/**
	 * Runs each time the view is destroyed, which can happen while the fragment itself stays on
	 * the back stack.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		IndexRegistry.release()
	}

	fun getUri(): Uri? = uri

	/**
	 * Must be set before the first composition, because TabIndexStateInitializer reads the uri
	 * only once.
	 */
	fun setUri(uri: Uri?) {
		this.uri = uri
	}

	/**
	 * Sends the text as plain text through a system chooser titled chooserTitle, with no launch
	 * options.
	 */
	fun shareText(
		context: Context,
		chooserTitle: String,
		textToShare: String
	) {
		val intent = Intent().apply {
			action = Intent.ACTION_SEND
			putExtra(Intent.EXTRA_TEXT, textToShare)
			type = "text/plain"
		}

		ContextCompat.startActivity(
			context,
			Intent.createChooser(intent, chooserTitle),
			null
		)
	}

	/**
	 * Equality covers both date and index, so a key with a fresh date differs even for the same
	 * tab, which is what restarts the effects and produceState. It is Parcelable so
	 * rememberSaveable can keep it.
	 */
	data class HeatmapLaunchedEffectKey(
		val date: Date,
		val index: Int
	) : Parcelable {
		/**
		 * Reads the date and then the index, in the same order that writeToParcel writes them.
		 */
		constructor(parcel: Parcel) : this(parcel.readSerializable() as Date, parcel.readInt())

		override fun writeToParcel(parcel: Parcel, flags: Int) {
			parcel.writeSerializable(date)
			parcel.writeInt(index)
		}

		override fun describeContents(): Int = 0

		companion object CREATOR : Parcelable.Creator<HeatmapLaunchedEffectKey> {
			override fun createFromParcel(parcel: Parcel): HeatmapLaunchedEffectKey = HeatmapLaunchedEffectKey(parcel)

			override fun newArray(size: Int): Array<HeatmapLaunchedEffectKey?> = arrayOfNulls(size)
		}
	}
}

// ---------------------------------------------------------------------------
// Nested NavHost — one route per heatmap depth level, each with its own slide animation.
// ---------------------------------------------------------------------------

/**
 * Reload action for no-data state - simply goes back in navigation.
 */
class ReloadAction(private val navController: NavHostController) : () -> Unit {
    /**
     * popBackStack does nothing and returns false when no entry can be popped.
     */
    override fun invoke() {
        navController.popBackStack()
    }
}

/**
 * Groups the values needed to render the content of a
 * composable route (e.g. `"indexSectorHeatmap?sectorPath={path}"`).
 */
class SectorRouteContent(
    private val fragment: IndexHeatmapFragment,
    private val heatmapState: MutableState<HeatmapLaunchedEffectKey>,
    private val launchKeyState: MutableState<HeatmapLaunchedEffectKey>,
    private val depth: Int,
    private val navController: NavHostController,
    private val onSectorClick: (Unit) -> Unit,
    private val onLayoutChanged: (String, Boolean) -> Unit,
    private val onSectorLongPress: (Unit) -> Unit,
    private val dataState: State<IndexDataState>,
) {
    @Composable
    fun renderContent(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing argument falls back to the JSON text of ["root"].
        val sectorPathEncoded =
            backStackEntry.arguments?.read { getStringOrNull("sectorPath") } ?: "[\"root\"]"
        // Undoes the encoding applied by SectorDeepLinkRedirect and SectorClickHandler before the
        // JSON is read.
        val sectorPathDecoded = URLDecoder.decode(sectorPathEncoded, "UTF-8")
        // Any result that is not a list falls back to ["root"]. Element types are not checked at
        // runtime because of erasure.
        @Suppress("UNCHECKED_CAST")
        val sectorPath =
            JsonConverter.deserialize(sectorPathDecoded) as? List<String>
                ?: listOf("root")
        // Streams the largest symbols under this sector rather than under the whole index.
        fragment.callConfigureIndexQuoteStreaming(dataState.value, heatmapState, sectorPath,
            launchKeyState, depth,
        )
        fragment.callIndexSectorHeatmap(sectorPath, navController,
            dataState.value,
            onSectorClick,
            onLayoutChanged,
            onSectorLongPress)
    }
}

/**
 * Renders a sector: the full treemap once the groups are loaded, otherwise a
 * single-sector treemap built from the given nodes.
 */
class SectorHeatmapContent(
    private val nodes: List<Tree.Node<MutableState<HeatmapDataState>>>,
    private val state: MutableState<HeatmapDataState>,
    private val fragment: IndexHeatmapFragment,
    private val dataState: IndexDataState,
    private val onSectorClick: (Unit) -> Unit,
    private val onSectorLongPress: (Unit) -> Unit,
    private val onLayoutChanged: (String, Boolean) -> Unit,
    private val navController: NavHostController,
    private val sectors: List<String>,
    private val sectorKey: String,
) {
    @Composable
    operator fun invoke() {
        // Check nodes readiness
        val areAllNodesLoaded = nodes.isNotEmpty() &&
            nodes[0].data.value is HeatmapDataState.TreeLoaded
        val currentTree = (state.value as? HeatmapDataState.TreeLoaded)?.tree

        // This branch requires dataState to be Loaded, or the cast throws.
        if (areAllNodesLoaded && currentTree != null) {
            // Delegate to parent's sector tree map handler
            fragment.callSectorTreeMap(currentTree, (dataState as IndexDataState.Loaded), onSectorClick, onSectorLongPress, onLayoutChanged, navController, sectors)
        } else {
            // Delegate to parent's single sector treemap handler
            val state1 = remember(sectorKey) {
                val tree1 = tree(this.state) {}
                for (child in this.nodes) {
                    tree1.root.addChild(child)
                }
                mutableStateOf(tree1)
            }

            // The sector long-press goes in as share, the layout callback as tab selection, and
            // the sector click as back.
            fragment.callSingleSectorTreemap(onSectorLongPress, onLayoutChanged, onSectorClick, state1)
        }
    }
}

/**
 * Color provider for sector groups.
 */
object GroupColorFunction {
    fun colorOf(group: HeatmapDataState.TreeLoaded): Color =
        PercentChangeColor(group)
}

/**
 * Handles sector click navigation for sector heatmap.
 */
class SectorClickHandler(
    private val nodes: List<*>,
    private val navController: NavHostController,
) {
    /**
     * Copies the current path, so nodes is left unchanged, and appends the group name. For
     * example, ["root", "Tech"] becomes ["root", "Tech", "Software"], and that list is sent as
     * JSON, encoded, in the sector route. The encoded path is also posted as the analytics label
     * off the main thread.
     */
    fun onSectorClick(group: HeatmapDataState.TreeLoaded) {
        val newPath = nodes.toMutableList().apply {
            add(group.name)
        }
        val pathJson = JsonConverter.jsonRepresentation(newPath)
        val encodedPath = UrlCodec.encode(pathJson, "UTF-8")
        navController.navigate("indexSectorHeatmap?sectorPath=$encodedPath")

        // Track sector view in Analytics (async)
        StockSpyApp.getInstance().executeAsync {
            trackSectorView(encodedPath)
        }
    }

    /**
     * The keys expand to the same "IndexHeatmapFragment.postScreenView" and
     * "IndexHeatmapFragment.postEvent" flags that onCreateView checks, so each flag governs both
     * screens.
     */
    private fun trackSectorView(encodedPath: String) {
        val tag = "IndexHeatmapFragment"
        val screenName = "ViewGroup"

        // Screen view tracking
        if (AppProperties.getBoolean("$tag.postScreenView", true)) {
            Analytics.logScreenView(
                screenName,
                tag,
            )
        }

        // Event tracking
        if (AppProperties.getBoolean("$tag.postEvent", true)) {
            Analytics.logEvent(
                tag,
                screenName,
                encodedPath,
            )
        }
    }
}

/**
 * Refreshes the launched-effect key when the data is loaded, the index changed
 * and the current key is older than the threshold.
 */
class KeyRefreshCoroutine(
    private val keyState: MutableState<HeatmapLaunchedEffectKey>,
    private val lastKeyState: MutableState<HeatmapLaunchedEffectKey>,
    private val thresholdMillis: Long,
    private val stateRef: State<IndexDataState>,
) {
    fun invoke() {
        val isLoaded = stateRef.value is IndexDataState.Loaded
        val hasDifferentIndex = keyState.value.index != lastKeyState.value.index
        // Example: with a 60_000 ms threshold, a key dated 90 s ago counts as expired.
        val isExpired =
            (System.currentTimeMillis() - keyState.value.date.time) > thresholdMillis

        if (isLoaded && hasDifferentIndex && isExpired) {
            // The new key takes its index from lastKeyState, so it switches to that index with a
            // fresh date.
            keyState.value = HeatmapLaunchedEffectKey(Date(), lastKeyState.value.index)
        }
    }
}

/**
 * Periodically renews the launched-effect key so the heatmap reloads.
 */
class ReloadLoopCoroutine(
    private val periodMillis: Long,
    private val fragment: IndexHeatmapFragment,
    private val state: MutableState<HeatmapLaunchedEffectKey>,
) {
    /**
     * Loops until its coroutine is cancelled, and delay is where the cancellation takes effect.
     * Each pass writes a key with a fresh date and the same index.
     */
    suspend fun invoke() {
        while (true) {
            delay(periodMillis)
            Logger2.logInfo(
                fragment.logTag,
                "RELOAD 5 seconds onCreateView: Trying to reload heatmap!",
            )
            state.value = HeatmapLaunchedEffectKey(Date(), state.value.index)
        }
    }
}

/**
 * Enter and exit slide transitions for the nested NavHost routes.
 */
class EnterSlideEndTransition(private val duration: Int) {
    /**
     * Slides in toward the end, starting half the full-slide distance away, the same as the
     * back-navigation entrance in IndexNavGraphBuilder.
     */
    fun enterTransition(scope: AnimatedContentTransitionScope<*>): EnterTransition =
        scope.slideIntoContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.End,
            animationSpec = tween(durationMillis = duration, easing = FastOutSlowInEasing),
            initialOffset = { (it * 0.5).roundToInt() },
        )
}

class EnterSlideStartTransition(private val duration: Int) {
    /**
     * Slides in toward the start across the full width.
     */
    fun enterTransition(scope: AnimatedContentTransitionScope<*>): EnterTransition =
        scope.slideIntoContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.Start,
            animationSpec = tween(durationMillis = duration, easing = FastOutSlowInEasing),
        )
}

class ExitSlideStartTransition(private val duration: Int) {
    /**
     * Slides out toward the start over half the full-slide distance.
     */
    fun exitTransition(scope: AnimatedContentTransitionScope<*>): ExitTransition =
        scope.slideOutOfContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.Start,
            animationSpec = tween(durationMillis = duration, easing =
                FastOutSlowInEasing,
            ),
            targetOffset = { (it * 0.5).roundToInt() },
        )
}

class ExitSlideEndTransition(private val duration: Int) {
    /**
     * Slides out toward the end across the full width.
     */
    fun exitTransition(scope: AnimatedContentTransitionScope<*>): ExitTransition =
        scope.slideOutOfContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.End,
            animationSpec = tween(durationMillis = duration, easing =
                FastOutSlowInEasing,
            ),
        )
}

/**
 * Builds the same full-width slide toward the end as ExitSlideEndTransition.
 */
class ExitSlideEndCompactTransition(private val duration: Int) {
    fun exitTransition(scope: AnimatedContentTransitionScope<*>): ExitTransition =
        scope.slideOutOfContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.End,
            animationSpec = tween(durationMillis = duration, easing =
                FastOutSlowInEasing,
            ),
        )
}
