/*
 * Shows one symbol group as a Compose treemap whose tiles are colored by gain and labeled with
 * value and today's change. onCreateView picks the group from the "groupid" argument, or the first
 * group if there are no arguments, and builds the tree once with buildGroupTree. It then passes
 * symbolTreemap the tree, a list of label functions and two coloring paths: ValueColorFn as
 * colorFn, and SymbolColorFn through the modifier function. The two color functions share one
 * palette and band layout but use different gain sources and breakpoints.
 */
package ixrora

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import app.feed.SymbolGroupManager
import feed.Portfolio
import app.feed.PriceFormatter
import app.ui.TreemapItem.TreemapSymbol
import autosize.ColorRange
import ui.buildGroupTree
import ui.symbolTreemap
import com.fennevel.custom.BaseFragment

class IxroRaFragment : BaseFragment() {

    /**
     * Gain is (marketValue - cost) / cost * 100; for example cost 100 and market value 98.5 give
     * -1.5, which falls in the -2 to -1 band midway between its two colors. Bands below -3 and
     * above 3 are solid colors, and the ones between are interpolated.
     */
    object SymbolColorFn: Function1<TreemapSymbol,Color> {
        override fun invoke(node: TreemapSymbol): Color {
            // The negative checks run from most negative upward, so each band's lower bound comes
            // from the earlier check that failed; reordering them would send values to the wrong
            // band.
            var gainPct = (((node.symbol.marketValue-node.symbol.cost)/node.symbol.cost) * 100).toFloat()
            if (gainPct < -3) return Color(0XFFF63538)
            if (gainPct < -2) return ColorRange.interpolate(
                startColor = Color(0XFFF63538),
                endColor = Color(0XFFBF4045),
                startVal  = -3f,
                endVal = -2f,
                interpolationVal = gainPct)
            if (gainPct < -1) return ColorRange.interpolate(
                startColor = Color(0XFFBF4045),
                endColor = Color(0XFF8B444E),
                startVal  = -2f,
                endVal = -1f,
                interpolationVal = gainPct)
            if (gainPct < 0) return ColorRange.interpolate(
                startColor = Color(0XFF8B444E),
                endColor = Color(0XFF414554),
                startVal  = -1f,
                endVal = 0f,
                interpolationVal = gainPct)
            if (gainPct > 3) return Color(0XFF30CC5A)
            if (gainPct > 2) return ColorRange.interpolate(
                startColor = Color(0XFF2F9E4F),
                endColor = Color(0XFF30CC5A),
                startVal  = 2f,
                endVal = 3f,
                interpolationVal = gainPct)
            if (gainPct > 1) return ColorRange.interpolate(
                startColor = Color(0XFF35764E),
                endColor = Color(0XFF2F9E4F),
                startVal  = 1f,
                endVal = 2f,
                interpolationVal = gainPct)
            // This fall-through covers 0 through 1 inclusive, so a gain of exactly 0 also lands
            // here.
            return ColorRange.interpolate(
                startColor = Color(0XFF414554),
                endColor = Color(0XFF35764E),
                startVal  = 0f,
                endVal = 1f,
                interpolationVal = gainPct)
        }
    }

    /**
     * Reads the symbol's return percent within the given group rather than computing it from cost,
     * and uses wider breakpoints at 10, 20 and 50; a return of 35 sits halfway through the 20 to
     * 50 band.
     */
    class ValueColorFn(private val portfolio: SymbolGroup): Function1<TreemapSymbol,Color> {
        override fun invoke(node: TreemapSymbol): Color {
            val gainPct = node.symbol.groupIn(portfolio).returnPercent.toFloat()
            if (gainPct < -50) return Color(0XFFF63538)
            if (gainPct < -20) return ColorRange.interpolate(
                startColor = Color(0XFFF63538),
                endColor   = Color(0XFFBF4045),
                startVal   = -50f,
                endVal     = -20f,
                interpolationVal = gainPct)
            if (gainPct < -10) return ColorRange.interpolate(
                startColor = Color(0XFFBF4045),
                endColor   = Color(0XFF8B444E),
                startVal  = -20f,
                endVal     = -10f,
                interpolationVal = gainPct)
            if (gainPct < 0) return ColorRange.interpolate(
                startColor = Color(0XFF8B444E),
                endColor   = Color(0XFF414554),
                startVal   = -10f,
                endVal     = 0f,
                interpolationVal = gainPct)
            if (gainPct > 50) return Color(0XFF30CC5A)
            if (gainPct > 20) return ColorRange.interpolate(
                startColor = Color(0XFF2F9E4F),
                endColor   = Color(0XFF30CC5A),
                startVal   = 20f,
                endVal     = 50f,
                interpolationVal = gainPct)
            if (gainPct > 10) return ColorRange.interpolate(
                startColor = Color(0XFF35764E),
                endColor   = Color(0XFF2F9E4F),
                startVal  = 10f,
                endVal     = 20f,
                interpolationVal = gainPct)
            return ColorRange.interpolate(
                startColor = Color(0XFF414554),
                endColor   = Color(0XFF35764E),
                startVal   = 0f,
                endVal     = 10f,
                interpolationVal = gainPct)
        }
    }

    /**
     * Node number 0 gets a bare Modifier, and every other node is drawn as a padded, shadowed pill
     * filled by colorFn. Shadow comes before clip so it is drawn outside the clipped shape, and
     * clip comes before background so the fill follows the rounded corners.
     */
    class SymbolModifierFn(private val colorFn: (TreemapSymbol)->Color): Function2<Int,TreemapSymbol,Modifier> {
        override fun invoke(nodeNum: Int, symbol: TreemapSymbol): Modifier {
            return if (nodeNum == 0) Modifier
            else Modifier
                .padding(1.dp)
                .shadow(2.dp, shape = RoundedCornerShape(50))
                .clip(shape = RoundedCornerShape(50))
                .background(colorFn.invoke(symbol))
        }
    }

    // Label showing today's change of the symbol
    class TodayLabelFn(private val portfolio: SymbolGroup): Function1<TreemapSymbol, String> {
        /**
         * Combines the group's profit/loss text with a percent that PriceFormatter formats from
         * the symbol itself.
         */
        override fun invoke(node: TreemapSymbol): String {
            return "Today ${node.symbol.groupIn(portfolio).plText} (${PriceFormatter.instance.formatPercent(node.symbol)})"
        }
    }

    // Label showing the holding's value and gain
    class ValueLabelFn(private val portfolio: SymbolGroup): Function1<TreemapSymbol, String> {
        override fun invoke(node: TreemapSymbol): String {
            val group = node.symbol.groupIn(portfolio)
            return "Value ${group.totalPlText} Gain (${group.returnPercentText})"
        }
    }


    /**
     * Everything the composition needs is built here before setContent, so the tree and the
     * functions are fixed for the life of this view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without arguments the first group is shown
        var id      = this.arguments?.getInt("groupid")
        if (id == null) {
            // Needs at least one group; an empty list throws here.
            val group    = SymbolGroupManager.getInstance().groups[0]
            id = group.groupId
        }
        // Throws if no group has this id, for example a bundle that lacks "groupid" and so yields
        // 0.
        val group   = SymbolGroupManager.getInstance().findGroupById(id)!!
        val treeData= buildGroupTree(group)
        val textFn  = ValueLabelFn(group)
        val textFn2 = TodayLabelFn(group)
        val colorFunc = SymbolColorFn
        val valueColorFunc= ValueColorFn(group)
        // The tile fill comes from the cost-based SymbolColorFn, while valueColorFunc is handed to
        // symbolTreemap separately as colorFn.
        val modifierFn = SymbolModifierFn(colorFunc)

        return ComposeView(requireContext()).apply {
            setContent {
                MaterialTheme {
                    Surface(Modifier.fillMaxSize(), color = Color.White) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            showTabs(listOf("Mkt Value", "Today's Change"))

                            // The label list is ordered value first and today's change second, the
                            // same order as the tab titles above.
                            symbolTreemap(treeData,
                                colorFn = valueColorFunc,
                                textFn  = listOf(textFn, textFn2),
                                modifierFn = modifierFn,
                            )
                        }
                    }
                }
            }
        }
    }
}
