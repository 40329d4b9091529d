/*
 * Gathers resource identifiers as static constants: three fixed integer literals, plus aliases for
 * generated R view ids and styles. The class is abstract, so it cannot be instantiated directly
 * and serves only as a holder.
 */
package app.ui;

import com.fennevel.R;

public abstract class ResourceIds {
   /**
    * Fixed literals, unlike the entries below, which take whatever values R carries.
    */
   public static final int FIRST = 2131951904;
   public static final int SECOND = 2131951905;
   public static final int THIRD = 2131951929;

   public static final int adContainer = R.id.adContainer;
   public static final int addLinkButton = R.id.addLinkButton;
   public static final int backButton = R.id.backButton;
   public static final int bannerContainer = R.id.bannerContainer;
   public static final int chartSettingsTipStyle = R.style.ChartSettingsTip;
   public static final int closeButton = R.id.closeButton;
   public static final int doneButton = R.id.doneButton;
   public static final int editButton = R.id.editButton;
   public static final int newsChartTipStyle = R.style.NewsChartTip;
   public static final int pager = R.id.pager;
   public static final int pipButton = R.id.pipButton;
   public static final int proUpgradeContainer = R.id.proUpgradeContainer;
   public static final int statsHeader = R.id.statsHeader;
   public static final int tabLayout = R.id.tabLayout;
   public static final int titleText = R.id.titleText;
   public static final int tradesHeader = R.id.tradesHeader;
}
