/*
 * A list cell that draws one symbol through a SymbolCellRenderer and reacts to data that arrives
 * later for it. displaySymbol sets the renderer's symbol and group, queues or looks up a tiny
 * intraday chart in a loader shared by all cells, and requests the favicon. It also asks for a new
 * layout when the desired height changes. The loader callback (addSymbol) and the favicon callback
 * (onReady) post an invalidate to the UI thread. Height depends on the simple-info and editing
 * flags, a global preference, and whether the symbol has performance data.
 */
package app.chart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Trace;
import android.view.View;
import android.widget.Checkable;

import app.core.ActivityHolder;
import app.core.FrameRect;
import app.core.PaintContext;

import app.data2.Logger2;
import app.data2.StreamCallback;
import app.data2.TinyIntradayChartImageLoader;

import app.feed.AppProperties;
import app.feed.Symbol;
import app.feed.SymbolGroup;

public class SymbolCellView extends View implements StreamCallback, Symbol.FaviconCallback, Checkable {
    boolean selected;
    boolean highlighted;
    /**
     * The renderer's cell height plus 44 dp, converted to pixels once when the class loads.
     */
    private static final int expandedHeight = (int) DensityUtil.dpToPx(SymbolCellRenderer.getCellHeight() + 44);
    public static final int collapsedHeight = (int) DensityUtil.dpToPx(45);

    /**
     * One loader for the whole process, created lazily by getSharedCache.
     */
    private static TinyIntradayChartImageLoader loader;
    private boolean localEditing;
    private boolean missingCompanyName;

    private SymbolCellRenderer painter;
    private boolean showSimpleInfo;
    private boolean checked;
    private Rect drawingRect = new Rect();
    private FrameRect paddingRect = new FrameRect();
    private FrameRect clipRect = new FrameRect();
    private PaintContext canvasPainter = new PaintContext();
    /**
     * Static, so one press time is shared by all cells. It is used only to log how long a press
     * lasted.
     */
    private static long lastPressTime;

    public SymbolCellView(Context context) {
        super(context);
        setPainter(new SymbolCellRenderer());
    }

    public static TinyIntradayChartImageLoader getSharedCache() {
        // Locks on the class so that concurrent first calls create only one loader.
        synchronized (SymbolCellView.class) {
            if (loader == null) {
                loader = new TinyIntradayChartImageLoader();
            }
        }

        return loader;
    }

    private void invalidateView() {
        invalidate();
    }

    private int resolveHeight(int measureSpec) {
        // The measure spec is ignored, and the height always comes from the flags and the symbol
        // data.
        return getDesiredHeight();
    }

    private int resolveWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        int result = size;
        // Only AT_MOST caps the width, at 200 px. Other modes take the spec size as given.
        if (mode != MeasureSpec.EXACTLY && mode == MeasureSpec.AT_MOST) {
            result = Math.min(size, 200);
        }

        return result;
    }

    /**
     * Callbacks can arrive off the UI thread, so the invalidate is posted through the current
     * activity's runOnUiThread.
     */
    private void refreshOnUiThread() {
        getPainter().getSymbol();
        final SymbolCellView ths = this;
        ActivityHolder.getActivity().runOnUiThread(() -> ths.invalidateView());
    }

    public static void setDisplayQuoteAndPerformance(boolean flag) {
        AppProperties.setBoolean("displayQuoteAndPerformance", flag);
    }

    public static boolean shouldDisplayQuoteAndPerformance() {
        // Falls back to a stored default preference, and then to true, when the user has not set
        // the flag.
        return AppProperties.getBoolean("displayQuoteAndPerformance", AppProperties.getBoolean("displayQuoteAndPerformance.defaultValue", true));
    }

    @Override
    public void refresh() {

    }

    @Override
    public boolean accepts(Symbol symbol) {
        // Matches by symbol code and returns false whenever either symbol or either code is null.
        return getPainter().getSymbol() != null && getPainter().getSymbol().getSymbolCode() != null && symbol != null && symbol.getSymbolCode() != null && getPainter().getSymbol().getSymbolCode().equals(symbol.getSymbolCode());
    }

    @Override
    public void addSymbol(Symbol symbol) {
        Logger2.logInfo("SymbolCell", "Repainting tiny chart for " + symbol.getSymbolCode());
        refreshOnUiThread();
    }

    @Override
    public void onReady() {
        refreshPainterData();
    }

    public boolean getLocalEditing() {
        return localEditing;
    }

    public boolean getMissingCompanyName() {
        return missingCompanyName;
    }

    public SymbolCellRenderer getPainter() {
        return painter;
    }

    public boolean getShowSimpleInfo() {
        return showSimpleInfo;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    /**
     * The expanded height is used only when simple info is off, the preference is on, editing is
     * off, and the symbol has performance data for the renderer's group. Every other case is
     * collapsed. The renderer must already have a symbol when the first three conditions hold.
     */
    public int getDesiredHeight() {
        boolean quoteAndPerf = SymbolCellView.shouldDisplayQuoteAndPerformance();
        boolean editing = getLocalEditing();
        if (!getShowSimpleInfo() && quoteAndPerf && !editing) {
            if (getPainter().getSymbol().hasPerformanceData(getPainter().getGroup())) {
                return expandedHeight;
            }
            return collapsedHeight;
        }
        return collapsedHeight;
    }

    public void invalidateIfSymbolSet() {
        // Assumes the renderer already has a symbol, since getSymbol() is dereferenced here.
        if (getPainter().getSymbol().getSymbolCode() != null) {
            getPainter().getSymbol();
            invalidate();
        }

    }

    public void bindSymbol(Symbol symbol, SymbolGroup group) {
        // A null or empty company name counts as missing.
        setMissingCompanyName(symbol.getCompanyName() == null || symbol.getCompanyName().length() == 0);
        displaySymbol(symbol, group, true);
    }

    public void displaySymbol(Symbol symbol, SymbolGroup group, boolean performanceOnly) {
        getPainter().getSymbol();
        boolean isPortraitSimple = false;
        if (getLocalEditing() || getShowSimpleInfo()) {
            isPortraitSimple = true;
        }

        // Tiny charts are handled only in full mode. A symbol that needs one is queued with this
        // view as the callback, and addSymbol is called later; otherwise the loader looks up a
        // cached chart.
        if (!isPortraitSimple) {
            if (symbol.shouldRequestTinyChart()) {
                SymbolCellView.getSharedCache().queueChartRequest(symbol, this);
            } else {
                SymbolCellView.getSharedCache().lookupCachedChart(symbol);
            }
        }

        // Group and symbol are set before the height check below, because getDesiredHeight reads
        // both.
        getPainter().setGroup(group);
        getPainter().setSymbol(symbol);
        refreshOnUiThread();

        if (!isPortraitSimple) {
            Symbol.requestFavicon(this, symbol);
        }

        // Compares against the current height. For example, a cell laid out collapsed whose new
        // symbol has performance data gets forceLayout so that it can grow.
        int desiredHeight = getDesiredHeight();
        if (getHeight() != desiredHeight) {
            forceLayout();
        }

    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        return super.onCreateDrawableState(extraSpace);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            Trace.beginSection("SymbolCell.onDraw");
            super.onDraw(canvas);

            // The same Rect first receives the view's drawing rect for paddingRect, then the
            // canvas clip bounds for clipRect.
            canvasPainter.setCanvas(canvas);
            getDrawingRect(drawingRect);
            paddingRect.setFromRect(drawingRect);
            canvas.getClipBounds(drawingRect);
            clipRect.setFromRect(drawingRect);
            boolean checked = isChecked();
            boolean isPortraitSimple = getLocalEditing() || getShowSimpleInfo();

            // The badge size stays null until the shared loader reports a chart size.
            getPainter().setBadgeSize(getSharedCache().getChartSize() != null ? getSharedCache().getChartSize().getSize() : null);
            getPainter().draw(clipRect, checked, isPortraitSimple, paddingRect, canvasPainter);
        } finally {
            // In finally, so the trace section is closed even when drawing throws.
            Trace.endSection();
        }
    }

    @Override
    protected void onMeasure(int widthMeasure, int heightMeasure) {
        setMeasuredDimension(resolveWidth(widthMeasure), resolveHeight(heightMeasure));
    }

    /**
     * Requires the renderer to have a symbol. The symbol's favicon becomes the chart drawable, and
     * its dark flag decides whether the icon is outlined.
     */
    public void refreshPainterData() {
        SymbolCellRenderer painter = getPainter();
        Symbol symbol = painter.getSymbol();
        painter.setChartDrawable(symbol.getFavicon());
        painter.setIconOutlined(symbol.isDarkFlag());
        refreshOnUiThread();
    }

    @Override
    public void setChecked(boolean checked) {
        // The field changes only on a real change, but the view is redrawn on every call once a
        // symbol code is set.
        boolean changed = this.checked != checked;
        if (changed) {
            this.checked = checked;
        }

        invalidateIfSymbolSet();
    }

    public void setEditing(boolean flag) {
        setLocalEditing(flag);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setLocalEditing(boolean localEditing) {
        this.localEditing = localEditing;
    }

    public void setMissingCompanyName(boolean missingCompanyName) {
        this.missingCompanyName = missingCompanyName;
    }

    public void setPainter(SymbolCellRenderer painter) {
        this.painter = painter;
    }

    /**
     * A press records the time, and a release logs the elapsed milliseconds. For example, a press
     * at 1000 and a release at 1250 logs 250.
     */
    @Override
    public void setPressed(boolean pressed) {
        Logger2.logInfo("SymbolCell", "Set pressed " + pressed);
        if (pressed) {
            lastPressTime = System.currentTimeMillis();
        } else {
            Logger2.logInfo("SymbolCell", "Pressed for " + (System.currentTimeMillis() - lastPressTime));
        }

        super.setPressed(pressed);

        refreshOnUiThread();
    }

    @Override
    public void setSelected(boolean selected) {
        // Only stores the flag, without calling the View implementation, and isSelected returns
        // this field.
        this.selected = selected;
    }

    public void setShowSimpleInfo(boolean showSimpleInfo) {
        this.showSimpleInfo = showSimpleInfo;
    }

    @Override
    public void toggle() {
        // Routes through setChecked, so toggling also triggers the redraw.
        setChecked(!isChecked());
    }
}
