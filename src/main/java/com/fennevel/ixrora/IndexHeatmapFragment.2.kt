package com.fennevel.ixrora

import app.format.Analytics
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import by.overpass.treemapchart.core.tree.Tree
import by.overpass.treemapchart.core.tree.tree
import codec.JsonCodec
import codec.UrlCodec
import com.fennevel.StockSpyApp
import com.fennevel.ixrora.IndexHeatmapFragment.HeatmapLaunchedEffectKey
import com.fennevel.ixrora.IndexHeatmapFragment.IndexDataState
import config.FeatureFlags
import easing.Easings
import kotlinx.coroutines.delay
import logging.AppLogger
import java.net.URLDecoder
import java.util.Date
import kotlin.math.roundToInt

// ---------------------------------------------------------------------------
// Nested NavHost — one route per heatmap depth level, each with its own slide animation.
// ---------------------------------------------------------------------------

/**
 * Reload action for no-data state - simply goes back in navigation.
 */
class ReloadAction(private val navController: NavHostController) : () -> Unit {
    /**
     * Leaves the no-data screen by returning to the previous nested route.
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
    private val heatmapState: MutableState<SymbolNode>,
    private val launchKeyState: MutableState<HeatmapLaunchedEffectKey>,
    private val depth: Int,
    private val navController: NavHostController,
    private val onSectorClick: (SymbolNode.Group) -> Unit,
    private val onLayoutChanged: (SymbolNode.Group, Int) -> Unit,
    private val onSectorLongPress: (SymbolNode.Group) -> Unit,
    private val dataState: State<IndexDataState>,
) {
    @Composable
    fun renderContent(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing argument falls back to the root path, and the decoded JSON falls back to it
        // again if it does not parse to a list. Decoding must come before parsing because the
        // click handler URL-encodes the JSON.
        val sectorPathEncoded =
            backStackEntry.arguments?.getString("sectorPath") ?: "[\"root\"]"
        val sectorPathDecoded = URLDecoder.decode(sectorPathEncoded, "UTF-8")
        // Only the outer List type is checked by the cast; the element types are not verified.
        @Suppress("UNCHECKED_CAST")
        val sectorPath =
            JsonCodec.fromJson(sectorPathDecoded) as? List<String>
                ?: listOf("root")
        // Streaming is configured before the heatmap is drawn, and again on every recomposition of
        // this route.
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
 * Handles sector click navigation for sector heatmap.
 */
class SectorClickHandler(
    private val nodes: List<*>,
    private val navController: NavHostController,
) {
    fun onSectorClick(group: SymbolNode.Group) {
        // The path is copied, so the list this handler holds stays unchanged. Each click extends
        // it by one level, e.g. [root, A] plus B gives [root, A, B].
        val newPath = nodes.toMutableList().apply {
            add(group.node)
        }
        // The path is sent as JSON, then URL-encoded, so brackets and quotes survive inside the
        // query value. renderContent reverses both steps.
        val pathJson = JsonCodec.jsonRepresentation(newPath)
        val encodedPath = UrlCodec.encode(pathJson, "UTF-8")
        navController.navigate("indexSectorHeatmap?sectorPath=$encodedPath")

        // Track sector view in Analytics (async)
        StockSpyApp.getInstance().post {
            trackSectorView(encodedPath)
        }
    }

    private fun trackSectorView(encodedPath: String) {
        val tag = "IndexHeatmapFragment"
        val screenName = "ViewGroup"

        // Screen view tracking
        if (FeatureFlags.isEnabled("$tag.postScreenView", true)) {
            Analytics.logScreenView(
                screenName,
                tag,
            )
        }

        // Event tracking
        if (FeatureFlags.isEnabled("$tag.postEvent", true)) {
            Analytics.logEvent(
                tag,
                screenName,
                encodedPath,
            )
        }
    }
}

/**
 * Renders a sector: the full treemap once the groups are loaded, otherwise a
 * single-sector treemap built from the given nodes.
 */
class SectorHeatmapContent(
    private val nodes: List<Tree.Node<MutableState<SymbolNode>>>,
    private val state: MutableState<SymbolNode>,
    private val fragment: IndexHeatmapFragment,
    private val dataState: IndexDataState,
    private val onSectorClick: (SymbolNode.Group) -> Unit,
    private val onSectorLongPress: (SymbolNode.Group) -> Unit,
    private val onLayoutChanged: (SymbolNode.Group, Int) -> Unit,
    private val navController: NavHostController,
    private val sectors: List<*>,
    private val sectorKey: String,
) {
    @Composable
    operator fun invoke() {
        // Check nodes readiness
        val areAllNodesLoaded = nodes.isNotEmpty() &&
            nodes[0].data.value is SymbolNode.Group
        val currentTree = (state.value as? SymbolNode.Group)?.tree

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

            fragment.callSingleSectorTreemap(onSectorLongPress, onLayoutChanged, onSectorClick, state1)
        }
    }
}

/**
 * Color provider for sector groups.
 */
object GroupColorFunction {
    fun colorOf(group: SymbolNode.Group): Color =
        com.fennevel.ixrora.DefaultColorProviderGroup(group)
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
    /**
     * A refresh needs all three conditions. The new key takes lastKeyState's index, so both
     * indexes match afterwards and no further refresh happens until they differ again. For
     * example, with a 1000 ms threshold, a key 1500 ms old is refreshed.
     */
    fun invoke() {
        val isLoaded = stateRef.value is IndexDataState.Loaded
        val hasDifferentIndex = keyState.value.index != lastKeyState.value.index
        val isExpired =
            (System.currentTimeMillis() - keyState.value.date.time) > thresholdMillis

        if (isLoaded && hasDifferentIndex && isExpired) {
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
     * Never returns on its own and stops only when its coroutine is cancelled during delay. Each
     * pass keeps the index and only replaces the date.
     */
    suspend fun invoke() {
        while (true) {
            delay(periodMillis)
            AppLogger.log(
                fragment.getTag(),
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
     * Enters from half the container width instead of the full width, e.g. 540 px for a 1080 px
     * container.
     */
    fun enterTransition(scope: AnimatedContentTransitionScope<*>): EnterTransition =
        scope.slideIntoContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.End,
            animationSpec = tween(durationMillis = duration, easing = Easings.standard()),
            initialOffset = { (it * 0.5).roundToInt() },
        )
}

class EnterSlideStartTransition(private val duration: Int) {
    fun enterTransition(scope: AnimatedContentTransitionScope<*>): EnterTransition =
        scope.slideIntoContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.Start,
            animationSpec = tween(durationMillis = duration, easing = Easings.standard()),
        )
}

class ExitSlideStartTransition(private val duration: Int) {
    /**
     * Slides out only half the container width before the transition ends.
     */
    fun exitTransition(scope: AnimatedContentTransitionScope<*>): ExitTransition =
        scope.slideOutOfContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.Start,
            animationSpec = tween(durationMillis = duration, easing =
                Easings.standard(),
            ),
            targetOffset = { (it * 0.5).roundToInt() },
        )
}

class ExitSlideEndTransition(private val duration: Int) {
    fun exitTransition(scope: AnimatedContentTransitionScope<*>): ExitTransition =
        scope.slideOutOfContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.End,
            animationSpec = tween(durationMillis = duration, easing =
                Easings.standard(),
            ),
        )
}

class ExitSlideEndCompactTransition(private val duration: Int) {
    fun exitTransition(scope: AnimatedContentTransitionScope<*>): ExitTransition =
        scope.slideOutOfContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.End,
            animationSpec = tween(durationMillis = duration, easing =
                Easings.standard(),
            ),
        )
}
