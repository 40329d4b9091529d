/*
 * Builds a Compose heatmap screen for one symbol group, hosted in a Fragment's ComposeView.
 * onCreateView resolves the group, registers its symbol codes with the app settings' quote
 * provider and passes color and badge lambdas into MainContent. MainContent reads the saved view,
 * grouping and tab choices from AppProperties and shows a loading indicator before the chart. It
 * then gets the tree of tile states from a HeatmapViewModel and renders tabs, summaries, a color
 * key and the background surface. ConfigureSymbolGroupQuoteStreaming and a five-minute key loop
 * share a BackgroundChartKey state whose changes make the top twenty symbol tiles refresh.
 */
package com.fennevel.ixrora

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.ScrollableTabRow
import androidx.compose.material.Tab
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import by.overpass.treemapchart.core.tree.Tree
import by.overpass.treemapchart.core.tree.dfs
import com.fennevel.StockSpyApp
import com.fennevel.custom.BaseFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.data2.Logger2
import app.feed.AppProperties
import app.feed.Symbol
import app.feed.SymbolGroup
import app.feed.SymbolGroupManager
import java.util.Date

/**
 * Fragment whose whole UI is a single ComposeView; its helper composables are member functions, so
 * they can reach logTag and the color and preference helpers directly.
 */
class IxroRaFragment : BaseFragment() {

    /**
     * Tag used by Log and Logger2 calls across this fragment and read by MainContent through the
     * fragment parameter.
     */
    private val logTag = "IxroRaFragment"

    fun getLogTag(): String {
        return logTag
    }

    /**
     * Runs the setup in order: resolve the group, build the color lambdas, point the quote ticker
     * at the group's symbols, then return a ComposeView whose content is MainContent.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Get arguments
        val symbolGroupId = arguments?.getInt("groupid")
            ?: (SymbolGroupManager.getInstance().groups[0] as SymbolGroup).groupId

        // Get the symbol group
        val symbolGroup = SymbolGroupManager.getInstance().findGroupById(symbolGroupId)
        // Day-change coloring takes the tile's own dayChangeColor; tabs 0 and 1 use it, through
        // getColorProvider and getSubtitlesMods.
        val symbolGroupBackgroundModifier: (HeatmapTile) -> Color = { tile -> tile.dayChangeColor() }
        // Total-gain coloring maps the tile's total gain percent within this group through
        // percentColor; tab 2 uses it.
        val symbolGroupBackgroundFallbackModifier: (HeatmapTile) -> Color =
            { tile -> percentColor(tile.totalGainPercent(symbolGroup)) }

        // Define the base modifier that applies the clip and padding
        val baseModifier = Modifier
            .padding(1.dp)
            .shadow(2.dp, RoundedCornerShape(50))
            .clip(RoundedCornerShape(50))

        // Apply the base modifier to both color variants
        val colorModifier: (HeatmapTile, Int) -> Modifier =
            { tile, _ -> baseModifier.background(symbolGroupBackgroundModifier(tile)) }
        // Same rounded, shadowed base as colorModifier, but filled with the total-gain color; the
        // Int argument is ignored by both variants.
        val dividerBackgroundModifier: (HeatmapTile, Int) -> Modifier =
            { tile, _ -> baseModifier.background(symbolGroupBackgroundFallbackModifier(tile)) }

        // Keeps only the Symbol entries of the group; when the group is null this is null and the
        // provider below yields an empty code list.
        val symbolList = symbolGroup?.symbolObjects?.filterIsInstance<Symbol>()

        // make sure quote updates are allowed.  start the ticker update
        StockSpyApp.getInstance().getSettings().setSymbolProvider { symbolList?.map { it.symbolCode } ?: emptyList() }
        // The provider must be set before start and setEnabled so the ticker asks for these codes
        // when it begins; the lambda holds symbolList, so later calls see this list.
        StockSpyApp.getInstance().getSettings().start()
        StockSpyApp.getInstance().getSettings().setEnabled(true)

        // One timestamp per created view; MainContent keys its transition state and the tree
        // reload on it, so a new view restarts both.
        val dateIn = Date()
        // fragment and this@IxroRaFragment are the same instance, passed to MainContent as both
        // fragment and hostFragment.
        val fragment = this

        // setContent runs inside apply, so the returned view already carries its composition when
        // the framework attaches it.
        return ComposeView(requireContext()).apply {
            setContent {
                SymbolGroupHeatmapMainColumn {
                    MainContent(
                        fragment = this@IxroRaFragment,
                        hostFragment = fragment,
                        symbolGroup = symbolGroup,
                        dayColorProvider = symbolGroupBackgroundModifier,
                        totalColorProvider = symbolGroupBackgroundFallbackModifier,
                        dayBadgeMods = colorModifier,
                        totalBadgeMods = dividerBackgroundModifier,
                        dateIn = dateIn
                    )
                }
            }
        }
    }


    /**
     * Parcelable so rememberSaveable can keep it across recreation; as a data class, a key with a
     * new date differs from the old one, and that change restarts the LaunchedEffect keyed on it
     * in ConfigureSymbolGroupQuoteStreaming.
     */
    data class BackgroundChartKey(
        val date: Date,
        val index: Int
    ) : Parcelable {
        init {
            println("Constructor called with date: $date and index: $index")  // This will print when created
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: the Date as a
         * Serializable, then the index.
         */
        constructor(parcel: Parcel) : this(
            parcel.readSerializable() as Date,
            parcel.readInt()
        )

        /**
         * Changing the order here without changing the Parcel constructor would mismatch the
         * fields on restore.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeSerializable(date)
            parcel.writeInt(index)
        }

        override fun describeContents(): Int = 0

        /**
         * The companion is named CREATOR, which is the static field the Android Parcelable
         * machinery looks up.
         */
        companion object CREATOR : Parcelable.Creator<BackgroundChartKey> {
            override fun createFromParcel(parcel: Parcel): BackgroundChartKey {
                return BackgroundChartKey(parcel)
            }

            override fun newArray(size: Int): Array<BackgroundChartKey?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Chooses one of four screens in order: a 250 ms loading pause after each new dateIn, a
     * one-time re-check while any symbol lacks a price, a not-found message for a null group, or
     * the full heatmap.
     */
    @Composable
    private fun MainContent(
        fragment: IxroRaFragment,
        modifier: Modifier = Modifier,
        hostFragment: IxroRaFragment,
        symbolGroup: SymbolGroup?,
        dayColorProvider: (HeatmapTile) -> Color,
        totalColorProvider: (HeatmapTile) -> Color,
        dayBadgeMods: (HeatmapTile, Int) -> Modifier,
        totalBadgeMods: (HeatmapTile, Int) -> Modifier,
        dateIn: Date
    )
    {
        Log.i(fragment.logTag,"SymbolGroupHeatmapContent: RECOMPOSING SymbolGroupHeatmapContent")

        // We need to know what style of heatmap to use

        val tempViewMode = remember {
            // Read only on first composition since remember has no key; any stored value other
            // than "simple", including "detailed", gives Detailed.
            mutableStateOf(
                if (AppProperties.getString("symGroupHeatmap.viewMode", "simple") == "simple")
                    HeatmapViewMode.Simple
                else
                    HeatmapViewMode.Detailed
            )
        }

        val tempGroupingMode = remember {
            // Only the stored value "single" selects Single; the default "gainloss" and anything
            // else give GainLoss.
            mutableStateOf(
                if (AppProperties.getString("symGroupHeatmap.groupingMode", "gainloss") == "single") {
                    HeatmapGroupingMode.Single
                } else {
                    HeatmapGroupingMode.GainLoss
                }
            )
        }

        val scope = rememberCoroutineScope()

        // Controls whether the overflow DropdownMenu is open; each checkbox handler closes it
        // after applying its change.
        val (processingWidgets, setProcessingWidgets) = remember { mutableStateOf(false) }

        // title ===========================================================================
        HeatmapTopBar(symbolGroup?.name ?: "Symbol Group Missing!", { fragment.parentFragmentManager.popBackStack() }) {
            IconButton(onClick = { setProcessingWidgets(true) }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Options")
            }
            // Overflow menu with the view and grouping options
            DropdownMenu(
                expanded = processingWidgets,
                onDismissRequest = { setProcessingWidgets(false) }
            ) {
                // Each checkbox updates the remembered mode first and then persists it, so
                // updateViewMode reads the new value when building the stored string.
                fragment.RowCheckbox("Detailed", tempViewMode.value == HeatmapViewMode.Detailed) { checked ->
                    tempViewMode.value = if (checked) HeatmapViewMode.Detailed else HeatmapViewMode.Simple
                    fragment.updateViewMode(tempViewMode, scope)
                    setProcessingWidgets(false)
                }
                fragment.RowCheckbox("Group by Gain/Loss", tempGroupingMode.value == HeatmapGroupingMode.GainLoss) { checked ->
                    tempGroupingMode.value = if (checked) HeatmapGroupingMode.GainLoss else HeatmapGroupingMode.Single
                    fragment.updateGroupingMode(tempGroupingMode, scope)
                    setProcessingWidgets(false)
                }
            }
        }

        // Create a transition state, restarted for every new date
        var transitioning by remember(dateIn) { mutableStateOf(true) }

        // The same Symbol filter as in onCreateView, recomputed on every recomposition of
        // MainContent.
        val tickers = symbolGroup?.symbolObjects?.filterIsInstance<Symbol>()
        var willHaveZeroLivePrices by remember { mutableStateOf(false) }
        var zeroPriceHandled by remember { mutableStateOf(false) }
        // The current flag is passed in, so once a zero price is seen the flag stays true on later
        // recompositions until the effect below re-checks with false.
        willHaveZeroLivePrices = fragment.hasZeroPrice(tickers, willHaveZeroLivePrices)

        // While transitioning, the loading indicator shows and one effect clears the flag after
        // 250 ms, which moves the screen to the next branch.
        if (transitioning) {
            Logger2.logInfo(fragment.logTag, "MainContent: transitioning")
            HeatmapLoadingIndicator()
            val transitionDelayMillis = 250L
            LaunchedEffect(null) {
                delay(transitionDelayMillis)
                transitioning = false
            }
        } else if (willHaveZeroLivePrices && !zeroPriceHandled) {
            // Runs once per entry into this branch; passing false lets the re-check clear the flag
            // when every price has arrived, and zeroPriceHandled then leaves this branch for good.
            LaunchedEffect(null) {
                // Re-check the prices once; afterwards the content is shown either way
                if (willHaveZeroLivePrices) {
                    willHaveZeroLivePrices = fragment.hasZeroPrice(tickers, false)
                }
                zeroPriceHandled = true
            }
            HeatmapLoadingIndicator()
        } else if (null == symbolGroup) {
            Box(modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .wrapContentHeight(Alignment.CenterVertically),
                contentAlignment = Alignment.TopStart) {
                Text("Symbol Group Not Found", modifier = Modifier.align(Alignment.Center))
            }
        } else {
            // The stored tab index only seeds the first composition; afterwards rememberSaveable
            // keeps the live selection across configuration changes.
            val sizeTabIndex = AppProperties.getInt("symGroupHeatmap.sizeTabIndex", 0)
            var selectedTabIndex by rememberSaveable { mutableIntStateOf(sizeTabIndex) }
            // Initial key uses the current time and the starting tab; the reload effect and the
            // five-minute loop replace it later.
            val backgroundChartKeyState =
                rememberSaveable { mutableStateOf(BackgroundChartKey(Date(), selectedTabIndex)) }
            // Its value does not matter, only that it flips; the summary states below are
            // remembered with it as key, so each flip rebuilds them from the group.
            val treeRefreshed = rememberSaveable { mutableStateOf(false) }

            val args = Bundle().apply {
                putInt("index", selectedTabIndex)
            }

            // Bundles the fragment, tab index, group, date and grouping mode as the factory for
            // the HeatmapViewModel.
            val model = HeatmapViewModelArgs(hostFragment, args, symbolGroup, dateIn, tempGroupingMode.value)
            // viewModel returns the instance already stored for the owner when one exists, so
            // these factory arguments only matter when the model is first created.
            val heatMapModel: HeatmapViewModel = viewModel(factory = model)

            val symbolGroupTreeData = heatMapModel.treeState
            val symbolGroupTreeDataState = symbolGroupTreeData.value
            // Keyed on both date and grouping mode, so toggling "Group by Gain/Loss" rebuilds the
            // tree without a new view.
            LaunchedEffect(dateIn, tempGroupingMode.value) {
                // Rebuild the tree whenever the date or the grouping changes
                heatMapModel.loadTree(symbolGroup, dateIn, tempGroupingMode.value)
                // Keeps the current tab index but takes the new date, giving a key that differs
                // from the old one and so triggers the top-symbol refresh in
                // ConfigureSymbolGroupQuoteStreaming.
                backgroundChartKeyState.value = BackgroundChartKey(dateIn, backgroundChartKeyState.value.index)
                // Flipped after loadTree returns, so the rebuilt summary states read the group
                // after the reload.
                treeRefreshed.value = !treeRefreshed.value
            }

            // Stop the model's work when the group leaves the composition
            DisposableEffect(symbolGroup) {
                // Runs when this branch leaves the composition or the symbolGroup key changes.
                onDispose { heatMapModel.stopUpdates() }
            }

            // Receives the tree read from treeState in this composition; a new tree value restarts
            // its top-symbol selection.
            ConfigureSymbolGroupQuoteStreaming(
                symbolGroupTreeDataState,
                backgroundChartKeyState,
                symbolGroup
            )

            // Renew the background chart key on tab change and then every five minutes
            val backgroundRefreshMillis = 300_000L
            // Keyed on the tab, so a tab change cancels the running loop and starts a new one that
            // sets a fresh key at once; 300,000 ms is five minutes.
            LaunchedEffect(selectedTabIndex) {
                while (true) {
                    backgroundChartKeyState.value = BackgroundChartKey(Date(), selectedTabIndex)
                    delay(backgroundRefreshMillis)
                }
            }

            // ================================================================================
            // START Column
            // ================================================================================
            val tabs = listOf("Market Value", "Today Gain", "Total Gain")
            // Tab order matches the indices used elsewhere: 0 market value, 1 today gain, 2 total
            // gain.
            ScrollableTabRow(
                selectedTabIndex = selectedTabIndex,
                backgroundColor = tabRowBackgroundColor(),
                edgePadding = 15.dp,
                tabs = {
                    tabs.forEachIndexed { index, title ->
                        Tab(
                            text = { Text(title) },
                            selected = selectedTabIndex == index,
                            onClick = {
                                selectedTabIndex = index
                                heatMapModel.selectTab(index, symbolGroup)
                                scope.launch(Dispatchers.IO) {
                                    // Stored as a string on the IO dispatcher and read back
                                    // through getInt on the next start.
                                    AppProperties.setString("symGroupHeatmap.sizeTabIndex", index.toString())
                                }
                            }
                        )
                    }
                })    // ScrollableTabRow

            // Seeded from the group's texts and rebuilt whenever treeRefreshed flips; the
            // ten-second loop below also writes into them between reloads.
            val showTotalPercentDaily = remember(treeRefreshed.value)
            { mutableStateOf(symbolGroup.changePercentText) }
            val showTotalGainDaily = remember(treeRefreshed.value)
            { mutableStateOf(symbolGroup.changeText) }
            val showNetAmountDaily = remember(treeRefreshed.value)
            { mutableStateOf(symbolGroup.totalChangeText) }

            // Refresh the summary values every ten seconds
            val summaryRefreshMillis = 10_000L
            // Keyed on the group, so the loop lives as long as this branch shows the same group
            // and is cancelled with it.
            LaunchedEffect(symbolGroup) {
                while (true) {
                    delay(summaryRefreshMillis)
                    showTotalPercentDaily.value = symbolGroup.changePercentText
                    showTotalGainDaily.value = symbolGroup.changeText
                    showNetAmountDaily.value = symbolGroup.totalChangeText
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp)
            ) {
                SectionScaffold {
                    SummaryTextContent(
                        tabs = tabs,
                        showTotalPercentDaily = showTotalPercentDaily,
                        selectedTabIndex = selectedTabIndex
                    )
                }  // SectionScaffold

                SectionScaffold {
                    TotalLabelsContent(
                        symbolGroup = symbolGroup,
                        showNetAmountDaily = showNetAmountDaily,
                        showTotalGainDaily = showTotalGainDaily
                    )
                }
            }

            // Subtitle providers for the simple view
            val simpleMarketValueSubtitle = remember { { tile: HeatmapTile -> tile.shortMarketValueText() } }
            // Subtitle providers for the detailed view
            val marketValueSubtitle = remember { { tile: HeatmapTile -> tile.marketValueText() } }
            val todayGainSubtitle = remember { { tile: HeatmapTile -> tile.todayGainText() } }
            val simpleTodayGainSubtitle = remember { { tile: HeatmapTile -> tile.todayGainPercentText() } }
            val totalGainSubtitle = remember { { tile: HeatmapTile -> tile.totalGainText() } }
            val simpleTotalGainSubtitle = remember { { tile: HeatmapTile -> tile.totalGainPercentText() } }

            // Like the other selectors below, this reads heatMapModel.tabIndex, not
            // selectedTabIndex, so it follows what the model recorded through selectTab.
            val colorProvider = getColorProvider(heatMapModel, dayColorProvider, totalColorProvider)
            val subtitlesMods = if (tempViewMode.value == HeatmapViewMode.Detailed) {
                getSubtitlesMods(heatMapModel, dayBadgeMods, totalBadgeMods)
            } else {
                getSubtitlesMods(heatMapModel, dayBadgeMods, totalBadgeMods)
            }
            // Detailed view gives each tile three subtitles with the selected tab's value first;
            // simple view gives one short subtitle.
            val subTitleProviders = if (tempViewMode.value == HeatmapViewMode.Detailed) {
                getSubTitleProviders(heatMapModel, marketValueSubtitle, todayGainSubtitle, totalGainSubtitle)
            } else {
                getSimpleSubTitleProviders(heatMapModel, simpleMarketValueSubtitle, simpleTodayGainSubtitle, simpleTotalGainSubtitle)
            }

            Box(modifier = modifier.clipToBounds()) {
                Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                    Text(
                        text = "Information Key",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 5.dp),
                        style = TextStyle(fontStyle = FontStyle.Italic, textAlign = TextAlign.Center)
                    )

                    // Matches getColorProvider: tabs 0 and 1 color by the day change and tab 2 by
                    // the total gain; any other index shows no description line.
                    val backgroundColorDescription = when (selectedTabIndex) {
                        0, 1 -> "Background (Color: Day ±%, Chart: Intraday)"
                        2 -> "Background (Color: Total ±%, Chart: Intraday)"
                        else -> ""
                    }
                    if (backgroundColorDescription.isNotEmpty()) {
                        Text(
                            text = backgroundColorDescription,
                            modifier = Modifier.fillMaxWidth(),
                            style = TextStyle(fontStyle = FontStyle.Italic, textAlign = TextAlign.Center)
                        )
                    }

                    ColorKeyRow("Today:")
                    // Each stop is colored by percentColor, so the key matches the tile colors;
                    // for example the "+1x" label sits at 100 percent.
                    ColorKeyRow(
                        "Total:",
                        listOf(-90, -30, -10, 0, 10, 100, 1000),
                        listOf("-90%", "-30%", "-10%", "0%", "+10%", "+1x", "+10x"),
                        { stop: Int -> fragment.percentColor(stop.toFloat()) }
                    )
                }

                // Only animate the first appearance
                AnimatedAppearance(animate = !ProcessingFlag.value) {
                    BackgroundSurfaceContent(
                        fragmentContext = fragment,
                        symbolGroupTreeDataState = symbolGroupTreeDataState,
                        symbolGroupBackgroundModifier = modifier,
                        colorProvider = colorProvider,
                        subTitleProviders = subTitleProviders,
                        subtitlesMods = subtitlesMods
                    )
                } // Box
                // Set after AnimatedAppearance is called, so only the first pass animates and
                // every later composition passes animate = false.
                ProcessingFlag.value = true
            }
        }
    } // Function MainContent

    /**
     * Calls onCheckedChange with the checkbox's new state; the caller decides what that means and
     * stores it.
     */
    @Composable
    fun RowCheckbox(
        text: String,
        checked: Boolean,
        onCheckedChange: (Boolean) -> Unit
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Checkbox(checked = checked, onCheckedChange = { onCheckedChange(it) })
            Text(text)
        }
    }

    /**
     * Wraps all screen content in HeatmapTheme and a Column so MainContent's top bar, tabs and
     * chart stack vertically.
     */
    @Composable
    private fun SymbolGroupHeatmapMainColumn(content: @Composable ColumnScope.() -> Unit) {
        HeatmapTheme {
            Column { content() }
        }
    }

    /**
     * Selects the heaviest symbol tiles when the tree arrives and refreshes them each time the
     * background chart key changes; startDelay postpones both by that many milliseconds.
     */
    @Composable
    private fun ConfigureSymbolGroupQuoteStreaming(
        symbolGroupTree: Tree<MutableState<HeatmapTile>>,
        backgroundChartKey: MutableState<BackgroundChartKey>,
        symbolGroup: SymbolGroup?,
        startDelay: Int = 0
    ) {
        // streamingSymbols and chartIndex are written by the first effect and kept in remember
        // across recompositions.
        val streamingSymbols = remember { mutableStateOf<List<Symbol>?>(null) }
        val topSymbols = remember { mutableStateOf<List<MutableState<HeatmapTile.Symbol>>?>(null) }
        val chartIndex = remember { mutableIntStateOf(backgroundChartKey.value.index) }
        Log.i(logTag, "ConfigureQuoteStreaming: compose")

        // Keyed on the tree value, so a reloaded tree restarts the selection; the work runs on
        // Dispatchers.Default.
        LaunchedEffect(symbolGroupTree) {
            Log.i(logTag, "ConfigureQuoteStreaming: LaunchedEffect(indexDataState)")
            delay(startDelay.toLong())
            withContext(Dispatchers.Default) {
                // topSymbolStates also refreshes the chosen states once before they are stored.
                topSymbols.value = topSymbolStates(symbolGroupTree)
                chartIndex.intValue = backgroundChartKey.value.index
                streamingSymbols.value = symbolGroup?.symbolObjects?.filterIsInstance<Symbol>()
            }
        }

        // Restarts whenever a different key is set, from the tree reload, the tab change or the
        // five-minute loop.
        LaunchedEffect(backgroundChartKey.value) {
            Log.i(
                logTag,
                "ConfigureQuoteStreaming: LaunchedEffect(bcgIntradayChartKey.value) " + topSymbols.value?.size +
                    " delay " + startDelay.toLong() + " key " + backgroundChartKey.value
            )
            delay(startDelay.toLong())
            withContext(Dispatchers.Default) {
                // Skipped until the first effect has stored a list, so a key change before that
                // refreshes nothing.
                topSymbols.value?.let { updateSymbolStates(it) }
            }
        }

        // Disposed when this composable leaves the composition; the cached top list is then
        // dropped.
        DisposableEffect(Unit) {
            // Clearing the list makes a later key change a no-op until a new tree is processed.
            onDispose {
                topSymbols.value = null
            }
        }
    }

    // Maps a gain/loss percentage onto the heatmap color scale
    internal fun percentColor(percent: Float): Color {
        // Branches are checked in order, so each blend covers one band; for example -20 falls in
        // the -30 to -10 band and is blended between LossColorMedium and LossColorLight.
        return when {
            percent < -90.0f -> LossColorStrong
            // Below -90 the color is LossColorStrong outright, and -90 itself starts this band.
            percent < -30.0f -> ColorBlender.blend(LossColorStrong, LossColorMedium, -90.0f, -30.0f, percent)
            percent < -10.0f -> ColorBlender.blend(LossColorMedium, LossColorLight, -30.0f, -10.0f, percent)
            // Exactly 0 fails every branch and reaches the else band, as do values up to and
            // including 10.
            percent < 0.0f -> ColorBlender.blend(LossColorLight, NeutralColor, -10.0f, 0.0f, percent)
            // Gain checks run after every loss check, so this only sees values of 0 or more;
            // anything above 1000 is GainColorStrong outright.
            percent > 1000.0f -> GainColorStrong
            percent > 100.0f -> ColorBlender.blend(GainColorMedium, GainColorStrong, 100.0f, 1000.0f, percent)
            percent > 10.0f -> ColorBlender.blend(GainColorLight, GainColorMedium, 10.0f, 100.0f, percent)
            else -> ColorBlender.blend(NeutralColor, GainColorLight, 0.0f, 10.0f, percent)
        }
    }

    @Composable
    private fun getColorProvider(
        viewModel: HeatmapViewModel,
        dayColorProvider: (HeatmapTile) -> Color,
        totalColorProvider: (HeatmapTile) -> Color
    ): (HeatmapTile) -> Color {
        // Tabs 0 and 1 color by the day change; tab 2 and any other index fall to the total-gain
        // provider.
        return when (viewModel.tabIndex) {
            0, 1 -> dayColorProvider
            else -> totalColorProvider
        }
    }

    @Composable
    private fun getSimpleSubTitleProviders(
        viewModel: HeatmapViewModel,
        marketValue: (HeatmapTile) -> String,
        todayGain: (HeatmapTile) -> String,
        totalGain: (HeatmapTile) -> String
    ): List<(HeatmapTile) -> String> {
        // Simple view shows only the selected tab's short value, e.g. tab 1 yields just the today
        // gain percent.
        return when (viewModel.tabIndex) {
            0 -> listOf(marketValue)
            1 -> listOf(todayGain)
            else -> listOf(totalGain)
        }
    }

    @Composable
    private fun getSubTitleProviders(
        viewModel: HeatmapViewModel,
        marketValue: (HeatmapTile) -> String,
        todayGain: (HeatmapTile) -> String,
        totalGain: (HeatmapTile) -> String
    ): List<(HeatmapTile) -> String> {
        // The selected tab's value comes first
        return when (viewModel.tabIndex) {
            // For example tab 1 gives today gain, then market value, then total gain.
            0 -> listOf(marketValue, todayGain, totalGain)
            1 -> listOf(todayGain, marketValue, totalGain)
            else -> listOf(totalGain, marketValue, todayGain)
        }
    }

    @Composable
    private fun getSubtitlesMods(
        viewModel: HeatmapViewModel,
        dayTabsMods: (HeatmapTile, Int) -> Modifier,
        totalTabMods: (HeatmapTile, Int) -> Modifier
    ): (HeatmapTile, Int) -> Modifier {
        // Uses the same tab split as getColorProvider, so badge fill and tile color come from the
        // same measure.
        return when (viewModel.tabIndex) {
            0, 1 -> dayTabsMods
            else -> totalTabMods
        }
    }

    /**
     * Writes the string form that MainContent reads on start, on the IO dispatcher so the UI
     * thread does not wait on the write.
     */
    internal fun updateGroupingMode(groupingMode: MutableState<HeatmapGroupingMode>, scope: CoroutineScope) {
        val mode = if (groupingMode.value == HeatmapGroupingMode.Single) "single" else "gainloss"
        scope.launch(Dispatchers.IO) {
            AppProperties.setString("symGroupHeatmap.groupingMode", mode)
        }
    }

    /**
     * Simple maps to "simple" and Detailed to "detailed", matching the check MainContent makes
     * when it reads the setting.
     */
    internal fun updateViewMode(viewMode: MutableState<HeatmapViewMode>, scope: CoroutineScope) {
        val mode = if (viewMode.value == HeatmapViewMode.Simple) "simple" else "detailed"
        scope.launch(Dispatchers.IO) {
            AppProperties.setString("symGroupHeatmap.viewMode", mode)
        }
    }

    // True when any symbol has no last price or no previous close yet
    private fun hasZeroPrice(tickers: List<Symbol>?, current: Boolean): Boolean {
        // Starts from the passed flag, so a true input stays true even when no ticker lacks a
        // price; passing false gives a fresh check.
        var result = current
        if (tickers != null) {
            // A null list leaves the input unchanged, and an empty list finds no match.
            val zeroPriced = tickers.firstOrNull { it.price == 0.0 || it.prevClose == 0.0 }
            if (zeroPriced != null) {
                Log.i(logTag, "onCreateView: Found symbol with zeroprice!")
                result = true
            }
        }
        return result
    }

    // Picks the symbol tiles of the tree and keeps the first twenty after sorting
    private fun topSymbolStates(tree: Tree<MutableState<HeatmapTile>>): List<MutableState<HeatmapTile.Symbol>> {
        // Collects symbol tiles during a depth-first walk; group or other non-symbol tiles are
        // skipped.
        val symbolStates = ArrayList<MutableState<HeatmapTile.Symbol>>()
        for (state in tree.dfs()) {
            if (state.value !is HeatmapTile.Symbol) {
                continue
            }
            // The cast is unchecked, but the is check just above guarantees each kept state
            // currently holds a Symbol tile.
            @Suppress("UNCHECKED_CAST")
            symbolStates.add(state as MutableState<HeatmapTile.Symbol>)
        }
        // Sorted by descending weight and cut to twenty; fewer symbols give a shorter list and an
        // empty tree gives an empty one.
        val topStates = symbolStates
            .sortedWith(compareByDescending<MutableState<HeatmapTile.Symbol>> { it.value.weight })
            .take(20)
            .toMutableList()
        // Refreshes the chosen states before returning, so they are current even before the first
        // chart-key change.
        updateSymbolStates(topStates)
        return topStates
    }

}
