/*
 * Renders a tab bar of index heatmaps above a nested navigation host that moves from a root
 * heatmap to sector heatmaps. The selected tab comes from a deep-link URI path, or else from a
 * stored feature-flag value. It is held in one MutableState of HeatmapLaunchedEffectKey that the
 * tab bar, the deep-link LaunchedEffect and the nav graph builder all share. When the key's date
 * changes, the redirect turns the path segments after the index id into a JSON sector path and
 * navigates to the sector route. Switching tabs resets the navigation stack, the selected item and
 * the index name before the new tab is recorded.
 */
package com.fennevel.ixrora

import android.content.Context
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.navArgument
import androidx.navigation.o_2
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import animation.HeatmapEasing
import common.FeatureFlags
import common.NavigationStack
import java.net.URLDecoder
import java.util.Date
import kotlin.math.roundToInt
import util.JsonUtils
import util.UrlEncoder

/**
 * Fragment housing the major index heatmaps.
 */
class IndexHeatmapFragment(context: Context?, preferences: FragmentPreferences?) : IxroRaFragment(context, preferences) {

    override fun appPathComponent(): String? {
        return "/heatmap/"
    }

    /**
     * Builds the initial tab state on first access. A deep link that names a known index
     * overwrites the stored tab before it is read, so the URI takes precedence over preferences.
     */
    private class TabIndexStateInitializer(private val fragment: IndexHeatmapFragment) : () -> MutableState<HeatmapLaunchedEffectKey> {
        override fun invoke(): MutableState<HeatmapLaunchedEffectKey> {
            // either popluate with the value from the uri or the value from preferences
            val uri = fragment.getUri()
            var path = uri?.path
            // Only paths under "/app/heatmap/" are parsed. Any other path, or a null URI, falls
            // back to the stored tab.
            if (path != null && path.startsWith("/app/heatmap/")) {
                // parse out the index uniIDr
                path = path.substring("/app/heatmap/".length)
                // For example, "/app/heatmap/abc/Tech" leaves "abc/Tech", which splits into
                // ["abc", "Tech"]. Only the first component, the index id, matters here.
                val components = path.split('/')
                if (!components.isEmpty()) {
                    val indexUniID = components[0]
                    // indexOfFirst gives -1 when no registered index has this id, so an unknown id
                    // leaves the stored tab untouched.
                    val index = IndexRegistry.getIndexes().indexOfFirst { idx -> idx.getId() == indexUniID }
                    if (index > -1) {
                        // Written as a string but read back below with getInt, so the stored text
                        // has to stay a plain integer.
                        FeatureFlags.setString("indexHeatmap.tabIndex", index.toString())
                    }
                }
            }

            // Defaults to tab 0 when nothing was stored. The fresh Date lets the key's timestamp
            // be compared with later tab changes.
            val tabIndex = FeatureFlags.getInt("indexHeatmap.tabIndex", 0)
            return mutableStateOf(HeatmapLaunchedEffectKey(Date(), tabIndex))
        }
    }

    /**
     * Navigates straight to a sector when the deep link carries segments after the index id. For
     * example, "/app/heatmap/abc/Tech/Software%20X" gives ["Tech", "Software%20X"], which decodes
     * to ["Tech", "Software X"] and becomes ["root", "Tech", "Software X"] before being turned
     * into JSON.
     */
    private class SectorDeepLinkRedirect(private val fragment: IndexHeatmapFragment, private val navController: NavHostController) {
        fun redirect() {
            // need to plop in the sectoer path
            val uri = fragment.getUri()
            val path = uri?.path
            if (path != null && path.startsWith("/app/heatmap/")) {
                // deal with the sector path

                var components = path.substring("/app/heatmap/".length).split('/')
                // A path holding only the index id (size 1) has no sector, so the root route stays
                // shown.
                if (components.size > 1) {
                    components = components.subList(1, components.size)
                    val decoded = components.map { URLDecoder.decode(it, "UTF-8") }.toMutableList()
                    // "root" is prepended so the sector path starts from the same top name the
                    // root route uses.
                    decoded.add(0, "root")
                    var jsonElement = JsonUtils.jsonRepresentation(decoded)
                    // URL-encoding keeps the JSON's quotes, brackets and commas intact as a single
                    // query-parameter value.
                    val sectorPath = UrlEncoder.encode(jsonElement, "UTF-8")
                    navController.navigate("indexSectorHeatmap?sectorPath=" + sectorPath)
                }
            }
        }
    }

    override fun renderContent(
        viewModel: LockableThemeViewModel,
        quoteStreamProvider: CloseableQuoteStreamProvider,
        windowSizeClass: WindowSizeClass
    ) {
        quoteStreamProvider.lock()

        // Inside the Column and Box lambdas `this` is the layout scope, so the fragment is
        // captured here to be passed down.
        val self = this
        // Constants
        val duration = 200

        // Local variables
        val stack = NavigationStack()
        // Lazy, so the URI and flags are read only when composition first touches tabIndexState.
        // The state is created once per renderContent call and survives recomposition without
        // remember.
        val tabIndexState by lazy(TabIndexStateInitializer(this))

        val registrar = URLExemptionRegistrar(getURLHandler()).registrar()

        // Callbacks
        val contentView = content ?: return
        contentView.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides current,
                getLocalQuoteStreamProvider provides quoteStreamProvider,
                getLocalFragmentContext provides self,
                getLocalURLHandler provides getURLHandler(),
                getLocalWindowSizeClass provides windowSizeClass) {
                IvvTheme {
                    Column {
                        Spacer(modifier = Modifier.height(32.dp))

                        // null means no heatmap item is selected. The index name starts at "root",
                        // and the tab handler below returns it there.
                        val selectedIndexState = remember { mutableStateOf<HeatmapItem?>(null) }
                        val indexState = remember { mutableStateOf("root") }
                        // Reading the value here makes this block recompose when indexState
                        // changes, and it passes the current name into quote streaming.
                        val currentState = indexState.value

                        val callback = navigateToSector@{ index: HeatmapItem? ->
                            selectedIndexState.value = index
                        }

                        // The same key object the tab handler mutates. Its mDate is one of the
                        // keys of the LaunchedEffect below.
                        val tab = tabIndexState.value

                        val callback2 = navigateToSector@{ name: String -> indexState.value = name }

                        // The resets run for every tap. The URL update and the flag write happen
                        // only for an index inside the registry's range.
                        IxroRaTabBar(selectedTab = tab.mTabIndex) { index ->
                            tab.mDate = Date()
                            tab.mTabIndex = index
                            stack.reset()
                            indexState.value = "root"
                            selectedIndexState.value = null

                            val indexes = IndexRegistry.getIndexes()
                            // An empty registry, or a tab index past its end, skips the URL and
                            // preference updates but keeps the reset state.
                            if (indexes.count() > 0 && index < indexes.count()) {
                                val uid = indexes[index].getId()
                                // Pushes the URL for the newly chosen index id to the URL handler,
                                // together with the current time.
                                getURLHandler()!!.mutate(baseURL() + uid + appPathTail(), Date())

                                FeatureFlags.setString("indexHeatmap.tabIndex", index.toString());
                            }
                        }

                        // Weight 1 gives the navigation host all the height left below the spacer
                        // and the tab bar.
                        Box(modifier = Modifier.weight(1f, true)) {
                            val navController = currentNavController
                            // Streams with the live navigation stack here, while the root route
                            // streams with a fixed ["root"] path.
                            configureIndexQuoteStreaming(currentState, selectedIndexState, stack.asList(), tabIndexState, duration)

                            // For the deep link scenario we need to get the deep links into the
                            // proper place in the view model. We will use the navigation controller for
                            // this process.
                            LaunchedEffect(tab.mDate, navController) {
                                // Reruns whenever tab.mDate or the controller changes, replaying
                                // any sector segments from the current URI.
                                SectorDeepLinkRedirect(self, navController).redirect()
                            }

                            val navGraphBuilder = IndexNavGraphBuilder(
                                duration, self, selectedIndexState,
                                tabIndexState, navController, stack, callback, callback2, registrar, indexState)
                            // The start destination string must equal the root composable's route
                            // exactly, including the {sector} placeholder.
                            NavHost(navController, startDestination = "indexRootHeatmap/{sector}", route = "index-tabs", builder = navGraphBuilder)
                        }
                    }
                }
            }
        }
    }

    /**
     * Passed to NavHost as its builder. It registers a root route and a sector route that share
     * the same slide transitions and state.
     */
    private class IndexNavGraphBuilder(
        private val duration: Int,
        private val fragment: IndexHeatmapFragment,
        private val tabViewModel: MutableState<HeatmapItem?>,
        private val tabIndexState: MutableState<HeatmapLaunchedEffectKey>,
        private val navController: NavHostController,
        private val stack: NavigationStack,
        private val callback: (HeatmapItem?) -> Unit,
        private val callback2: (String) -> Unit,
        private val registrar: Function2<*, *, *>,
        private val indexState: State<String?>
    ) : (NavGraphBuilder) -> Unit {
        override fun invoke(builder: NavGraphBuilder) {
            // Forward navigation slides the new screen in from the start edge and moves the old
            // one out by half its width. For example, a width of 1080 gives an offset of 540. Pop
            // transitions mirror this toward the end edge. Each tween lasts `duration` ms with no
            // delay.
            builder.composable(route = "indexRootHeatmap/{sector}",
                enterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.Start,
                        tween(duration, 0, HeatmapEasing.curve()))
                },
                exitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.Start,
                        tween(duration, 0, HeatmapEasing.curve()),
                        targetOffset = { (it * 0.5).roundToInt() })
                },
                popEnterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.End,
                        tween(duration, 0, HeatmapEasing.curve()),
                        initialOffset = { (it * 0.5).roundToInt() })
                }, popExitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.End,
                        tween(duration, 0, HeatmapEasing.curve()))
                }) {
                    // The root route always streams and renders with ["root"], whatever the
                    // navigation stack holds.
                    fragment.configureIndexQuoteStreaming(indexState.value, tabViewModel, listOf("root"), tabIndexState, duration)
                    fragment.indexRootHeatmap(listOf("root"), navController, tabViewModel, indexState.value, stack, callback, callback2, registrar)
            }


            // the sector route
            builder.composable("indexSectorHeatmap?sectorPath={sectorPath}", listOf(navArgument("sectorPath") {
                type = o_2.m
            }), enterTransition = {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.Start,
                    tween(duration, 0, HeatmapEasing.curve()))
            }, exitTransition = {
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.Start,
                    tween(duration, 0, HeatmapEasing.curve()),
                    targetOffset = { (it * 0.5).roundToInt() })
            }, popEnterTransition =  {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.End,
                    tween(duration, 0, HeatmapEasing.curve()),
                    initialOffset = { (it * 0.5).roundToInt() })
            }, popExitTransition = {
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.End,
                    tween(duration, 0, HeatmapEasing.curve()))
            }) {
                // The sector content gets this animated scope and the back-stack entry `it`,
                // through which the sectorPath argument built by the redirect arrives.
                SectorRouteContent(fragment, tabViewModel, tabIndexState, duration, navController, callback2, registrar, callback, indexState)
                    .renderContent(this, it)
            }
        }
    }
}
