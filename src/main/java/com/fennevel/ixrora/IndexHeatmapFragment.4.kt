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
import com.fennevel.custom.CustomBaseFragment
import container.HeatmapContainer
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import logging.AppLogger
import stock.FeatureFlags
import stock.MoneyFormat
import stock.NavigationStack
import theme.ChangeColors
import theme.Surface

class IndexHeatmapFragment : CustomBaseFragment() {
	val logTag = "IndexHeatmapFragment"

	private var uri: Uri? = null

	private val noop: (Any?) -> Unit = {}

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
			val selectedIndexTitle = path.lastOrNull()
			HeatmapWidgets.TopBar(
				title = if (selectedIndexTitle == "root") "Heatmap" else selectedIndexTitle,
				onBack = {
					if (selectedIndexTitle == "root") {
						requireActivity().onBackPressedDispatcher.onBackPressed()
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
					// Defaults to the whole index tree. The selected node's own subtree replaces
					// it only when that node is TreeLoaded with a non-null tree.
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
						val treeState = treeToDisplay.root.data.value
						IndexHeaderLabel(treeState as? HeatmapDataState.TreeLoaded, navigationStack)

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
						path,
						indexTitle,
						this@IndexHeatmapFragment
					)
				}
			)

			when (indexDataState) {
				is IndexDataState.Parsing -> HeatmapWidgets.Loading()
				is IndexDataState.Loaded -> {
					// The node and the tree below are fixed until the title changes. A reloaded
					// indexDataState does not replace them, although the MutableState values
					// inside the nodes still update.
					val selectedNodeState = remember(indexTitle) {
						mutableStateOf(indexDataState.findNodeByPath(path))
					}
					val parentState = selectedNodeState.value.data
					val childNodes = selectedNodeState.value.children

					HeatmapContainer(
						Modifier.clipToBounds()
					) {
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
		val onSymbolClick = createSymbolClickListener(coroutineScope)

		HeatmapWidgets.Treemap(
			tree,
			onShare,
			listOf(onBack),
			onTabSelected,
			{ sectorName: String ->
				navController.navigate("indexSectorHeatmap/" + (path + sectorName).joinToString(","))
			},
			onSymbolClick,
			modifier = modifier
		)
	}

	@Composable
	private fun SingleSectorTreemap(
		onShare: (Unit) -> Unit,
		onTabSelected: (String, Boolean) -> Unit,
		onBack: (Unit) -> Unit,
		treeState: MutableState<Tree<MutableState<HeatmapDataState>>>,
	) {
		val coroutineScope = rememberCoroutineScope()
		// These are remembered without keys, so values passed on later recompositions are ignored.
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

	@Composable
	private fun IndexHeatmapFragment.TreemapNav(
		modifier: Modifier = Modifier,
		delayMillis: Int,
		onBack: (Unit) -> Unit,
		onShare: (Unit) -> Unit,
		onTabSelected: (String, Boolean) -> Unit,
		refreshInterval: Long
	) {
		val heatmapLaunchedEffectKeyState = rememberSaveable {
			mutableStateOf(
				HeatmapLaunchedEffectKey(
					Date(),
					-1
				)
			)
		}
		val indexDataState by loadIndexDataState(heatmapLaunchedEffectKeyState.value, delayMillis)
		val navController = rememberNavController()
		val navigationStack = remember {
			NavigationStack()
		}

		AppLogger.log(logTag, "TreemapNav: recomposing TreemapNav")
		val priceLightAnimationKey =
			remember { mutableStateOf(HeatmapLaunchedEffectKey(Date(), -1)) }
		val refreshAfterMillis = 300_000L
		// Restarts whenever indexDataState changes. Five minutes after a Loaded state it issues a
		// fresh key for the same index, which reloads the tree. It also re-arms the price
		// animation key, which streams quotes again from the stored list.
		LaunchedEffect(indexDataState) {
			if (indexDataState is IndexDataState.Loaded) {
				delay(refreshAfterMillis)
				heatmapLaunchedEffectKeyState.value =
					HeatmapLaunchedEffectKey(Date(), heatmapLaunchedEffectKeyState.value.index)
				priceLightAnimationKey.value = HeatmapLaunchedEffectKey(Date(), -1)
			}
		}
		// Keyed only on the index, so this fires once, refreshInterval after each index change,
		// rather than repeatedly.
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
			composable("indexSectorHeatmap/{path}") { entry ->
				val sectorPath = entry.arguments?.getString("path").orEmpty().split(",")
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
		LaunchedEffect(Unit) {
			navController.currentBackStackEntryFlow.collect { entry ->
				AppLogger.log(logTag, entry.destination.route.orEmpty())
			}
		}
	}

	/**
	 * Walks down from the root, matching each path name against children whose state is
	 * TreeLoaded. A name with no matching child is skipped and the walk stays where it is, so a
	 * leading "root", an unknown name or an empty path never fails. The result is the deepest node
	 * matched, or the root if nothing matched.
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
	 * produceState keeps its state across key changes and only restarts the producer. So after a
	 * refresh `value` is the previous Loaded, and loadIndexTree skips the cache and reloads.
	 */
	@Composable
	private fun loadIndexDataState(
		heatmapLaunchedEffectKey: HeatmapLaunchedEffectKey,
		delayMillis: Int
	): State<IndexDataState> = produceState<IndexDataState>(
		initialValue = IndexDataState.Parsing,
		key1 = heatmapLaunchedEffectKey
	) {
		val index = heatmapLaunchedEffectKey.index
		value =
			loadIndexTree(
				value,
				delayMillis,
				IndexRegistry.cachedTree(index),
				index.toString(),
				index
			) {
				IndexDataState.Loaded(
					IndexRegistry.loadTree(index),
					index
				)
			}
	}

	/**
	 * Returns no sooner than `milliseconds` after the call, whether the tree comes from the cache
	 * or from `block`. The cache is used only while the current state is still Parsing.
	 */
	private suspend fun loadIndexTree(
		indexDataState: IndexDataState,
		milliseconds: Int,
		cachedTree: Tree<MutableState<HeatmapDataState>>?,
		cacheKey: String,
		index: Int,
		block: suspend () -> IndexDataState.Loaded
	): IndexDataState.Loaded {

		// The cached tree counts as fresh for 300_000 ms (5 minutes) under this key.
		val cachedTreeIsValid = IndexRegistry.isFresh(
			cacheKey,
			300_000L
		)
		AppLogger.log(
			logTag,
			"loadIndexTree: currentState:$indexDataState cacheFresh:$cachedTreeIsValid"
		)

		// Parsing is a data object, so equality here means the state was never loaded in this
		// producer.
		if (indexDataState == IndexDataState.Parsing && cachedTree != null && cachedTreeIsValid) {
			AppLogger.log(logTag, "loadIndexTree: Using cached Tree")
			// The full minimum delay also applies when the cached tree is used
			val result = IndexDataState.Loaded(cachedTree, index)
			delay(milliseconds.toLong())
			return result
		}
		val startTimeMillis = System.currentTimeMillis()
		val result = block()
		// For example, with 300 ms and a load taking 120 ms, this waits another 180 ms. A 500 ms
		// load gives -200 and no wait.
		val remainingDelay = milliseconds - (System.currentTimeMillis() - startTimeMillis)
		if (remainingDelay > 0) {
			delay(remainingDelay)
		}
		AppLogger.log(
			logTag,
			"loadIndexTree: loaded $result remaining delay $remainingDelay"
		)

		return result
	}

	/**
	 * Parsing holds no data. Loaded pairs the tree with the index it was loaded for.
	 */
	private sealed class IndexDataState {
		data object Parsing : IndexDataState()
		data class Loaded(val tree: Tree<MutableState<HeatmapDataState>>, val index: Int) :
			IndexDataState()
	}

	private fun createSymbolClickListener(coroutineScope: CoroutineScope): (HeatmapDataState.HeatmapDataLoaded) -> Unit =
		{ sym ->
			coroutineScope.launch {
				SymbolListUtils.openSymbol(requireContext(), sym)
			}
		}

	private fun updateStreamingToLargestSymbols(
		indexDataState: IndexDataState,
		path: List<String>
	): List<MutableState<HeatmapDataState.HeatmapDataLoaded>> {

		val collectedSymbols = collectLargestSymbols(
			indexDataState,
			path
		)

		// Quotes are streamed only for a non-empty list; an empty list is returned as is.
		if (collectedSymbols.isEmpty()) {
			AppLogger.log(
				logTag,
				"updateStreamingToLargestSymbols: didn't find any symbols"
			)
			return collectedSymbols
		}

		SymbolListUtils.streamQuotes(collectedSymbols)

		return collectedSymbols
	}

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
				// Keeps only states holding symbol data at this moment, which is what the
				// unchecked cast below relies on. The 20 largest by marketCap are kept; the sort
				// is stable, so ties keep DFS order.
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

	@Composable
	private fun IndexHeaderLabel(
		state: HeatmapDataState.TreeLoaded?,
		navigationStack: NavigationStack
	) {

		// Nodes without TreeLoaded state show no header.
		if (state == null) {
			return
		}

		val quote = state.quote
		// With a quote this is the change from the previous close, e.g. last 105 and previous
		// close 100 give 5. Otherwise it comes from the node's value and previous value.
		val percentage = quote?.let {
			(it.lastPrice() - it.previousClose()) / it.previousClose() * 100
		} ?: ((state.value() - state.previous()) / state.previous())
		val formattedResult =
			quote?.let {
				val formattedPrice = MoneyFormat.format(it)
				val currencySuffix = MoneyFormat.symbol(it)
				"${it.symbol()}: $formattedPrice $currencySuffix"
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
		val launchedEffectKey =
			remember { mutableIntStateOf(hourlyLaunchedEffectKey.value.index) }

		Log.i(logTag, "ConfigureQuoteStreaming: compose")

		// Waits the same minimum delay, then on Main picks the largest symbols and stores them.
		// The fresh priceLightAnimationKey then makes the next effect stream them again. `symbols`
		// is used as the node path here.
		LaunchedEffect(indexDataState) {
			Log.i(logTag, "ConfigureQuoteStreaming: LaunchedEffect(indexDataState)")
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

		LaunchedEffect(priceLightAnimationKey.value) {
			Log.i(
				logTag,
				"ConfigureQuoteStreaming: LaunchedEffect(chartKey.value) $collectedLargestTreeState"
			)
			val states = collectedLargestTreeState.value
			// The first effect may not have stored a list yet; nothing is streamed until it has.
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

	override fun onCreateView(
		inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?
	): View {
		StockSpyApp.getInstance().execute {
			// Both analytics calls are on by default and can be switched off independently by
			// flag.
			if (FeatureFlags.getBoolean("IndexHeatmapFragment.postScreenView", true)) {
				Analytics.logScreenView("ViewIndex", "IndexHeatmapFragment")
			}

			if (FeatureFlags.getBoolean("IndexHeatmapFragment.postEvent", true)) {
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

	override fun onDestroyView() {
		super.onDestroyView()
		// Frees the registry's trees along with the view; a new view loads them again.
		IndexRegistry.release()
	}

	fun getUri(): Uri? = uri

	fun setUri(uri: Uri?) {
		this.uri = uri
	}

	fun shareText(
		context: Context,
		chooserTitle: String,
		textToShare: String
	) {
		// Plain-text ACTION_SEND wrapped in a chooser so the user picks the receiving app.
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
	 * Date makes every newly built key unequal to the last one, even for the same index, so the
	 * effects keyed on it restart. Parcelable lets rememberSaveable store it.
	 */
	@Parcelize
	data class HeatmapLaunchedEffectKey(
		val date: Date,
		val index: Int
	) : Parcelable
}
