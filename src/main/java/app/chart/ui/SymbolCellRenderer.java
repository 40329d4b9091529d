/*
 * Paints one row of a symbol list through a PaintContext: an icon and the root symbol with its
 * company name on the left, an optional badge pill and small chart image, and a gradient panel on
 * the right holding the price and notes. When the row is tall enough and the symbol has trades, it
 * also paints two rows of position figures. Layout rectangles, text styles and scratch objects are
 * static and built at class load from the activity held by ActivityHolder, so that activity must
 * exist before this class initializes. setSymbol copies display values from a Symbol into the
 * instance, and draw reads those values alongside the Symbol itself. Because draw moves the static
 * rectangles to match each clip width, all instances share one layout.
 */
package app.chart.ui;

import app.ui.ChartColors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import app.core.ActivityHolder;
import app.core.DrawableLoader;
import app.core.FeatureFlags;
import app.core.FrameRect;
import app.core.PaintContext;
import app.core.Point;
import app.core.Size;
import app.core.TextStyle2;

import app.chart.TextUtil;

import app.format.ResourceUtil;

import java.io.ByteArrayInputStream;

import app.feed.AppProperties;
import app.feed.Symbol;
import app.feed.SymbolGroup;

import app.data.SpotPrices;


/**
 * Per-row display state lives in instance fields. The scratch objects tmpPoint, tmpFrameRect,
 * tmpBounds, tmpRectF and textPaint are static and are overwritten while drawing, so two draw
 * calls must not run at the same time.
 */
public class SymbolCellRenderer {


    /**
     * Width thresholds used by draw to pick a smaller style for the root symbol. The 70 and 100 dp
     * limits apply when a badge is present; the 120 and 150 dp limits apply in all cases.
     */
    private static final float DP_70 = DensityUtil.dpToPx(70);
    private static final float DP_100 = DensityUtil.dpToPx(100);
    private static final float DP_120 = DensityUtil.dpToPx(120);
    private static final float DP_150 = DensityUtil.dpToPx(150);

    /**
     * Each array is a pair of gradient stops, top then bottom, for the right panel. The weak pairs
     * are used when the relative daily change is under 2 percent.
     */
    private static final int[] POSITIVE_COLORS = new int[]{-10576546, -16756480};
    private static final int[] NEGATIVE_COLORS = new int[]{-5948099, -11468800};
    private static final int[] POSITIVE_WEAK_COLORS = new int[]{-6902378, -11965623};
    private static final int[] NEGATIVE_WEAK_COLORS = new int[]{-3306099, -5948099};
    private static final int[] SHADOW_COLORS = new int[]{0, -1728053248};
    /**
     * Shared drawables; draw sets their bounds on each use before drawing, so bounds left over
     * from another row do not carry through.
     */
    private static GradientDrawable POSITIVE_GRADIENT = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, POSITIVE_COLORS);
    private static GradientDrawable NEGATIVE_GRADIENT = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, NEGATIVE_COLORS);
    private static GradientDrawable POSITIVE_WEAK_GRADIENT = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, POSITIVE_WEAK_COLORS);
    private static GradientDrawable NEGATIVE_WEAK_GRADIENT = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, NEGATIVE_WEAK_COLORS);
    private static GradientDrawable SHADOW_GRADIENT = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, SHADOW_COLORS);

    /**
     * Clip widths strictly below this pixel value select the narrow layout in isNarrow.
     */
    private static final int NARROW_WIDTH_PX = (int) DensityUtil.dpToPx(290);
    private String badgeText;
    private String subtitle;
    private boolean showSubLabel;
    /**
     * -1 means the symbol name is drawn in one colour. Any other value splits the name at that
     * index, and drawNameAndExchange colours the tail.
     */
    private int activeIndex=-1;
    private boolean iconOutlined;
    private Drawable icon;
    private Size badgeSize;
    private String extraText;
    private String symbolName;
    private Symbol symbol;
    private SymbolGroup group;
    private Drawable chartDrawable;
    private byte[] chartBytes;

    /**
     * Base size for the derived price styles: half of it gives 12 (integer division of 25) and
     * 0.75 of it gives 18 (18.75 truncated). With FLAG_HEIGHT it also sets iconOrigin's y to (25 -
     * 16) / 2 + 1 = 5.
     */
    static int PRICE_TEXT_SIZE = 25;
    static int FLAG_HEIGHT = 16;


    private static int accentColor=0;

    /**
     * upColor and downColor colour the changed tail of the name and the styled price;
     * chartBackgroundColor fills behind the small chart.
     */
    private static int chartBackgroundColor=Color.argb(0xff,229,229,229);
    private static int upColor=Color.argb(0xff, 153, 242, 153);
    private static int downColor=Color.argb(0xff, 242, 204, 204);
    static {
        // On API level M and later, the two-argument getColor overload with a null theme is used;
        // older levels use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            accentColor = ActivityHolder.getActivity().getResources().getColor(ChartColors.accent, null);
        } else {
            accentColor = ActivityHolder.getActivity().getResources().getColor(ChartColors.accent);
        }
    }

    private static boolean showTinyCharts = AppProperties.getBoolean("showTinyIntradayChartsInSymbolCell", true);
    static int ICON_SIZE_PX = (int) DensityUtil.dpToPx(16);

    /**
     * Scratch objects reused by draw to avoid allocating on each frame; their contents are only
     * valid within a single call.
     */
    private static Point tmpPoint = new Point(0, 0);
    private static FrameRect tmpFrameRect = new FrameRect(0, 0, 0, 0);
    private static Rect tmpBounds = new Rect();
    /**
     * Resolved once in the constructor from the current theme and resources, so an instance keeps
     * the colours that were in effect when it was created.
     */
    private final int secondaryTextColor;
    private final int primaryTextColor;
    private final int nameColor;
    private final int rightBarColor;
    private final int middleBarColor;
    private final int leftBarColor;
    private final int dividerColor;
    private static Point iconOrigin = Point.of(4, (PRICE_TEXT_SIZE - FLAG_HEIGHT) / 2 + 1);

    private static TextStyle2 narrowPriceStyle = TextStyle2.create(Typeface.create("sans-serif-black", Typeface.BOLD), 15);
    private static TextStyle2 priceStyle = TextStyle2.create(Typeface.create("sans-serif-black", Typeface.BOLD), PRICE_TEXT_SIZE);
    private static TextStyle2 mediumPriceStyle = TextStyle2.create(Typeface.create("sans-serif-black", Typeface.BOLD), PRICE_TEXT_SIZE/2);
    private static TextStyle2 smallPriceStyle = TextStyle2.create(Typeface.create("sans-serif-black", Typeface.BOLD), (int) (PRICE_TEXT_SIZE*0.75));
    private static TextStyle2 quoteStyle = TextStyle2.create(Typeface.create("sans-serif-black", Typeface.BOLD), 25);
    private static TextStyle2 smallLabelStyle = TextStyle2.create(Typeface.create("sans-serif-black", Typeface.BOLD), 12);
    private static TextStyle2 sublabelStyle = TextStyle2.create(Typeface.create("Helvetica", Typeface.BOLD), 12);
    private static TextStyle2 sublabelRegularStyle = TextStyle2.create(Typeface.create("Helvetica", Typeface.NORMAL), 11);
    /**
     * Text origin of the root symbol: x is 8 plus the width the "us" flag would have if scaled to
     * FLAG_HEIGHT, and y is -2. For example, a 3:2 flag bitmap gives x = 8 + (int)(1.5 * 16) = 32.
     */
    private static Point flagSize;
    private static Point defaultSublabelOrigin;


    /**
     * Built in the static block below and then moved horizontally by draw to follow the clip's
     * width.
     */
    private static FrameRect mainRect;
    private static FrameRect priceRect;
    private static FrameRect changeRect;


    private static Integer priceSampleLayout;
    private static Integer changeSampleLayout;

    /**
     * chartBaseRect and chartRect start as copies of the same rect; chartBorderRect is the inner
     * frame, inset by 1 dp on every side.
     */
    private static FrameRect chartBaseRect;
    private static FrameRect chartRect;
    private static FrameRect chartBorderRect;



    /**
     * Chart positions for the narrow layout, lowered to 30 dp; getChartRect hands out
     * wideChartRectAlt in that case.
     */
    private static FrameRect wideChartRect;
    private static FrameRect wideChartRectAlt;
    private static FrameRect wideChartBorderRect;

    private static TextStyle2 detailLabelStyle = TextStyle2.create(Typeface.create("Helvetica", Typeface.BOLD), 14);
    private static TextStyle2 detailValueStyle = TextStyle2.create(Typeface.create("Helvetica", Typeface.BOLD), 14);
    private Point sublabelOrigin;
    private static RectF tmpRectF = new RectF();
    private static Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static int getCellHeight()
    {
        return 40;
    }


    static {


        // The cast requires the "us" drawable to be a BitmapDrawable; any other drawable type
        // makes class initialization fail with ClassCastException.
        BitmapDrawable flag = (BitmapDrawable) DrawableLoader.getDrawable("us");
        flagSize = Point.of(8+(int) (flag.getBitmap().getWidth()/(float)flag.getBitmap().getHeight()*FLAG_HEIGHT), -2);

        defaultSublabelOrigin = Point.of(2,27);

        mainRect = FrameRect.create(195,0.0f,125.0f,45.0f);
        RectF rect = mainRect.toRectF();
        // Multiplying bottom by 0.6 with a top of 0 keeps the upper 60 percent for the price.
        // Assuming 1 dp equals 1 px, a bottom of 100 gives a price area from 0 to 60, and
        // priceBottom holds 60 as the top of the change area.
        float priceBottom = rect.bottom*=0.6f;
        rect.inset(DensityUtil.dpToPx(2),DensityUtil.dpToPx(0));
        priceRect = new FrameRect(rect);

        // The change area spans from priceBottom to the original bottom, is raised by 1 dp, and is
        // then inset by 1 dp vertically. With the numbers above, 60..100 becomes 59..99, then
        // 60..98.
        RectF changeBounds = mainRect.toRectF();
        changeBounds.top=priceBottom;
        changeBounds.offset(0,-DensityUtil.dpToPx(1.0f));
        changeBounds.inset(DensityUtil.dpToPx(2),DensityUtil.dpToPx(1));
        changeRect = new FrameRect(changeBounds);

        // On API level M and later, sample strings are fitted into the price and change areas, and
        // the returned values are stored as Integers. The cast throws if fitText returns a value
        // of another type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SpannableString sample = new SpannableString("888.88");
            sample.setSpan(new ForegroundColorSpan(Color.WHITE), 0, sample.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            Object obj = TextLayoutHelper.fitText(sample, quoteStyle.getTypeface(), rect, Color.WHITE).getValue();
            priceSampleLayout = (Integer) obj;
            sample = new SpannableString("-0.00 (-0.00%)");
            sample.setSpan(new ForegroundColorSpan(Color.WHITE), 0, sample.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            obj = TextLayoutHelper.fitText(sample, quoteStyle.getTypeface(), changeBounds, Color.WHITE).getValue();
            changeSampleLayout = (Integer) obj;
        }
        chartBaseRect= FrameRect.create(137,5,50,15);
        chartRect= new FrameRect(chartBaseRect);

        // Each edge moves in by 1 dp: the origin increases by 1 and the size decreases by 2,
        // giving a one-dp frame once the border is filled inside chartBaseRect.
        chartBorderRect= new FrameRect(chartBaseRect);
        chartBorderRect.getOrigin().setX(chartBorderRect.getOrigin().getX()+DensityUtil.dpToPx(1));
        chartBorderRect.getOrigin().setY(chartBorderRect.getOrigin().getY()+DensityUtil.dpToPx(1));
        chartBorderRect.getSize().setWidth(chartBorderRect.getSize().getWidth()-DensityUtil.dpToPx(2));
        chartBorderRect.getSize().setHeight(chartBorderRect.getSize().getHeight()-DensityUtil.dpToPx(2));


        wideChartRect= new FrameRect(chartBaseRect);
        wideChartRect.getOrigin().setY(DensityUtil.dpToPx(30));
        wideChartRectAlt = new FrameRect(wideChartRect);

        wideChartBorderRect= new FrameRect(wideChartRect);
        wideChartBorderRect.getOrigin().setX(wideChartBorderRect.getOrigin().getX()+DensityUtil.dpToPx(1));
        wideChartBorderRect.getOrigin().setY(wideChartBorderRect.getOrigin().getY()+DensityUtil.dpToPx(1));
        wideChartBorderRect.getSize().setWidth(wideChartBorderRect.getSize().getWidth()-DensityUtil.dpToPx(2));
        wideChartBorderRect.getSize().setHeight(wideChartBorderRect.getSize().getHeight()-DensityUtil.dpToPx(2));

        // The returned colours are discarded, so the only effect is the lookup itself, which
        // throws Resources.NotFoundException if any of these ids is missing.
        Resources res = ActivityHolder.getActivity().getResources();
        res.getColor(ChartColors.firstPreloadColor);
        res.getColor(ChartColors.secondPreloadColor);
        res.getColor(ChartColors.thirdPreloadColor);
        res.getColor(ChartColors.fourthPreloadColor);
        res.getColor(ChartColors.fifthPreloadColor);
        res.getColor(ChartColors.sixthPreloadColor);
        res.getColor(ChartColors.seventhPreloadColor);
        res.getColor(ChartColors.eighthPreloadColor);
    }

    /**
     * Turns the sublabel on at the shared default origin; draw copies sublabelOrigin into a point,
     * so it must not be set to null later.
     */
    public SymbolCellRenderer(){

        setShowSubLabel(true);
        setSublabelOrigin(defaultSublabelOrigin);
        secondaryTextColor = ResourceUtil.resolveColorAttr(android.R.attr.textColorSecondary);
        primaryTextColor= ResourceUtil.resolveColorAttr(android.R.attr.textColorPrimary);
        nameColor = ActivityHolder.getActivity().getResources().getColor(ChartColors.name);
        rightBarColor = ActivityHolder.getActivity().getResources().getColor(ChartColors.rightBar);
        middleBarColor = ActivityHolder.getActivity().getResources().getColor(ChartColors.middleBar);
        leftBarColor = ActivityHolder.getActivity().getResources().getColor(ChartColors.leftBar);

        dividerColor = ActivityHolder.getActivity().getResources().getColor(ChartColors.divider);
    }

    /**
     * Draws nothing for empty text. Otherwise it sizes the paint with fitTextSize, leaving the ink
     * bounds in bounds. It then places the ink's right edge hInset inside the rect's right side,
     * and puts the baseline at the lower edge of an ink-height box centred vertically in the rect.
     */
    private void drawRightAligned(PaintContext ctx, RectF rect, Spannable text, Paint paint, Rect bounds, float vInset, float hInset)
    {
        if (text.length()>0) {
            // vInset lowers only the height cap passed to fitTextSize. For example, a 40 px tall
            // rect with 4.5 px of inset caps the text size at 35.5.
            float height = rect.height() - vInset;;
            fitTextSize(paint, rect.width(), height,text.toString(), bounds);
            // we want the right edge of text to be at right side
            float y = rect.top + rect.height() - (rect.height() - bounds.height()) / 2.0f;
            float x = rect.left + (rect.width() - bounds.width()) - hInset;
            drawSpannable(text, paint, ctx.getCanvas(), x, y);
        }
    }

    /**
     * Splits the text at every CharacterStyle boundary and draws the runs left to right, advancing
     * x by each run's measured width. Only the first ForegroundColorSpan of a run is applied, and
     * the paint's colour is restored afterwards; other character styles only split the runs.
     */
    private static void drawSpannable(Spannable text, Paint paint, Canvas canvas, float x, float y)
    {
        int start=0;

        while (start<text.length()) {
            int end = text.nextSpanTransition(start, text.length(), CharacterStyle.class);
            float nextX = x+paint.measureText(text, start, end);
            ForegroundColorSpan[] spans = text.getSpans(start,end,ForegroundColorSpan.class);
            if (spans.length>0) {
                int preserve = paint.getColor();
                paint.setColor(spans[0].getForegroundColor());
                canvas.drawText(text, start, end, x, y, paint);
                paint.setColor(preserve);
            } else {
                canvas.drawText(text, start, end, x, y, paint);
            }
            x=nextX;
            start=end;
        }

    }

    /**
     * Left padding of the rows when the position summary is shown.
     * @return The gap to use to pad contents
     */
    private static float getHorizontalGap()
    {
        return 7.0f;
    }


    /**
     * Called at the start of every draw. A null favicon or logo leaves the previous chartDrawable
     * or chartBytes in place, so an image stays until setSymbol switches to a different symbol
     * code.
     */
    private void refreshChart()
    {
        Drawable chart = getSymbol().getFavicon();
        if (chart != null) {
            setChartDrawable(chart);
        } else {
            Log.i("DEBUG", "Missing chart");
        }
        byte[] bytes = getSymbol().getLogo();
        if (bytes != null) {
            setChartBytes(bytes);
        }
    }


    /**
     * Right-aligns symbolName 4 dp from the rect's right edge. If activeIndex is not -1, it first
     * draws the prefix from the same x, then draws the suffix right-aligned in up or down colour
     * over the matching glyphs. For example, "101.25" with index 4 gives a white "101." and a
     * coloured "25". activeIndex must lie within 0 to the length of symbolName, or substring
     * throws.
     */
    private void drawNameAndExchange(FrameRect rect, PaintContext ctx, boolean isSelected)
    {
        float width = TextUtil.measureLabelWidth(symbolName,quoteStyle);
        float horizontalGap = DensityUtil.dpToPx(4);
        float x = rect.getSize().getWidth() - width - horizontalGap;
        String left = getActiveIndex() != -1 ? symbolName.substring(0,getActiveIndex()):symbolName;
        String right = getActiveIndex() != -1 ? symbolName.substring(getActiveIndex()):"";
        // When the row is not selected, a dark grey copy is drawn 1 dp higher first, so the white
        // text drawn over it leaves a thin edge above.
        if (!isSelected) {
            ctx.setColor(Color.DKGRAY);
            tmpPoint.set(x, DensityUtil.dpToPx(-2));
            ctx.drawTextLeft(symbolName, tmpPoint, quoteStyle);
        }
        ctx.setColor(Color.WHITE);
        tmpPoint.set(x,DensityUtil.dpToPx(-1));
        ctx.drawTextLeft(left,tmpPoint,quoteStyle);
        if (right.length()>0) {
            float rightWidth = TextUtil.measureLabelWidth(right,quoteStyle);
            x = rect.getSize().getWidth() - rightWidth - horizontalGap;
            // The suffix is drawn in downColor when the previous close is above the current price;
            // equal values count as up.
            if (getSymbol().getPrevClose()> getSymbol().getPrice()) {
                ctx.setColor(downColor);
            } else {
                ctx.setColor(upColor);
            }
            tmpPoint.set(x,DensityUtil.dpToPx(-1));
            ctx.drawTextLeft(right,tmpPoint,quoteStyle);
        }
        int alignPoint = (int) (rect.getSize().getWidth()-horizontalGap);
        if (!isSelected) {
            ctx.setColor(Color.DKGRAY);
            tmpPoint.set(alignPoint, DensityUtil.dpToPx(26));
            ctx.drawTextRight(subtitle, tmpPoint, smallLabelStyle);
        }
        ctx.setColor(Color.WHITE);
        tmpPoint.set(alignPoint,DensityUtil.dpToPx(27));
        ctx.drawTextRight(subtitle,tmpPoint,smallLabelStyle);

    }

    private void shiftX(FrameRect rect, float shift)
    {
        rect.getOrigin().setX(rect.getOrigin().getX() + shift);
    }


    /**
     * Measures the text at size 400 and scales linearly to the target width: size = 400 * maxWidth
     * / width at 400. For example, 800 px at 400 with maxWidth 100 gives 50, and a maxHeight of
     * 35.5 caps it at 35.5. The final size is measured again, so minBounds holds the bounds the
     * caller should position with.
     */
    private static void fitTextSize(Paint mainPaint, float maxWidth, float maxHeight, String text, Rect minBounds)  {
        mainPaint.setTextSize(400.0f);
        mainPaint.getTextBounds(text,0,text.length(),minBounds);
        float textSize= 400*maxWidth/minBounds.width();
        if (textSize> maxHeight) {
            textSize= maxHeight;
        }
        mainPaint.setTextSize(textSize);
        mainPaint.getTextBounds(text,0,text.length(),minBounds);
    }

    public void setChartDrawable(Drawable chartDrawable) {
        this.chartDrawable = chartDrawable;
    }

    public void setChartBytes(byte[] chartBytes) {
        this.chartBytes = chartBytes;
    }

    /**
     * Returns the shared static rect itself, so any change the caller makes also moves where draw
     * paints the chart.
     */
    public FrameRect getChartRect(int width){
        FrameRect result;
        if (isNarrow(width)) {
            result = wideChartRectAlt;
        } else {
            result = chartRect;
        }
        return result;
    }


    /**
     * Steps run in order: refresh images, fill the selection, draw the position rows, move the
     * static rects to the clip's width, draw the left content, then draw the right panel. The rect
     * moves must happen before the left-content test and the right panel, because both read
     * mainRect. Setting isUpdated skips the chart image and the whole right panel.
     */
    public void draw(FrameRect cellRect, boolean isSelected, boolean isUpdated,FrameRect clip, PaintContext ctx) {

        // handle selected
        refreshChart();
        boolean isNarrow = isNarrow(clip.getSize().getWidth());
        int textColor = primaryTextColor;
        int shadowColor = secondaryTextColor;
        // Selection fills the entire clip with the accent colour and turns both the text colour
        // and the shadow colour white.
        if (isSelected) {
            ctx.setColor(accentColor);
            ctx.fillRect(clip);
            shadowColor=Color.WHITE;
            textColor=Color.WHITE;
        }

        float shift=0.0f;

        // The position rows at 48dp and 66dp only fit when the clip is taller than 44dp, above the
        // 40 of getCellHeight.
        if (clip.getSize().getHeight()>DensityUtil.dpToPx(44.0f) && SymbolCellView.shouldDisplayQuoteAndPerformance()) {
            // The position rows need the group's trades. A null group, or one with no trades,
            // skips them and leaves shift at 0, so the left content is not indented.
            app.ui2.SymbolGroup group = this.getSymbol().getSymbolTradesFor(this.getGroup());
            if (group!=null && group.getTrades().size()>0){

                int plColor = group.getTotalPlColor();
                String positionText = group.getPositionSummary();
                String totalPlText = group.getTotalPlText();
                String totalReturnText = group.getTotalReturnText();
                String plText = group.getPlText();


                // The 7 reaches shift only after dpToPx, but dividerX adds it to the clip width
                // unconverted. For example, a clip 307 px wide puts the divider at (307 - 7) / 2 +
                // 7 = 157.
                float horizontalGap = getHorizontalGap();
                shift = DensityUtil.dpToPx(horizontalGap);

                float dividerX = (clip.getSize().getWidth()-horizontalGap)/2.0f+horizontalGap;
                int textSpacer = (int) DensityUtil.dpToPx(5);
                // Each row has a left label with its value right-aligned 5 dp before the divider,
                // then a second label 5 dp after the divider with its value right-aligned 5 px
                // from the clip's right edge. Selection turns every figure white.
                tmpPoint.setScaled(horizontalGap+2.0f, 48.0f);
                ctx.setColor(isSelected?Color.WHITE:shadowColor);
                ctx.drawTextLeft("Gain",tmpPoint,detailLabelStyle);
                tmpPoint.setX(dividerX-textSpacer);
                tmpPoint.setY(DensityUtil.dpToPx(48.0f));
                ctx.setColor(isSelected?Color.WHITE:plColor);
                ctx.drawTextRight(totalReturnText,tmpPoint,detailLabelStyle);

                tmpPoint.setX(dividerX+textSpacer);
                tmpPoint.setY(DensityUtil.dpToPx(48.0f));
                ctx.setColor(isSelected?Color.WHITE:shadowColor);
                ctx.drawTextLeft("Today",tmpPoint,detailLabelStyle);
                tmpPoint.setX(clip.getSize().getWidth()-(5.0f));
                tmpPoint.setY(DensityUtil.dpToPx(48.0f));
                ctx.setColor(isSelected?Color.WHITE:group.getPlColor());
                ctx.drawTextRight(plText,tmpPoint,detailLabelStyle);



                tmpPoint.setScaled(horizontalGap+2.0f, 66.0f);
                ctx.setColor(isSelected?Color.WHITE:shadowColor);
                ctx.drawTextLeft("Mkt Val",tmpPoint,detailLabelStyle);
                tmpPoint.setX(dividerX-textSpacer);
                tmpPoint.setY(DensityUtil.dpToPx(66));
                ctx.setColor(isSelected?Color.WHITE:primaryTextColor);
                ctx.drawTextRight(totalPlText,tmpPoint,detailLabelStyle);
                tmpPoint.setX(dividerX+textSpacer);
                tmpPoint.setY(DensityUtil.dpToPx(66));
                ctx.setColor(isSelected?Color.WHITE:shadowColor);
                ctx.drawTextLeft("Pos",tmpPoint,detailLabelStyle);
                tmpPoint.setX(clip.getSize().getWidth()-(5.0f));
                tmpPoint.setY(DensityUtil.dpToPx(66));
                ctx.setColor(isSelected?Color.WHITE:primaryTextColor);
                ctx.drawTextRight(positionText,tmpPoint,detailLabelStyle);

                // divider
                tmpFrameRect.set(dividerX,DensityUtil.dpToPx(50),DensityUtil.dpToPx(0.5f),DensityUtil.dpToPx(30.0f));
                // A vertical rule 0.5 dp wide and 30 dp high starts at 50 dp on the divider. A
                // hairline then crosses the row at 45, and a 5 dp bar in the P/L colour runs down
                // the left edge, 2 dp from the top and 4 dp shorter than the clip.
                ctx.setColor(dividerColor);
                ctx.fillRect(tmpFrameRect);

                tmpFrameRect.setScaled(25.0f,45.0f,(clip.getSize().getWidth()+3.0f)-25.0f,0.5f);
                ctx.setColor(dividerColor);
                ctx.fillRect(tmpFrameRect);

                ctx.setColor(plColor);
                tmpFrameRect.set(2.0f, DensityUtil.dpToPx(2), DensityUtil.dpToPx(5), clip.getSize().getHeight() - DensityUtil.dpToPx(4));
                ctx.fillRect(tmpFrameRect);
            }
        }


        // make sure main rect compensates to size of container
        float shiftX = clip.getSize().getWidth()-mainRect.getSize().getWidth()-mainRect.getOrigin().getX();
        // The offset brings mainRect's right edge onto the clip's right edge. For example, a right
        // edge at 320 in a 360 wide clip moves all nine rects right by 40, and the next call at
        // the same width computes 0 and moves nothing. Because the int cast drops fractions,
        // offsets under one pixel are ignored.
        if ((int) shiftX!=0) {
            shiftX(mainRect,shiftX);
            shiftX(priceRect,shiftX);
            shiftX(changeRect,shiftX);
            shiftX(wideChartBorderRect,shiftX);
            shiftX(wideChartRect,shiftX);
            shiftX(wideChartRectAlt,shiftX);
            shiftX(chartBorderRect,shiftX);
            shiftX(chartBaseRect,shiftX);
            shiftX(chartRect,shiftX);
        }
        // The left content is drawn only when the cell starts left of the right panel.
        if (cellRect.getOrigin().getX()<mainRect.getOrigin().getX()) {
            // When the feature flag is on, a spot asset gets a solid square, one pixel larger than
            // the icon size, in the colour SpotPrices holds for its code, instead of its icon.
            if (FeatureFlags.getInstance().isEnabled() && getSymbol().isSpotAsset()) {
                ctx.setColor((Integer) SpotPrices.getInstance().ensureColors().get(getSymbol().getSymbolCode()));
                tmpFrameRect.set(iconOrigin.getX()+shift,iconOrigin.getY(),ICON_SIZE_PX+1, ICON_SIZE_PX+1);
                ctx.fillRect(tmpFrameRect);
            }
            else if (icon != null) {
                int x = (int) (iconOrigin.getX()+shift);
                int y = (int) iconOrigin.getY();
                int iW;
                int iH;
                // A bitmap icon is scaled to ICON_SIZE_PX in height while keeping its aspect
                // ratio; a 32x24 bitmap, for example, gets a width of 4/3 of that height. Other
                // drawables take their intrinsic size run through dpToPx.
                if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap()!=null) {
                    Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                    iH = ICON_SIZE_PX;
                    iW = (int) (ICON_SIZE_PX* (bitmap.getWidth() / (float) bitmap.getHeight()));
                } else {
                    iW = (int) DensityUtil.dpToPx(icon.getIntrinsicWidth());
                    iH = (int) DensityUtil.dpToPx(icon.getIntrinsicHeight());
                }

                tmpBounds.set(x,y,iW+x,iH+y);
                // For dark icons, a white box with the icon's size is filled first, raised and
                // moved left by 1 dp, so it shows as an outline behind the icon.
                if (iconOutlined) {
                    ctx.setFillColor(Color.WHITE);
                    tmpFrameRect.setFromRect(tmpBounds);
                    // TODO: why need to offset?
                    tmpFrameRect.offset(DensityUtil.dpToPx(-1),DensityUtil.dpToPx(-1));
                    ctx.fillRect(tmpFrameRect);
                }
                icon.setBounds(tmpBounds);
                icon.draw(ctx.getCanvas());
            }

            ctx.setColor(textColor);

            // The root symbol starts at flagSize, then moves right by shift.
            tmpPoint.assign(flagSize);

            TextStyle2 priceStyle = SymbolCellRenderer.priceStyle;
            String symbolName = getSymbol().getRootSymbol();
            Size priceSize = TextUtil.measureLabel(symbolName, priceStyle);
            String badge = getBadgeText();

            // The narrow style is used without measuring again, so priceHeight and priceWidth keep
            // the full style's size; the narrow sublabel position below is based on that height.
            if (isNarrow(clip.getSize().getWidth())) {
                priceStyle = narrowPriceStyle;
            } else {
                float referenceHeight = priceSize.getHeight();
                Float resizedHeight = null;
                boolean hasBadge = badge != null;
                // && binds tighter than ||, so a badge lowers the limits to 100 and 70 dp. A 110
                // dp label with a badge gets mediumPriceStyle; without a badge it keeps the full
                // style, because 110 is under both 150 and 120.
                if (hasBadge && priceSize.getWidth() > DP_100 || priceSize.getWidth() > DP_150) {
                    priceStyle = mediumPriceStyle;
                    priceSize = TextUtil.measureLabel(symbolName, priceStyle);
                    resizedHeight = priceSize.getHeight();
                } else if (hasBadge && priceSize.getWidth() > DP_70 || priceSize.getWidth() > DP_120) {
                        priceStyle=smallPriceStyle;
                        priceSize = TextUtil.measureLabel(symbolName, priceStyle);
                        resizedHeight = priceSize.getHeight();
                }
                // adjusted point to better center
                if (resizedHeight != null) {
                    // Lowers the smaller text by half the drop in height plus 1 dp. For example,
                    // heights of 30 and 15 move it down 7.5 px plus 1 dp.
                    float yDelta = referenceHeight - resizedHeight;
                    float yOffset = (float) (yDelta / 2.0f);
                    tmpPoint.setY(tmpPoint.getY() + yOffset+DensityUtil.dpToPx(1));
                }
            }
            float priceHeight = priceSize.getHeight();
            float priceWidth = priceSize.getWidth();

            // shift data rows by shift if present
            tmpPoint.setX(tmpPoint.getX()+shift);
            ctx.drawTextLeft(getSymbol().getRootSymbol(), tmpPoint, priceStyle);
            if (isShowSubLabel()) {
                ctx.setColor(shadowColor);
                priceStyle = sublabelStyle;
                tmpPoint.assign(this.sublabelOrigin);
                // In the narrow layout, the company name goes under the symbol, at flagSize's y
                // plus the symbol's height plus 4 dp, in the lighter 11 size style.
                if (isNarrow) {

                    // reposition down
                    tmpPoint.assign(flagSize);
                    tmpPoint.setY(tmpPoint.getY()+priceHeight+DensityUtil.dpToPx(4));
                    priceStyle = sublabelRegularStyle;
                }
                // shift data rows by shift if present
                tmpPoint.setX(tmpPoint.getX()+shift);
                ctx.drawTextLeft(getSymbol().getCompanyName(), tmpPoint, priceStyle);
            }

            // When badgeSize is set, the image goes into a badge-sized rect that ends 3 dp left of
            // the right panel, with no background. Otherwise the base or wide rect is filled grey,
            // then its 1 dp inset border white, and the image is drawn over both.
            if (!isUpdated && getSymbol().hasImage()) {

                FrameRect targetRect;
                if (badgeSize != null) {
                    float chartX = mainRect.getOrigin().getX() - badgeSize.getWidth() - DensityUtil.dpToPx(3);
                    targetRect = new FrameRect(chartX, 0, badgeSize.getWidth(), badgeSize.getHeight());
                } else {
                    targetRect = chartBaseRect;
                    FrameRect border = chartBorderRect;
                    if (isNarrow) {
                        targetRect = wideChartRect;
                        border = wideChartBorderRect;
                    }
                    ctx.setFillColor(chartBackgroundColor);
                    ctx.fillRect(targetRect);
                    ctx.setFillColor(Color.WHITE);
                    ctx.fillRect(border);
                }
                Drawable drawable = chartDrawable;
                if (drawable != null) {
                    drawable.setBounds(targetRect.toRect());
                    drawable.draw(ctx.getCanvas());
                } else if (chartBytes != null) {
                    drawable = new BitmapDrawable(ActivityHolder.getActivity().getResources(), BitmapFactory.decodeStream(new ByteArrayInputStream(chartBytes)));
                    drawable.setBounds(targetRect.toRect());
                    drawable.draw(ctx.getCanvas());
                }
            } else {
                Log.i("Debug", "Not drawing chart! " + getSymbol() + " hasChart:" + getSymbol().hasImage());
            }

            // The pill is the badge text width plus 8 dp on each side and 18 dp tall, with corners
            // of half its height, giving round ends. In the narrow layout it sits under the symbol
            // at 25 dp; otherwise it sits 5 dp right of the symbol, 5 dp from the top.
            if (badge != null) {
                float width = TextUtil.measureLabel(badge, sublabelStyle).getWidth();
                int offset = (int) DensityUtil.dpToPx(8);
                width += offset * 2;
                int height = (int) DensityUtil.dpToPx(18);
                if (isNarrow) {
                    tmpFrameRect.set(DensityUtil.dpToPx(2)+shift, DensityUtil.dpToPx(25), width, height);
                } else {
                    float x = flagSize.getX() + shift;
                    tmpFrameRect.set(x + priceWidth + DensityUtil.dpToPx(5), DensityUtil.dpToPx(5), width, height);
                }
                ctx.resetPath();
                ctx.appendRoundRect(tmpFrameRect, height / 2);
                float textY = tmpFrameRect.getOrigin().getY() + DensityUtil.dpToPx(2);
                tmpPoint.set(tmpFrameRect.getOrigin().getX() + offset, textY);
                // When unselected, the pill is filled with the accent colour (grey for the text
                // "0") and carries white text. When selected, the colours are inverted.
                if (!isSelected) {
                    if (!badge.equals("0")) {
                        ctx.setColor(accentColor);
                    } else {
                        ctx.setColor(Color.GRAY);
                    }
                    ctx.drawPath(Paint.Style.FILL);
                    ctx.setColor(Color.WHITE);
                } else {
                    ctx.setColor(Color.WHITE);
                    ctx.drawPath(Paint.Style.FILL);
                    ctx.setColor(accentColor);
                }
                ctx.drawTextLeft(badge, tmpPoint, sublabelStyle);
            }

        }
        if (!isUpdated) {
            // Change relative to the previous price, where price minus change is the previous
            // price. For example, price 102 and change 2 give 2 / 100 = 0.02, which picks the
            // strong positive gradient. A change of 0 is not positive, so it gets the weak
            // negative gradient.
            float positivePercent = (float) (getSymbol().getChange()/ (getSymbol().getPrice() - getSymbol().getChange()));
            if (!isSelected) {
                boolean isPositive = positivePercent>0;
                GradientDrawable gradient;
                if (Math.abs(positivePercent)>=0.02){
                    if (isPositive){
                        gradient = POSITIVE_GRADIENT;
                    } else {
                        gradient = NEGATIVE_GRADIENT;
                    }
                } else {
                    if (isPositive){
                        gradient = POSITIVE_WEAK_GRADIENT;
                    } else {
                        gradient = NEGATIVE_WEAK_GRADIENT;
                    }
                }
                // The gradient spans from mainRect's left edge to the clip's right edge, and from
                // 0 down to mainRect's bottom.
                gradient.setBounds((int)(mainRect.getOrigin().getX()),0,(int)(clip.getSize().getWidth()),(int)(mainRect.getSize().getHeight()+mainRect.getOrigin().getY()));
                gradient.draw(ctx.getCanvas());

                // shadow bars
                tmpFrameRect.set(mainRect.getOrigin().getX()-DensityUtil.dpToPx(1),mainRect.getOrigin().getY(),DensityUtil.dpToPx(1),mainRect.getSize().getHeight());
                // Three 1 dp bars sit side by side just left of the panel, stepping leftwards in
                // right, middle, then left bar colour.
                ctx.setColor(rightBarColor);
                ctx.fillRect(tmpFrameRect);
                ctx.setColor(middleBarColor);
                tmpFrameRect.getOrigin().setX(tmpFrameRect.getOrigin().getX()-DensityUtil.dpToPx(1));
                ctx.fillRect(tmpFrameRect);

                ctx.setColor(leftBarColor);
                tmpFrameRect.getOrigin().setX(tmpFrameRect.getOrigin().getX()-DensityUtil.dpToPx(1));
                ctx.fillRect(tmpFrameRect);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // The price comes as a Spannable whose colour spans drawSpannable turns into
                // coloured runs, auto-fitted into priceRect. The notes follow in nameColor, fitted
                // into changeRect raised by 3 dp. tmpRectF is reused for the notes only after the
                // price has been drawn.
                if (AppProperties.getBoolean("SymbolCell.autoSizePrice", true)){
                    RectF bounds = tmpRectF;
                    priceRect.writeToRectF(bounds);
                    Spannable text = getSymbol().getStyledPrice(Color.WHITE,upColor,downColor);
                    textPaint.setTypeface(quoteStyle.getTypeface());
                    textPaint.setStyle(Paint.Style.FILL);
                    // The shadow layer stays set on the static paint, so the notes drawn next also
                    // carry it.
                    textPaint.setShadowLayer(DensityUtil.dpToPx(0.1f), 0, (float) DensityUtil.dpToPx(-1), Color.DKGRAY);
                    drawRightAligned(ctx, bounds, text, textPaint, tmpBounds, DensityUtil.dpToPx(4.5f), DensityUtil.dpToPx(2));

                    if (subtitle!=null) {
                        bounds = tmpRectF;
                        changeRect.writeToRectF(bounds);

                        text = new SpannableString(subtitle);
                        text.setSpan(new ForegroundColorSpan(nameColor), 0, subtitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        textPaint.setTypeface(smallLabelStyle.getTypeface());
                        bounds.offset(0,DensityUtil.dpToPx(-3f));
                        drawRightAligned(ctx, bounds, text, textPaint, tmpBounds, DensityUtil.dpToPx(2f), DensityUtil.dpToPx(2));
                    }

                } else {
                    // On the property-disabled path and below API level M, the price text and
                    // notes are drawn by drawNameAndExchange instead.
                    drawNameAndExchange(clip, ctx,isSelected);
                }
            } else {
                drawNameAndExchange(clip, ctx,isSelected);
            }
        }
    }

    public String getBadgeText() {
        return badgeText;
    }

    public boolean isShowSubLabel() {
        return showSubLabel;
    }

    public int getActiveIndex() {
        return activeIndex;
    }
    public Symbol getSymbol() {
        return symbol;
    }

    public SymbolGroup getGroup() {
        return group;
    }



    /**
     * The comparison is strict, so a width exactly equal to NARROW_WIDTH_PX uses the wide layout.
     */
    public boolean isNarrow(float parentWidth){
        return parentWidth< NARROW_WIDTH_PX;
    }

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSublabelOrigin(Point sublabelOrigin) {
        this.sublabelOrigin = sublabelOrigin;
    }

    public void setShowSubLabel(boolean showSubLabel) {
        this.showSubLabel = showSubLabel;
    }

    public void setIconOutlined(boolean iconOutlined) {
        this.iconOutlined = iconOutlined;
    }

    public void setActiveIndex(int activeIndex) {
        this.activeIndex = activeIndex;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setBadgeSize(Size badgeSize) {
        this.badgeSize = badgeSize;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public void setSymbolName(String symbolName) {
        this.symbolName = symbolName;
    }

    /**
     * A null symbol is stored and returns at once, leaving the name, icon and other copied values
     * from the previous symbol in place. A symbol with a new or missing code replaces both images
     * outright, even with nulls. The same code goes through refreshChart, which keeps the old
     * images when the new ones are null.
     */
    public void setSymbol(Symbol symbol) {
        Symbol prevSymbol = this.symbol;
        this.symbol = symbol;

        if (symbol==null){
            return;
        }
        // Display text is built on demand so that getPriceText below is not null when copied.
        if (symbol.getPriceText()==null){
            symbol.refreshDisplayText();
        }
        if (prevSymbol==null || prevSymbol.getSymbolCode()==null || !prevSymbol.getSymbolCode().equals(this.symbol.getSymbolCode())) {
            setChartDrawable(getSymbol().getFavicon());
            setChartBytes(getSymbol().getLogo());
        } else {
            refreshChart();
        }
        setIconOutlined(symbol.isDarkFlag());
        setIcon(symbol.getIcon());
        setSubtitle(symbol.getNotes());
        // Price text becomes symbolName and the diff index becomes activeIndex;
        // drawNameAndExchange uses the index to split that same string.
        setSymbolName(symbol.getPriceText());
        setExtraText(symbol.getChangeText());
        setActiveIndex(symbol.getDiffIndex());
    }

    public void setGroup(SymbolGroup group) {
        this.group = group;
    }
}
