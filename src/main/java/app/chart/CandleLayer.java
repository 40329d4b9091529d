/*
 * Draws one candlestick per bar index from the attached ChartSource's price bars, and also acts as
 * the ValueAxis that supplies price-line labels. attachChartController moves listener registration
 * from the old source to the new one. drawBar turns each bar's high, low, open and close into
 * pixels through the priceConverter field, so setPriceConverter must be called before drawing or
 * computing lines. updateLinePrices builds a fresh PriceLineCalculator and stores its line prices
 * and format, which getCount, getPosition and labelAt then read by index. The listener callbacks
 * do nothing.
 */
package app.chart;

import android.content.Context;

import java.util.List;

import app.chart.ui.DensityUtil;
import app.core.FrameRect;
import app.core.NumberUtils;
import app.core.PaintContext;
import app.core.Size;
import app.feed.ChartListener;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.PriceBar;
import app.feed.Symbol;
import app.ui.ChartColors;
import chart.ChartScale;
import chart.PriceLineCalculator;

public class CandleLayer extends BarsLayer implements ChartListener, ValueAxis {
    private Size lastBounds = Size.ZERO;

    private int linesPixelSpacing;
    private List linePrices;
    private PriceLineCalculator pl;
    private ChartScale priceConverter;
    private ChartSource chartController;

    public CandleLayer(Context c) {
        super(c);
        // The 40 dp spacing, in pixels, is later handed to the calculator's setTargetLineCount in
        // updateLinePrices.
        setLinesPixelSpacing((int) DensityUtil.dpToPx(40));
    }

    @Override
    public void markNeedsLayout() {
        super.markNeedsLayout();
    }

    @Override
    public boolean shouldDraw() {
        // The pane is drawn before any symbol's bars are attached; drawBar's own check comes after
        // getBarRange, which needs the controller.
        return chartController != null;
    }

    @Override
    public app.chart.ChartScale getBarRange() {
        // Dereferences the controller without a check, so it relies on shouldDraw having returned
        // true first.
        return getChartController().getChartScale();
    }

    @Override
    public void drawBar(int index, FrameRect rect, PaintContext pc) {
        // Draws nothing when there is no controller, no bar set, or the index is past the last
        // bar; a negative index is not checked here.
        if (chartController == null || chartController.getPriceBars() == null
                || index >= chartController.getPriceBars().getBarCount()) {
            return;
        }

        PriceBar bar = (PriceBar) chartController.getPriceBars().getBars().get(index);

        // The names are crossed: lowY is the pixel of the high price and highY that of the low.
        // The wick is filled from lowY with height highY - lowY, which is positive only when the
        // converter maps higher prices to smaller y.
        int lowY = getPriceConverter().toPixel(bar.getHigh());
        int highY = getPriceConverter().toPixel(bar.getLow());
        int topY = getPriceConverter().toPixel(bar.getOpen());
        int bottomY = getPriceConverter().toPixel(bar.getClose());

        // A bar whose open equals its close counts as an up bar and gets the up colours.
        boolean isDownDay = bar.getOpen() > bar.getClose();
        if (isDownDay) {
            pc.setColor(getResources().getColor(ChartColors.downWick));
        } else {
            pc.setColor(getResources().getColor(ChartColors.upWick));
        }

        // The wick is a third of the slot wide and starts about a third in; for a 10 px slot x is
        // origin + 3 and the width is 3.33, with the width never below 1 px.
        float x = rect.getOrigin().getX() + (rect.getSize().getWidth() - 1) / 3.0f;
        float width = rect.getSize().getWidth() / 3.0f;
        if (width < 1.0f) {
            width = 1.0f;
        }
        pc.fillRect(new FrameRect(x, lowY, width, (highY - lowY)));

        if (isDownDay) {
            pc.setFillColor(getResources().getColor(ChartColors.downBody));
        } else {
            pc.setFillColor(getResources().getColor(ChartColors.upBody));
        }

        // On a down bar the open is above the close, so the body runs from the open's pixel to the
        // close's; on an up bar it runs the other way.
        float barTopY = isDownDay ? topY : bottomY;
        float barBottomY = isDownDay ? bottomY : topY;

        // The caller's rect is changed in place: its y and height are replaced, while x and width
        // keep the full slot.
        rect.getOrigin().setY(barTopY);
        rect.getSize().setHeight(barBottomY - barTopY);

        // When open equals close the body would have no height, so it gets 1 dp to stay visible.
        if (rect.getSize().getHeight() == 0) {
            rect.getSize().setHeight(DensityUtil.dpToPx(1));
        }
        pc.fillRect(rect);
    }

    @Override
    public void invalidateLayer() {
        super.invalidateLayer();
    }

    public void attachChartController(ChartSource plot) {
        // Unregisters from the previous source before registering with the new one, so callbacks
        // never come from both; passing null only detaches.
        final ChartSource old = this.getChartController();
        if (old != null) {
            old.removeListener(this);
        }
        setChartController(plot);
        if (plot != null) {
            plot.addListener(this);
        }
    }

    public void updateLinePrices() {
        // A new calculator is made on each call, and the pixel spacing is passed as the target
        // line count.
        setPl(new PriceLineCalculator());
        getPl().setTargetLineCount(this.getLinesPixelSpacing());
        // Arguments go max first, then min; this needs priceConverter to be set already.
        getPl().generateLines(priceConverter.getMaxValue(), priceConverter.getMinValue(), getFrame(), getPriceConverter());
        setLinePrices(pl.getLines());
        markNeedsLayout();
        invalidateLayer();
    }

    @Override
    public int getCount() {
        // Returns zero until updateLinePrices has produced a list.
        return getLinePrices() == null ? 0 : getLinePrices().size();
    }

    @Override
    public float getPosition(int index, float height) {
        // The height argument is ignored; the pixel comes only from the price converter.
        return getPriceConverter().toPixel(NumberUtils.toDouble((Number) getLinePrices().get(index)));
    }

    @Override
    public void setScale(float scale) {

    }

    @Override
    public String labelAt(int index) {
        // Formats the price with the format of the calculator built by the last updateLinePrices.
        return getPl().getPriceFormat().format((Number) getLinePrices().get(index));
    }

    @Override
    public void onIndexesReset() {

    }


    @Override
    public void onDataSetApplied(ChartSource c) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onClear() {

    }

    @Override
    public void onDataChanged(Symbol tf, ChartSource c) {

    }

    @Override
    public void onSymbolChanged(Symbol tf, ChartSource c) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onValueChanged(int id, Object value) {

    }

    @Override
    public void onSelectionChanged(int startIndex, int count) {

    }

    @Override
    public void onDrawn(Feed feedId, Symbol tf, int tfId, int candlesVersion) {

    }

    public ChartSource getChartController() {
        return chartController;
    }

    public Size getLastBounds() {
        return lastBounds;
    }

    public List getLinePrices() {
        return linePrices;
    }

    public int getLinesPixelSpacing() {
        return linesPixelSpacing;
    }

    public PriceLineCalculator getPl() {
        return pl;
    }

    public ChartScale getPriceConverter() {
        return priceConverter;
    }

    public void setChartController(ChartSource chartController) {
        this.chartController = chartController;
    }

    public void setLastBounds(Size lastBounds) {
        this.lastBounds = lastBounds;
    }

    public void setLinePrices(List linePrices) {
        this.linePrices = linePrices;
    }

    public void setLinesPixelSpacing(int linesPixelSpacing) {
        this.linesPixelSpacing = linesPixelSpacing;
    }

    public void setPl(PriceLineCalculator pl) {
        this.pl = pl;
    }

    public void setPriceConverter(ChartScale priceConverter) {
        this.priceConverter = priceConverter;
    }
}
