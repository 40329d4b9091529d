/*
 * Builds and draws a two-column tooltip for a highlighted bar. The first column holds the date
 * with optional volume and the change with its percentage; the second holds open/close and
 * high/low. computeHighlightLabel must run before drawHighlightLabel, because it fills the
 * strings, the downDay flag, the column widths and the reused finalRect. The label sits to the
 * left of the highlight and moves to its right when it would start too near the left edge.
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

public class OhlcInfoLayer extends HighlightLayer {
    private TextStyle2 labelFont;

    private FrameRect finalRect;

    private String dateLabel, openCloseLabel, highLowLabel, pctChgLabel;
    private float col1Width, col2Width;
    private boolean downDay;
    private PriceFormatter priceFormatter;
    private CompactNumberFormatter volFormatter;

    private float fontHeight;
    private SimpleDateFormat dateFormat;


    @Override
    public void drawHighlightLabel(PaintContext pc) {
        // The second column starts col1Width to the right; both columns share the two row offsets
        // of one font height plus 2 dp.
        TextUtil.fillRect(finalRect, pc);

        TextUtil.drawLabel(getDateLabel(), new Point(getFinalRect().getOrigin().getX(), getFinalRect().getOrigin().getY()), TextUtil.defaultFont(), Color.BLACK, pc);

        int pctColor = downDay ? ColorResources.getPrimaryColor() : ColorResources.getSecondaryColor();
        TextUtil.drawLabel(getPctChgLabel(), new Point(getFinalRect().getOrigin().getX(), getFinalRect().getOrigin().getY() + fontHeight + DensityUtil.dpToPx(2)), TextUtil.defaultFont(), pctColor, pc);

        TextUtil.drawLabel(getOpenCloseLabel(), new Point(getFinalRect().getOrigin().getX() + getCol1Width(), getFinalRect().getOrigin().getY()), TextUtil.defaultFont(), Color.BLACK, pc);
        TextUtil.drawLabel(getHighLowLabel(), new Point(getFinalRect().getOrigin().getX() + getCol1Width(), getFinalRect().getOrigin().getY() + fontHeight + DensityUtil.dpToPx(2)), TextUtil.defaultFont(), Color.BLACK, pc);

    }

    @Override
    public FrameRect computeHighlightLabel(final int index, final int hexId, final FrameRect highlightRect) {
        // An index at or past the bar count yields FrameRect.ZERO.
        if (getChartController().getPriceBars().getBarCount() <= index)
            return FrameRect.ZERO;

        PriceBar bar = getChartController().getPriceBars().getBar(index);
        PriceBar pbar;
        double delta, pctDelta;
        if (getChartController().getPriceBars().getBarCount() > index + 1) {
            pbar = getChartController().getPriceBars().getBar(index + 1);
            delta = bar.getClose() - pbar.getClose();
            // The comparison close is bar.getClose() - delta, so closes of 105 and 100 give 0.05,
            // shown as 5.00%.
            pctDelta = delta / (bar.getClose() - delta);
        } else {
            pctDelta = delta = 0;
        }

        String openStr = priceFormatter.getPricePattern(bar.getOpen(), getChartController().getSymbol());
        String highStr = priceFormatter.getPricePattern(bar.getHigh(), getChartController().getSymbol());
        String lowStr = priceFormatter.getPricePattern(bar.getLow(), getChartController().getSymbol());
        String closeStr = priceFormatter.getPricePattern(bar.getClose(), getChartController().getSymbol());

        // The inner format builds a pattern from the formatter's patterns, and the outer one fills
        // in the prices; with "%.2f" and an open of 100.5 and a close of 101 this gives "O:100.50
        // C:101.00".
        setOpenCloseLabel(String.format(String.format("O:%s  C:%s", openStr, closeStr), bar.getOpen(), bar.getClose()));
        setHighLowLabel(String.format(String.format("H:%s  L:%s", highStr, lowStr), bar.getHigh(), bar.getLow()));

        boolean up = delta > 0;
        // A zero change counts as down.
        setDownDay(!up);

        String priceStr = priceFormatter.getPricePattern(bar.getClose(), getChartController().getSymbol());
        // The same two-stage formatting as the open/close line: the inner call fixes the sign and
        // percentage, and the outer one inserts delta.
        setPctChgLabel(String.format(
                String.format("%s%s  (%.2f%%%%)", up ? "+" : "", priceStr, pctDelta * 100)
                , delta));

        dateFormat.setTimeZone(getChartController().getSymbol().getMarketSession().getTimeZone());
        String volumeStr = "";
        // Volume is included only when the combine option is on; the check also rules out a
        // negative index.
        if (ChartOptionsDocument.getInstance().isCombineVolumeAndPrice()) {
            if (index > -1 && index < getChartController().getPriceBars().getBars().size()) {
                bar = getChartController().getPriceBars().getBar(index);
                volumeStr = getVolFormatter().formatCompact(bar.getVolume());
            }
        }
        // Unlike the close-only label, this has no close price; when volume is off, the text ends
        // with ": ".
        setDateLabel(String.format("%s: %s", dateFormat.format(bar.getDate()), volumeStr));

        // An 8 dp gap separates the first column from the second.
        setCol1Width(DensityUtil.dpToPx(8) + Math.max(TextUtil.measureLabel(getDateLabel(), TextUtil.defaultFont()).getWidth(), TextUtil.measureLabel(getPctChgLabel(), TextUtil.defaultFont()).getWidth()));
        setCol2Width(Math.max(TextUtil.measureLabel(getOpenCloseLabel(), TextUtil.defaultFont()).getWidth(), TextUtil.measureLabel(getHighLowLabel(), TextUtil.defaultFont()).getWidth()));

        // Total width is the two columns plus 1 dp.
        finalRect.getSize().setWidth(col1Width + col2Width + DensityUtil.dpToPx(1));
        // The right edge sits labelPadding to the left of the highlight.
        finalRect.getOrigin().setX(highlightRect.getOrigin().getX() - finalRect.getSize().getWidth() - HighlightLayer.labelPadding());


        // The 100 threshold is in raw pixels. For example, a highlight at x 150 that is 20 wide,
        // with a 120 px label, gives x below 100, so the label moves to max(170, 100) = 170.
        if (finalRect.getOrigin().getX() < 100) {
            finalRect.getOrigin().setX(Math.max(highlightRect.getOrigin().getX() + highlightRect.getSize().getWidth(), 100));
        }
        return finalRect;
    }

    public OhlcInfoLayer(Context context) {
        super(context);
        setLabelFont(TextUtil.defaultFont());

        // A fixed US English locale keeps month names the same on every device.
        Locale loc = new Locale("en", "US");
        setDateFormat(new SimpleDateFormat("", loc));
        getDateFormat().applyPattern("MMM, dd");
        fontHeight = TextUtil.measureLabel("8g()", TextUtil.defaultFont()).getHeight();
        setVolFormatter(new CompactNumberFormatter());
        // Only x and width change later; the height fits two lines plus 4 dp.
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

    public String getHighLowLabel() {
        return highLowLabel;
    }

    public TextStyle2 getLabelFont() {
        return labelFont;
    }

    public String getOpenCloseLabel() {
        return openCloseLabel;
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

    public void setHighLowLabel(String highLowLabel) {
        this.highLowLabel = highLowLabel;
    }

    public void setLabelFont(TextStyle2 labelFont) {
        this.labelFont = labelFont;
    }

    public void setOpenCloseLabel(String openCloseLabel) {
        this.openCloseLabel = openCloseLabel;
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
