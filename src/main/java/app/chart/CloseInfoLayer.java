/*
 * Builds and draws a two-line tooltip for a highlighted bar: the first line has the date, optional
 * volume and the close, the second the change and percentage change. computeHighlightLabel must
 * run before drawHighlightLabel, since it fills the label strings, the downDay flag and the
 * finalRect that drawing reads. The change is measured against the bar at index + 1. One finalRect
 * is reused and returned on every call, so callers always get the same object.
 */
package app.chart;

import android.content.Context;
import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.chart.ui.DensityUtil;
import app.core.FrameRect;
import app.core.PaintContext;
import app.core.Point;
import app.core.TextStyle2;
import app.data.ChartOptionsDocument;
import app.data2.ColorResources;
import app.feed.CompactNumberFormatter;
import app.feed.PriceBar;
import app.feed.PriceFormatter;

public class CloseInfoLayer extends HighlightLayer {
    private TextStyle2 labelFont;

    private FrameRect finalRect;

    private String dateLabel, closeLabel, pctChgLabel;
    private float col1Width, col2Width;
    private boolean downDay;
    private PriceFormatter priceFormatter;
    private CompactNumberFormatter volFormatter;

    private float fontHeight;
    private SimpleDateFormat dateFormat;

    @Override
    public void drawHighlightLabel(PaintContext pc) {
        // Draws the half-transparent white background, then the two lines stacked one font height
        // plus 2 dp apart.
        TextUtil.fillRect(finalRect, pc);
        TextUtil.drawLabel(getDateLabel(), new Point(getFinalRect().getOrigin().getX(), getFinalRect().getOrigin().getY()), TextUtil.defaultFont(), Color.BLACK, pc);

        // A flat bar has downDay set, so it takes the same colour as a falling one.
        int pctColor = downDay ? ColorResources.getPrimaryColor() : ColorResources.getSecondaryColor();
        TextUtil.drawLabel(getPctChgLabel(), new Point(getFinalRect().getOrigin().getX(), getFinalRect().getOrigin().getY() + fontHeight + DensityUtil.dpToPx(2)), TextUtil.defaultFont(), pctColor, pc);
    }

    @Override
    public FrameRect computeHighlightLabel(final int index, final int hexId, final FrameRect highlightRect) {
        // An index at or past the bar count yields FrameRect.ZERO.
        if (getChartController().getPriceBars().getBarCount() <= index)
            return FrameRect.ZERO;

        PriceBar bar = getChartController().getPriceBars().getBar(index);
        PriceBar pbar;
        double delta, pctDelta;
        // The comparison bar exists only when index + 1 is within the count; otherwise both
        // changes are zero.
        if (getChartController().getPriceBars().getBarCount() > index + 1) {
            pbar = getChartController().getPriceBars().getBar(index + 1);
            delta = bar.getClose() - pbar.getClose();
            // bar.getClose() - delta equals the comparison close, so this is the fractional
            // change; for closes of 105 and 100 it gives 5 / 100 = 0.05.
            pctDelta = delta / (bar.getClose() - delta);
        } else {
            pctDelta = delta = 0;
        }

        setCloseLabel(priceFormatter.formatPrice(bar.getClose(), getChartController().getSymbol()));

        // Zero change is not "up", so it gets no plus sign and the down colour.
        boolean up = delta > 0;
        setDownDay(!up);

        // Formatting runs in two stages. The inner call builds a pattern from the sign, the
        // formatter's price pattern and the percentage, where %%%% becomes %%. The outer call
        // fills that pattern with delta and turns %% into %. With a "%.2f" pattern, delta 5 and
        // 0.05 this gives "+5.00  (5.00%)"; a negative delta shows its own minus sign.
        setPctChgLabel(String.format(
                String.format("%s%s  (%.2f%%%%)", up ? "+" : "", priceFormatter.getPricePattern(bar.getClose(), getChartController().getSymbol()), pctDelta * 100)
                , delta));

        // The time zone is set on each call so the date shows in the symbol's market session zone.
        dateFormat.setTimeZone(getChartController().getSymbol().getMarketSession().getTimeZone());
        String volumeStr = "";
        // Volume is added only when the combine option is on; the bounds check also rules out a
        // negative index, and bar is read again for the same index.
        if (ChartOptionsDocument.getInstance().isCombineVolumeAndPrice()) {
            if (index > -1 && index < getChartController().getPriceBars().getBars().size()) {
                bar = getChartController().getPriceBars().getBar(index);
                volumeStr = String.format("%s ~ ", getVolFormatter().formatCompact(bar.getVolume()));
            }
        }
        // Produces "month, day: " followed by the volume and " ~ " when present, then the
        // formatted close.
        setDateLabel(String.format("%s: %s%s", dateFormat.format(bar.getDate()), volumeStr, priceFormatter.formatPrice(bar.getClose(), getChartController().getSymbol())));

        // measureLabel returns one shared Size, but each width is read straight after its own
        // call, so both values hold.
        setCol1Width(Math.max(TextUtil.measureLabel(getDateLabel(), TextUtil.defaultFont()).getWidth(), TextUtil.measureLabel(getPctChgLabel(), TextUtil.defaultFont()).getWidth()));

        // The label's right edge meets the highlight's left edge.
        finalRect.getSize().setWidth(col1Width + DensityUtil.dpToPx(1));
        finalRect.getOrigin().setX(highlightRect.getOrigin().getX() - finalRect.getSize().getWidth());

        // If the label overlaps the chart label, move it to the right of the chart label.
        float chartLabelWidth = getChartLabel().getLastWidth() + DensityUtil.dpToPx(10);
        if (finalRect.getOrigin().getX() < chartLabelWidth)
            finalRect.getOrigin().setX(chartLabelWidth);

        return finalRect;
    }

    public String getCloseLabel() {
        return closeLabel;
    }

    public CloseInfoLayer(Context context) {
        super(context);
        setLabelFont(TextUtil.defaultFont());

        // A fixed US English locale keeps month names the same whatever the device locale is.
        Locale loc = new Locale("en", "US");
        setDateFormat(new SimpleDateFormat("", loc));
        getDateFormat().applyPattern("MMM, dd");
        // The sample has ascenders and descenders, so the measured height covers a full text line;
        // it sets the line spacing.
        fontHeight = TextUtil.measureLabel("8g()", TextUtil.defaultFont()).getHeight();
        setVolFormatter(new CompactNumberFormatter());
        // Only x and width change later; y stays at 2 dp and the height fits two lines plus 4 dp.
        setFinalRect(new FrameRect(0, DensityUtil.dpToPx(2), 0, fontHeight * 2 + DensityUtil.dpToPx(4)));
        setPriceFormatter(PriceFormatter.instance);
    }

    public float getCol1Width() {
        return col1Width;
    }

    public float getCol2Width() {
        return col2Width;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public String getDateLabel() {
        return dateLabel;
    }

    public boolean getDownDay() {
        return downDay;
    }

    public FrameRect getFinalRect() {
        return finalRect;
    }

    public TextStyle2 getLabelFont() {
        return labelFont;
    }

    public String getPctChgLabel() {
        return pctChgLabel;
    }

    public PriceFormatter getPriceFormatter() {
        return priceFormatter;
    }

    public CompactNumberFormatter getVolFormatter() {
        return volFormatter;
    }

    public void setCloseLabel(String closeLabel) {
        this.closeLabel = closeLabel;
    }

    public void setCol1Width(float col1Width) {
        this.col1Width = col1Width;
    }

    public void setCol2Width(float col2Width) {
        this.col2Width = col2Width;
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setDateLabel(String dateLabel) {
        this.dateLabel = dateLabel;
    }

    public void setDownDay(boolean downDay) {
        this.downDay = downDay;
    }

    public void setFinalRect(FrameRect finalRect) {
        this.finalRect = finalRect;
    }

    public void setLabelFont(TextStyle2 labelFont) {
        this.labelFont = labelFont;
    }

    public void setPctChgLabel(String pctChgLabel) {
        this.pctChgLabel = pctChgLabel;
    }

    public void setPriceFormatter(PriceFormatter priceFormatter) {
        this.priceFormatter = priceFormatter;
    }

    public void setVolFormatter(CompactNumberFormatter volFormatter) {
        this.volFormatter = volFormatter;
    }

}
