/*
 * Gathers the colour resource ids that charts and other views use, each field copying an R.color
 * id. Callers turn an id into an actual colour through the platform resource APIs, so changing a
 * colour means editing the resource, not this class.
 */
package app.ui;

import com.fennevel.R;

/**
 * Colour resources of the app (aapt R ids).
 */
public final class ChartColors {

    /**
     * Private, so the class only holds static fields.
     */
    private ChartColors() {
    }

    /**
     * Several field names differ from their resource names: BOTTOM and TOP read chartBottom and
     * chartTop, name reads nameText and chart_border reads chartBorder, so a search by resource
     * name has to go through the R reference here.
     */
    public static final int BOTTOM = R.color.chartBottom;
    public static final int MFI = R.color.mfiLine;
    public static final int STOCH_D = R.color.stochD;
    public static final int STOCH_K = R.color.stochK;
    public static final int TOP = R.color.chartTop;
    public static final int accent = R.color.accent;
    public static final int adBackground = R.color.adBackground;
    public static final int border = R.color.border;
    public static final int changeIndicator = R.color.changeIndicator;
    public static final int changedTabText = R.color.changedTabText;
    public static final int chartGrid = R.color.chartGrid;
    public static final int chart_border = R.color.chartBorder;
    public static final int customTabToolbar = R.color.customTabToolbar;
    public static final int divider = R.color.divider;
    /**
     * The down group and the up group each hold three ids, for body, wick and day. Each id names
     * its own colour resource, so changing one side does not change the other.
     */
    public static final int downBody = R.color.downBody;
    public static final int downDay = R.color.downDay;
    public static final int downWick = R.color.downWick;
    /**
     * The eight preload colours are separate ids named by ordinal, first to eighth, and are
     * declared out of order, so the ordinal in the name, not the position in the class, tells them
     * apart.
     */
    public static final int eighthPreloadColor = R.color.eighthPreloadColor;
    public static final int fifthPreloadColor = R.color.fifthPreloadColor;
    public static final int firstPreloadColor = R.color.firstPreloadColor;
    public static final int fourthPreloadColor = R.color.fourthPreloadColor;
    public static final int gridLine = R.color.gridLine;
    public static final int histogramNegative = R.color.histogramNegative;
    public static final int histogramPositive = R.color.histogramPositive;
    public static final int iconTint = R.color.iconTint;
    public static final int leftBar = R.color.leftBar;
    public static final int macdHistogram = R.color.macdHistogram;
    public static final int macdLine = R.color.macdLine;
    public static final int macdSignal = R.color.macdSignal;
    public static final int middleBar = R.color.middleBar;
    public static final int name = R.color.nameText;
    public static final int obvLine = R.color.obvLine;
    public static final int prevCloseLine = R.color.prevCloseLine;
    public static final int priceFillAbove = R.color.priceFillAbove;
    public static final int priceFillBelow = R.color.priceFillBelow;
    public static final int priceLine = R.color.priceLine;
    public static final int primaryColor = R.color.primaryColor;
    public static final int tinyChartBackground = R.color.tinyChartBackground;
    public static final int rightBar = R.color.rightBar;
    public static final int rsiLine = R.color.rsiLine;
    public static final int secondPreloadColor = R.color.secondPreloadColor;
    public static final int secondaryColor = R.color.secondaryColor;
    public static final int seventhPreloadColor = R.color.seventhPreloadColor;
    public static final int sixthPreloadColor = R.color.sixthPreloadColor;
    public static final int tinyChartBorder = R.color.tinyChartBorder;
    public static final int thirdPreloadColor = R.color.thirdPreloadColor;
    public static final int upBody = R.color.upBody;
    public static final int upDay = R.color.upDay;
    public static final int upWick = R.color.upWick;
    public static final int volumeBars = R.color.volumeBars;
}
