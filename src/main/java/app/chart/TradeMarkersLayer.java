/*
 * Paints trade markers over the price bars. For each slot it gathers the pending trades dated on
 * or after the bar's day and draws a circle at the earliest trade's price. It also draws a column
 * of boxed labels, with a pointer back to the circle. prepare runs once per draw: it picks the
 * selected symbol's trade group for the selected portfolio, reverses its trades and primes an
 * iterator. drawBar then consumes that iterator slot by slot, so trade state carries from one call
 * to the next until prepare resets it. The price scale set with setLsc must be in place before any
 * trade is painted.
 */
package app.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.core.FrameRect;
import app.core.NumberUtils;
import app.core.PaintContext;
import app.core.Point;
import app.core.Size;
import app.core.TextStyle2;
import app.feed.SelectionHolder;
import app.feed.ChartSource;
import app.feed.PriceBar;
import app.feed.Symbol;
import app.ui2.SymbolGroup;
import app.ui2.Trade;
import chart.ChartScale;

public class TradeMarkersLayer extends BarsLayer {

    private ChartScale lsc;
    private ChartSource chartController;
    private Iterator tradeEnumerator;
    /**
     * Lookahead trade taken from the iterator; it becomes null once the iterator is exhausted,
     * which ends painting for this draw.
     */
    private Trade nextTradeToRender;
    private SymbolGroup displayTrades;

    public TradeMarkersLayer(Context context) {
        super(context);
    }

    @Override
    public boolean shouldDraw() {
        // drawBar draws nothing until the chart is ready, and getBarRange needs its controller.
        return this.isChartReady();
    }

    @Override
    public app.chart.ChartScale getBarRange() {
        return this.getChartController().getChartScale();
    }

    @Override
    public void drawBar(int i, FrameRect frameRect, PaintContext paintContext) {
        // Nothing is drawn until the source, selection, symbol and portfolio exist and prepare has
        // found a trade group.
        if (!this.isChartReady() || this.getDisplayTrades() == null) return;
        if (this.getChartController().getPriceBars() == null || i >= this.getChartController().getPriceBars().getBarCount()) return;
        if (this.getNextTradeToRender() == null) return;
        List bars = this.getChartController().getPriceBars().getBars();
        PriceBar bar = (PriceBar)bars.get(i);
        ArrayList tradesOnThisBar = null;
        // Takes consecutive trades while each one falls on the bar's day or later. A trade a day
        // after the bar is taken here, while a trade a day before it stops the loop and stays
        // pending for a later bar.
        while (this.getNextTradeToRender() != null && this.isTradeBeforeBar(this.getNextTradeToRender(), bar)) {
            if (tradesOnThisBar == null) tradesOnThisBar = new ArrayList();
            tradesOnThisBar.add(this.getNextTradeToRender());
            this.advanceTrade();
        }
        if (tradesOnThisBar != null) {
            // Sorting by date puts the earliest trade first, and that trade's price alone sets the
            // circle's height.
            Collections.sort(tradesOnThisBar, new Comparator<Trade>() {
                private int compareTrades(Trade tr1, Trade tr2) {
                    return tr1.getDate().compareTo(tr2.getDate());
                }

                @Override
                public int compare(Trade tr1, Trade tr2) {
                    return this.compareTrades(tr1, tr2);
                }
            });
            // paint
            int count = tradesOnThisBar.size();
            if (count > 0) {
                final TextStyle2 labelStyle = TextStyle2.create(Typeface.DEFAULT, 10);
                // The marker size is the slot width less one pixel, so a scaled value of 9 gives
                // an 8 pixel circle with a half size of 4.
                float size = this.getChartController().getChartScale().getScaledValue() - 1;
                float hSize = size * 0.5f;
                Trade firstTrade = (Trade)tradesOnThisBar.get(0);
                float y = this.getLsc().toPixel(NumberUtils.parseDouble(firstTrade.getPrice()));
                // labels are stacked upward when the marker lies in the lower half of the frame
                boolean placeCirclesBelow = (double) y > 0.5 * (double) this.getFrame().getSize().getHeight();
                // Labels sit an eighth of the frame height away from the marker, at most 50
                // pixels: a 240 pixel frame gives 30 and an 800 pixel frame gives 50. The offset
                // turns negative when the circles are below, which moves the labels up.
                final float labelsDelta = Math.min(this.getFrame().getSize().getHeight() / 8, 50);
                float deltaLabels = placeCirclesBelow ? -labelsDelta : labelsDelta;
                float labelsOriginX = frameRect.getOrigin().getX() + hSize + -25;
                Point labelsOrigin = new Point(labelsOriginX, y - hSize + deltaLabels);
                for (int j = 0; j < count; ++j) {
                    Trade tk = (Trade)tradesOnThisBar.get(j);
                    paintContext.setFillColor(Color.argb(216, 127, 255, 255));
                    // Each trade repaints the same circle, so several trades on one bar show a
                    // single marker.
                    FrameRect r = new FrameRect(frameRect.getOrigin().getX(), y - hSize, size, size);
                    paintContext.fillOval(r);
                    // draw text label
                    String label = tk.getLabel();
                    Size lsz = TextUtil.measureLabel(label, labelStyle);
                    // Rows are the label height plus 12 apart. Above the marker, row j sits j rows
                    // down; below it, rows run from minus count to minus one, so the last label is
                    // nearest. With y 100, half size 4, offset 30, label height 12 and two trades,
                    // the labels above start at 126 and 150. Below, with offset minus 30, they
                    // start at 6 and 30.
                    float yTextOrigin = y - hSize + deltaLabels + (float)(placeCirclesBelow ? -lsz.getHeight() : 0) + (placeCirclesBelow ? (float)(j - count) : (float)j) * (lsz.getHeight() + 12);
                    FrameRect labelRect = new FrameRect();
                    labelRect.setOrigin(new Point(labelsOrigin.getX() - lsz.getWidth() * 0.5f, yTextOrigin));
                    labelRect.setSize(lsz);
                    paintContext.resetPath();
                    float widthLabelBox = labelRect.getSize().getWidth() + 10;
                    float xLabelBox = labelRect.getOrigin().getX() - 5;
                    // A box that passes the frame's right edge is shifted left by the overshoot
                    // plus 5. A box at x 380 and 40 wide in a 400 wide frame overshoots by 20 and
                    // moves to x 355.
                    float outBounds = xLabelBox + widthLabelBox - this.getFrame().getSize().getWidth();
                    if (outBounds > 0) {
                        labelRect.getOrigin().setX(labelRect.getOrigin().getX() - outBounds - 5);
                        xLabelBox = xLabelBox - outBounds - 5;
                    }
                    // The box pads the text by 5 pixels left, right and above, and by 10 below.
                    paintContext.appendRect(new FrameRect(xLabelBox, labelRect.getOrigin().getY() - 5, widthLabelBox, labelRect.getSize().getHeight() + 5 + 10));
                    // Only the label nearest the marker gets the pointer. The pointer is a
                    // triangle from the circle's centre to two points 10 pixels apart at the
                    // label's centre, and it is filled together with the box.
                    if (placeCirclesBelow && j == count - 1 || !placeCirclesBelow && j == 0) {
                        paintContext.moveTo(frameRect.getOrigin().getX() + hSize, y);
                        paintContext.lineTo(FrameRect.midX(labelRect) + (placeCirclesBelow ? 5 : -5), FrameRect.midY(labelRect));
                        paintContext.lineTo(FrameRect.midX(labelRect) - (placeCirclesBelow ? 5 : -5), FrameRect.midY(labelRect));
                        paintContext.lineTo(frameRect.getOrigin().getX() + hSize, y);
                        paintContext.closePath();
                    }
                    paintContext.setFillColor(Color.argb(204, 229, 229, 229));
                    paintContext.drawPath(Paint.Style.FILL);
                    paintContext.setStrokeColor(Color.argb(255, 0, 0, 0));
                    TextUtil.drawLabel(label, labelRect.getOrigin(), labelStyle, Color.argb(255,0,0,0), paintContext);
                }
            }
        }
    }

    /**
     * Returns true when the trade's day is the same as or later than the bar's day, and false only
     * when it is strictly earlier. Both dates are cut to days by the symbol's market session
     * before they are compared.
     */
    public boolean isTradeBeforeBar(Trade tk, PriceBar b) {
        Date tradeDate = b.getDate();
        Date barDate = this.getChartController().getSymbol().getMarketSession().toDay(tradeDate);
        Date barDate2 = this.getChartController().getSymbol().getMarketSession().toDay(tk.getDate());
        boolean greaterThanToPrevBarClose = !barDate.equals(barDate2) && !barDate2.after(barDate) ? false : true;
        if (greaterThanToPrevBarClose) {
            Log.i("StdLog", String.format(""));
        }

        return greaterThanToPrevBarClose;
    }

    @Override
    public void prepare(PaintContext paintContext) {
        if (this.isChartReady()) {
            SelectionHolder cd = this.getChartController().getSelection();
            Symbol sk = cd.getSelectedSymbol();
            if (sk == null) {
                Log.i("CATradeMarkersLayer", "prepareContext: missing symbol");
            } else {
                HashMap groups = sk.getGroupTrades();
                if (groups == null) {
                    Log.i("CATradeMarkersLayer", "prepareContext: missing groupTrades " + sk.getSymbolCode());
                } else {
                    SymbolGroup sp = null;
                    // The first group met whose id equals the portfolio's and that has positions
                    // is used. A matching group without positions is skipped and the search goes
                    // on. When several groups qualify, which one wins depends on HashMap iteration
                    // order.
                    Iterator groupIterator = groups.values().iterator();
                    while (groupIterator.hasNext()) {
                        SymbolGroup sgp = (SymbolGroup)groupIterator.next();
                        if (sgp.getGroup() != null && sgp.getGroup().getGroupId() == cd.getPortfolio().getGroupId()) {
                            if (!sgp.hasPositions()) continue;
                            sp = sgp;
                            break;
                        }
                    }
                    this.setDisplayTrades(sp);
                    // With no matching group the list stays empty, so advanceTrade leaves no
                    // pending trade and drawBar paints nothing. The reversal makes the iterator
                    // yield the group's trades from last to first.
                    ArrayList trades = new ArrayList();
                    if (this.getDisplayTrades() != null) {
                        trades.addAll(this.getDisplayTrades().getTrades());
                    }
                    Collections.reverse(trades);
                    this.setTradeEnumerator(trades.iterator());
                    this.advanceTrade();
                }
            }
        }
    }

    public void advanceTrade() {
        if (this.getTradeEnumerator().hasNext()) {
            this.setNextTradeToRender((Trade) this.getTradeEnumerator().next());
        } else {
            this.setNextTradeToRender(null);
        }
    }

    public SymbolGroup getDisplayTrades() {
        return this.displayTrades;
    }

    public void setDisplayTrades(SymbolGroup displayTrades) {
        this.displayTrades = displayTrades;
    }

    public Iterator getTradeEnumerator() {
        return this.tradeEnumerator;
    }

    public void setTradeEnumerator(Iterator tradeEnumerator) {
        this.tradeEnumerator = tradeEnumerator;
    }

    public Trade getNextTradeToRender() {
        return this.nextTradeToRender;
    }

    public void setNextTradeToRender(Trade nextTradeToRender) {
        this.nextTradeToRender = nextTradeToRender;
    }

    public ChartScale getLsc() {
        return this.lsc;
    }

    public void setLsc(ChartScale lsc) {
        this.lsc = lsc;
    }

    public ChartSource getChartController() {
        return this.chartController;
    }

    public void attachChart(ChartSource cc) {
        // Only stores the source; unlike CandleBarsLayer, this registers no listener.
        this.setChartController(cc);
    }

    public void setChartController(ChartSource chartController) {
        this.chartController = chartController;
    }

    public boolean isChartReady() {
        return this.getChartController() != null &&
                this.getChartController().getSelection() != null &&
                this.getChartController().getSelection().getSelectedSymbol() != null &&
                this.getChartController().getSelection().getPortfolio() != null;
    }

    @Override
    public void invalidateLayer() {
        super.invalidateLayer();
    }
}
