/*
 * Collects the view ids that code looks up in inflated layouts, each field copying an R.id value.
 * findViewById with one of these returns a view only when the current layout declares that id, and
 * null otherwise.
 */
package app.ui;

import com.fennevel.R;

/**
 * View ids of the app (aapt R ids).
 */
public final class ViewIds {

    /**
     * Private, so the class holds static fields only.
     */
    private ViewIds() {
    }

    /**
     * Some names differ from the id they copy: CONTAINER is masterContainer, DELETE is
     * deleteButton and LIST is linksList, so a search for the field name in layout files finds
     * nothing.
     */
    public static final int CONTAINER = R.id.masterContainer;
    public static final int DELETE = R.id.deleteButton;
    public static final int avgVolumeText = R.id.avgVolumeText;
    public static final int changeText = R.id.changeText;
    public static final int nameText = R.id.nameText;
    public static final int headerChart = R.id.headerChart;
    public static final int rangeText = R.id.rangeText;
    public static final int LIST = R.id.linksList;
    public static final int MOVE_DOWN = R.id.moveDownButton;
    public static final int MOVE_UP = R.id.moveUpButton;
    public static final int chartImage = R.id.chartImage;
    public static final int headerProgress = R.id.headerProgress;
    public static final int priceText = R.id.priceText;
    public static final int SELECTION_BAR = R.id.selectionBar;
    public static final int thumbnailImage = R.id.thumbnailImage;
    public static final int accept_button = R.id.accept_button;
    /**
     * adContainer and ad_container are two different ids despite their near-identical names, so a
     * view that a layout declares with one is not found through the other.
     */
    public static final int adContainer = R.id.adContainer;
    public static final int ad_container = R.id.ad_container;
    public static final int ad_filler = R.id.ad_filler;
    public static final int articleProgressBar = R.id.articleProgressBar;
    public static final int articleTitle = R.id.articleTitle;
    public static final int backButton = R.id.backButton;
    public static final int backNavButton = R.id.backNavButton;
    /**
     * The three banner ids, bannerAdContainer, bannerAdPlaceholder and bannerAdView, are distinct,
     * and so are the backButton and backNavButton ids.
     */
    public static final int bannerAdContainer = R.id.bannerAdContainer;
    public static final int bannerAdPlaceholder = R.id.bannerAdPlaceholder;
    public static final int bannerAdView = R.id.bannerAdView;
    public static final int chartSettingsButton = R.id.chartSettingsButton;
    public static final int chart_layout = R.id.chart_layout;
    public static final int chart_toggle_button = R.id.chart_toggle_button;
    public static final int close_button = R.id.close_button;
    public static final int volumeText = R.id.volumeText;
    public static final int first_input = R.id.first_input;
    public static final int forwardNavButton = R.id.forwardNavButton;
    public static final int input_field = R.id.input_field;
    public static final int mainWebView = R.id.mainWebView;
    public static final int menu_button = R.id.menu_button;
    public static final int newsToggleButton = R.id.newsToggleButton;
    /**
     * pauseButton, playButton, speakButton and stopButton are separate ids, each needing its own
     * view in the layout where code looks it up.
     */
    public static final int pauseButton = R.id.pauseButton;
    public static final int playButton = R.id.playButton;
    public static final int readerButton = R.id.readerButton;
    public static final int readerHud = R.id.readerHud;
    /**
     * readerWebView, mainWebView and webContentView are three distinct ids, so each web view
     * lookup has to use the one its layout declares.
     */
    public static final int readerWebView = R.id.readerWebView;
    public static final int run_button = R.id.run_button;
    public static final int second_input = R.id.second_input;
    public static final int secondary_pane = R.id.secondary_pane;
    public static final int shareButton = R.id.shareButton;
    public static final int speakButton = R.id.speakButton;
    public static final int stopButton = R.id.stopButton;
    public static final int title_text = R.id.title_text;
    public static final int toolbar = R.id.toolbar;
    public static final int url_field = R.id.url_field;
    public static final int videoContainer = R.id.videoContainer;
    public static final int webContentView = R.id.webContentView;
}
