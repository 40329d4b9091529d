/*
 * Draws a translucent bar over the selected price bar, with a text label beside it, in response to
 * selection events from the chart source. attachController registers the layer as a listener, and
 * onSelectionChanged computes the new highlight and label rectangles and invalidates both the old
 * and new areas. drawContent fills the stored highlight rectangle and draws the label. The label
 * work goes to a HighlightLabel, which receives the legend ChartLabel so labels stay clear of it;
 * the other listener callbacks do nothing.
 */
package app.chart;

import android.content.Context;
import android.util.Log;

import app.chart.ui.DensityUtil;
import app.core.FrameRect;
import app.core.PaintContext;
import app.feed.ChartListener;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.PriceNewsIndex;
import app.feed.Symbol;
import app.util.ChartLayer;

public class HighlightLayer extends ChartLayer implements ChartListener
{
    private FrameRect defaultLabelRect;
    /**
     * Rectangles from the last selection, kept so the next change can repaint the area they
     * covered.
     */
    private FrameRect lastLabelRect;
    private FrameRect lastHighlightRect;
    private ChartSource chartController;
    private LabelProvider labelDelegate;
    /**
     * Selected bar index; values below 0, or at or past the bar count, hide the highlight.
     */
    private int highlightedBar;
    private int newsIndex;
    private String hoverLabel;

    private ChartLabel chartLabel;
    private HighlightLabel highlightLabel;

    public HighlightLayer(Context context)
    {
        super(context);

        setLastHighlightRect(FrameRect.ZERO);
        setLastLabelRect(FrameRect.ZERO);

        setDefaultLabelRect(new FrameRect(0, 2, 0, DensityUtil.dpToPx(TextUtil.defaultFont().getSize()) + 2));

        setHighlightLabel(new HighlightLabel());
    }

    public static float labelPadding()
    {
        return DensityUtil.dpToPx(5.0f);
    }

    public void attachController(ChartSource controller)
    {
        // Deregistering from the previous source first means only the newly attached one sends
        // selection events; passing null simply detaches.
        if(getChartController() != null)
        {
            getChartController().removeListener(this);
        }

        setChartController(controller);
        if(getChartController() != null)
        {
            getChartController().addListener(this);
        }
    }

    public FrameRect computeHighlightLabel(int bar, int newsIndex, FrameRect highlightRect)
    {
        return getHighlightLabel().computeLabel(bar, newsIndex, highlightRect, getChartController(), getChartLabel());
    }

    public void drawHighlightLabel(PaintContext context)
    {
        // Uses the bar, news index and rectangles stored by the last onSelectionChanged.
        getHighlightLabel().drawLabel(context, getLastLabelRect(), getHighlightedBar(), getNewsIndex(), getLastHighlightRect(), getChartController(), getChartLabel());
    }

    @Override
    public void drawContent(PaintContext context)
    {
        if(getChartController() != null)
        {
            PriceNewsIndex layout = getChartController().getPriceNewsIndex();

            // Draws only when the source has news indexes and the stored bar lies between 0 and
            // the bar count minus one.
            if((layout != null) &&
                    (layout.getNewsIndexes().size() > 0) &&
                    (getHighlightedBar() < getChartController().getPriceBars().getBarCount()) &&
                    (getHighlightedBar() > -1))
            {
                // An alpha of 0.5 lets the bar under the highlight show through.
                context.setColorRgba(1, (float) 200 / (float) 255, 0, 0.5f);
                context.fillRect(getLastHighlightRect());

                drawHighlightLabel(context);
            }
        }
    }

    @Override
    public void onDataChanged(Symbol symbol, ChartSource source)
    {
    }

    @Override
    public void onSymbolChanged(Symbol symbol, ChartSource source)
    {
    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public void onDataSetApplied(ChartSource source)
    {
    }

    @Override
    public void onSelectionChanged(int bar, int newsIndex)
    {
        // Stored before the checks so setBounds can replay the selection later; this method needs
        // an attached controller, since it reads it without a null check.
        setHighlightedBar(bar);
        setNewsIndex(newsIndex);

        PriceNewsIndex layout = getChartController().getPriceNewsIndex();
        // With zero frame width no highlight is placed, and the else branch clears it.
        if((layout != null) &&
                (layout.getNewsIndexes().size() > 0) &&
                (getHighlightedBar() < getChartController().getPriceBars().getBarCount()) &&
                (getHighlightedBar() > -1) &&
                (getFrame().getSize().getWidth() > 0))
        {
            float scale = getChartController().getChartScale().getScaledValue();

            float offset = getChartController().getChartScale().getOffset();
            int position = (int) ChartMath.computeStartPosition(getFrame().getSize().getWidth(), scale, bar, offset);

            // The rectangle starts at the bar's computed x, is as wide as the scaled value less
            // 1dp, and is inset 1dp at the top and bottom.
            FrameRect highlightRect = new FrameRect(position, DensityUtil.dpToPx(1), scale - DensityUtil.dpToPx(1), getFrame().getSize().getHeight() - DensityUtil.dpToPx(2));

            try
            {
                FrameRect labelRect = computeHighlightLabel(bar, newsIndex, highlightRect);

                // Unions of the new and previous rectangles make one repaint cover both where the
                // highlight was and where it now is.
                FrameRect highlight = FrameRect.union(highlightRect, getLastHighlightRect());
                FrameRect label = FrameRect.union(labelRect, getLastLabelRect());


                setNeedsDisplayInRect(FrameRect.union(highlight, label));

                setLastHighlightRect(highlightRect);
                setLastLabelRect(labelRect);
            }
            catch(Exception ex)
            {

                // A failure while computing the label is logged, and the stored rectangles keep
                // their old values.
                Log.i("StdLog", String.format("%s", ex));
            }
        }
        else
        {
            // Repaints the last drawn area and resets the stored rectangles so nothing is drawn
            // there again.
            setNeedsDisplayInRect(FrameRect.union(getLastHighlightRect(), getLastLabelRect()));
            setLastHighlightRect(FrameRect.ZERO);
            setLastLabelRect(FrameRect.ZERO);
        }
    }

    @Override
    public void onValueChanged(int key, Object value)
    {
    }

    @Override
    public void onIndexesReset()
    {
    }

    @Override
    public void onDrawn(Feed feed, Symbol symbol, int which, int dataIndex)
    {
    }

    @Override
    public void onClear()
    {
    }

    @Override
    public void onReset()
    {
    }

    @Override
    public void setBounds(FrameRect rect)
    {
        super.setBounds(rect);

        if(getChartController() != null)
        {
            // A new size changes bar positions, so the selection is replayed with the source's
            // last index as the news index.
            onSelectionChanged(getHighlightedBar(), getChartController().getLastIndex());
        }
    }

    public ChartSource getChartController()
    {
        return chartController;
    }

    public void setChartController(ChartSource chartController)
    {
        this.chartController = chartController;
    }

    public ChartLabel getChartLabel()
    {
        return chartLabel;
    }

    public void setChartLabel(ChartLabel chartLabel)
    {
        this.chartLabel = chartLabel;
    }

    public FrameRect getDefaultLabelRect()
    {
        return defaultLabelRect;
    }

    public void setDefaultLabelRect(FrameRect defaultLabelRect)
    {
        this.defaultLabelRect = defaultLabelRect;
    }

    public HighlightLabel getHighlightLabel()
    {
        return highlightLabel;
    }

    public void setHighlightLabel(HighlightLabel highlightLabel)
    {
        this.highlightLabel = highlightLabel;
    }

    public int getHighlightedBar()
    {
        return highlightedBar;
    }

    public void setHighlightedBar(int highlightedBar)
    {
        this.highlightedBar = highlightedBar;
    }

    public String getHoverLabel()
    {
        return hoverLabel;
    }

    public void setHoverLabel(String hoverLabel)
    {
        this.hoverLabel = hoverLabel;
    }

    /**
     * computeHighlightLabel does not consult this delegate; HighlightLabel uses its own.
     */
    public LabelProvider getLabelDelegate()
    {
        return labelDelegate;
    }

    public void setLabelDelegate(LabelProvider labelDelegate)
    {
        this.labelDelegate = labelDelegate;
    }

    public FrameRect getLastHighlightRect()
    {
        return lastHighlightRect;
    }

    public void setLastHighlightRect(FrameRect lastHighlightRect)
    {
        this.lastHighlightRect = lastHighlightRect;
    }

    public FrameRect getLastLabelRect()
    {
        return lastLabelRect;
    }

    public void setLastLabelRect(FrameRect lastLabelRect)
    {
        this.lastLabelRect = lastLabelRect;
    }

    public int getNewsIndex()
    {
        return newsIndex;
    }

    public void setNewsIndex(int newsIndex)
    {
        this.newsIndex = newsIndex;
    }
}
