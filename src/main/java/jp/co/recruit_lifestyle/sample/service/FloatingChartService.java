/*
 * Runs a foreground service that shows a draggable floating bubble for one watchlist symbol, with
 * a small intraday price chart plus the symbol's name, change and price. onStartCommand looks the
 * symbol up, subscribes to price and show-text events, and builds the chart and its controller. It
 * then hands the view to BubbleManager with settings read from shared preferences. Updates arrive
 * from the chart controller listener, the price-update event and a two-minute reload loop, and all
 * of them reach refreshContent, which posts the view changes to the main thread. Tapping the
 * bubble opens the symbol in MainActivity and stops the service, and onDestroy releases the
 * manager, the refresh loop and the event subscriptions.
 */
package jp.co.recruit_lifestyle.sample.service;

import app.ui.AlertResIds;
import app.ui.ChartColors;
import app.ui.DividerResources;
import app.ui.LayoutResources;
import app.ui.StringIds;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.NotificationCompat;

import com.fennevel.MainActivity;
import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.commonobjc.cacharts.SymbolDetailsHeaderChart;
import com.ruochuan.bubblelayout.BubbleLayout;

import app.core.ActivityHolder;
import app.core.Event;
import app.core.EventBus;
import app.core.Listener;

import app.chart.AbstractChartListener;
import app.chart.ui.DensityUtil;

import app.format.ResourceUtil;

import app.data2.ColorResources;
import app.data2.SymbolListQuoteFetcher;

import app.feed.BarRange;
import app.feed.ChartSource;
import app.feed.CompactNumberFormatter;
import app.feed.PriceFormatter;
import app.feed.SelectionHolder;
import app.feed.Symbol;
import app.feed.WatchlistStore;

import chart.ChartController;

import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import app.bubble.BubbleCallback;
import app.bubble.BubbleManager;

/**
 * Acts as the BubbleManager callback, so drag-end positions are saved and closing the bubble stops
 * this service.
 */
public class FloatingChartService extends Service implements BubbleCallback {
    /**
     * Non-null only while a bubble is showing, so onStartCommand treats it as the "already
     * running" flag. releaseResources sets it back to null.
     */
    private BubbleManager bubbleManager;
    private CompactNumberFormatter timeRef = new CompactNumberFormatter();
    private LinearLayoutCompat bubbleView;

    private TextView nameText;
    private TextView changeText;
    private TextView priceText;
    private ImageView iconView;

    /**
     * Handler that runs the periodic reload. scheduleRefresh replaces it on every cycle, so only
     * the latest one holds the pending runnable.
     */
    private Handler handler;

    /**
     * Symbol shown in the bubble, resolved from the "symbol" extra. It stays null if the watchlist
     * has no match, and refreshContent then does nothing.
     */
    private Symbol quote = null;
    private SymbolDetailsHeaderChart chartView;
    private ChartController chartController;
    private AbstractChartListener quoteListener;


    /**
     * Inflated container of the most recent hint bubble, used as the scene root for its fade-out
     * transition.
     */
    private ViewGroup bubbleContainer;
    /**
     * Hint bubble currently attached, or null once it has been removed. Both hide paths check it,
     * so a bubble is faded out at most once.
     */
    private BubbleLayout bubbleLayout;
    /**
     * Listeners are kept in fields because unsubscribe needs the same instances that were
     * subscribed.
     */
    private Listener pricesListener;
    private Listener showTextListener;

    @Override
    public void onDestroy() {
        // Releasing first means the bubble, the pending refresh and the subscriptions are gone
        // before the service itself is torn down.
        releaseResources();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Activity a = ActivityHolder.getActivity();
        // The notification's "Close Bubble" action delivers this action to the service, which then
        // stops itself without building anything.
        if ("stopbubbles".equals(intent.getAction())) {
            Intent bintent = new Intent(this, FloatingChartService.class);
            StockSpyApp.getInstance().stopService(bintent);
            return Service.START_NOT_STICKY;
        }

        // A repeat start while the bubble is up leaves the existing bubble and symbol in place
        // instead of building a second one.
        if (bubbleManager != null) {
            return START_STICKY;
        }
        String symbolCode = (String) intent.getExtras().get("symbol");

        quote = WatchlistStore.getInstance().findSymbol(symbolCode);

        // Subscribes before any view exists, which is safe because refreshContent returns early
        // until the text and icon views are bound.
        EventBus.getInstance().subscribe(createPricesListener(), "PricesUpdateNotification", SymbolListQuoteFetcher.class);
        EventBus.getInstance().subscribe(showTextListener(), "FloatingChartService.ShowBubbleText", null);

        // Screen metrics are needed later to turn the fractional initial position from preferences
        // into pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        LayoutInflater inflater = LayoutInflater.from(a);
        bubbleView = (LinearLayoutCompat) inflater.inflate(LayoutResources.floating_chart_layout, null, false);
        a.getTheme();
        nameText = (TextView) bubbleView.findViewById(AlertResIds.header_text);
        changeText = (TextView) bubbleView.findViewById(AlertResIds.title_text);
        priceText = (TextView) bubbleView.findViewById(AlertResIds.body_text);
        iconView = (ImageView) bubbleView.findViewById(AlertResIds.icon_image);

        chartView = (SymbolDetailsHeaderChart) bubbleView.findViewById(AlertResIds.price_chart_view);

        // Strips the grid lines and borders so the small chart shows only the price line, drawn
        // with a 1dp line width and 2dp offset and padding.
        chartView.getPriceChart().getChartLayers().getLinesLayer().setMyBorderColor(ChartColors.chart_border);
        chartView.getPriceChart().getChartLayers().getLinesLayer().setVerticalLines(null);
        chartView.getPriceChart().getChartLayers().getLinesLayer().setHorizontalLines(null);
        chartView.getPriceChart().setShowBottomEdgeOfBorder(true);
        chartView.getPriceChart().setVerticalLabelsVisible(false);
        chartView.getPriceChart().setTimeLabelsVisible(false);
        chartView.getPriceChart().getChartLayers().getLinesLayer().setIncludeLeftSideBorder(false);
        chartView.getPriceChart().getChartLayers().getLinesLayer().setIncludeTopBorder(false);
        chartView.getPriceChart().getChartLayers().getLinesLayer().setIncludeBottomBorder(false);
        chartView.getPriceChart().getChartLayers().getLinesLayer().setIncludeRightSideBorder(false);

        chartView.getPriceChart().getLinePriceChart().setLineWidth(DensityUtil.dpToPx(1));
        chartView.getPriceChart().getOpenPriceLine().setLineWidth(DensityUtil.dpToPx(1));
        chartView.getPriceChart().getLsc().setOffset((int)DensityUtil.dpToPx(2));
        chartView.getPriceChart().getLsc().setLeftPadding((int)DensityUtil.dpToPx(2));

        // The controller must exist before loadChartData, which reloads through it. Its listener
        // redraws the text whenever chart data changes.
        chartController = new ChartController();
        this.chartController.addListener(createQuoteListener());
        this.chartController.setAnimated(false);
        this.chartController.setRangeWithoutSave(BarRange.BarRangeIntraday);
        chartView.attachController(chartController);

        loadChartData();

        scheduleRefresh();


        bubbleView.setOnClickListener(v -> {
            openSymbolDetails(a, v);
        });

        // initialize BubbleManager
        bubbleManager = new BubbleManager(a, this);
        bubbleManager.setBubbleBackground(DividerResources.bubble_background);
        bubbleManager.setArrowDrawable(DividerResources.bubble_arrow);
        bubbleManager.setCutoutSafeArea(intent.getParcelableExtra("cutout_safe_area"));

        // Must run after bubbleManager is created, because it calls into the manager.
        applyDisplayMode();
        // settings
        BubbleManager.Settings settings = buildBubbleSettings(metrics);

        bubbleManager.show(bubbleView, settings);

        // Shows the usage hint shortly after the bubble is shown.
        new Handler().postDelayed(() -> showHint(), 100);
        // Promotes the service to the foreground with the ongoing notification that carries the
        // close action.
        startForeground(908114, createNotification(this));
        // Asks the system to restart the service with the same intent, and so the same "symbol"
        // extra, if it is killed.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Maps stored preference strings onto BubbleManager.Settings. Any missing or unrecognised
     * value keeps the Settings default.
     */
    private BubbleManager.Settings buildBubbleSettings(DisplayMetrics metrics) {
        BubbleManager.Settings settings = new BubbleManager.Settings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.getString("settings_shape", "");
        // Fixed aspect ratio for the bubble, regardless of preferences.
        settings.ratio = 1.4142f;
        // The margin is stored as text. Integer.parseInt throws on non-numeric text, and when the
        // key is absent the current default margin is used.
        settings.margin = Integer.parseInt(prefs.getString("settings_margin",
                String.valueOf(settings.margin)));
        String directionPref = prefs.getString("settings_move_direction", "");
        // Each recognised direction name is mapped to a numeric mode. Any other string, including
        // the empty default, leaves direction untouched.
        if ("Default".equals(directionPref)) {
            settings.direction = 0;
        } else if ("Left".equals(directionPref)) {
            settings.direction = 1;
        } else if ("Right".equals(directionPref)) {
            settings.direction = 2;
        } else if ("Nearest".equals(directionPref)) {
            settings.direction = 4;
        } else if ("Fix".equals(directionPref)) {
            settings.direction = 3;
        } else if ("Thrown".equals(directionPref)) {
            settings.direction = 5;
        }
        // physics
        settings.usePhysics = prefs.getBoolean("settings_use_physics", true);
        // initial position
        if (prefs.getBoolean("settings_save_last_position", false)) {
            int x = prefs.getInt("last_position_x", settings.x);
            int y = prefs.getInt("last_position_y", settings.y);
            settings.x = x;
            settings.y = y;
        } else {
            String x = prefs.getString("settings_init_x", "");
            String y = prefs.getString("settings_init_y", "");
            if (!(TextUtils.isEmpty(x) || TextUtils.isEmpty(y))) {
                // The configured x and y are fractions of the screen, shifted left and up by a
                // fixed offset. For example, at density 2 the offset is 16+48=64, so x "0.5" on a
                // 1080px-wide screen gives 540-64=476.
                int halfBubbleSize = (int) (metrics.density * 8 + 24 * 2);
                settings.x = (int) (metrics.widthPixels * Float.parseFloat(x) - halfBubbleSize);
                settings.y = (int) (metrics.heightPixels * Float.parseFloat(y) - halfBubbleSize);
            }
        }
        settings.animation = prefs.getBoolean("settings_animation", settings.animation);
        return settings;
    }

    /**
     * Reloads the chart after 120000 ms (two minutes). refreshBubble calls this again, so the
     * reload repeats until releaseResources removes the callback.
     */
    private void scheduleRefresh() {
        int refIntervalMs = 60 * 2 * 1000;
        handler = new Handler();
        handler.postDelayed(refreshRunnable, refIntervalMs);
    }

    private Runnable refreshRunnable = () -> {
        refreshBubble();
    };

    /**
     * Inflates a text bubble and attaches it next to the floating view, then removes it after the
     * given duration. Nothing is attached when the bubble manager is gone.
     */
    private void showBubbleMessage(String text, long duration) {
        bubbleContainer = (ViewGroup) LayoutInflater.from(this)
                .inflate(LayoutResources.bubble_layout, null, false);
        if (bubbleManager != null) {
            bubbleLayout = (BubbleLayout) bubbleContainer.findViewById(AlertResIds.bubble_layout_id);
            // The bubble's orientation follows how the manager currently places the floating view,
            // so the text bubble lines up with it.
            bubbleLayout.setOrientation(
                    bubbleManager.isHorizontal(bubbleView) ? 0 : 1
            );
            TextView textView = (TextView) bubbleLayout.findViewById(AlertResIds.bubble_text_id);
            textView.setText(text);
            bubbleManager.attachBubble(bubbleContainer, bubbleView);
            new Handler().postDelayed(() -> hideBubbleDelayed(), duration);
        }
    }

    private Listener showTextListener() {
        this.showTextListener = event -> handleShowBubbleText(event);
        return showTextListener;
    }
    /**
     * Builds the minimum-priority, ongoing service notification. Its single action starts this
     * service with the "stopbubbles" action.
     */
    private static Notification createNotification(Context context) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(StringIds.notification_channel_default_id));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(DividerResources.notification_icon);
        notificationBuilder.setContentTitle("StockSpy: Chart Bubbles Showing");
        notificationBuilder.setOngoing(true);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        Intent bintent = new Intent("stopbubbles", null, context, FloatingChartService.class);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older releases get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getService(context, 0, bintent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context, 0, bintent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.addAction(0, "Close Bubble", pendingIntent);
        return notificationBuilder.build();
    }

    private Listener createPricesListener() {
        this.pricesListener = (event -> handlePricesUpdate(event));
        return pricesListener;
    }

    /**
     * Persists the position only once dragging ends, so intermediate drag moves do not write
     * preferences. buildBubbleSettings reads the values back.
     */
    @Override
    public void onPositionChanged(boolean dragging, int x, int y) {
        if (!dragging) {
            // remember the last position
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("last_position_x", x);
            editor.putInt("last_position_y", y);
            editor.apply();
        }
    }

    @Override
    public void onBubbleClosed() {
        stopSelf();
    }

    /**
     * Maps the display-mode preference to a BubbleManager mode number. An unknown or empty value
     * leaves the manager's own default.
     */
    private void applyDisplayMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String displayPref = prefs.getString("settings_display_mode", "");
        if ("Always".equals(displayPref)) {
            bubbleManager.setDisplayMode(1);
        } else if ("FullScreen".equals(displayPref)) {
            bubbleManager.setDisplayMode(3);
        } else if ("Hide".equals(displayPref)) {
            bubbleManager.setDisplayMode(2);
        }
    }

    private AbstractChartListener createQuoteListener() {
        this.quoteListener = new AbstractChartListener() {
            @Override
            public void onDataChanged(final Symbol symbol, ChartSource source) {
                refreshContent();
            }
        };
        return quoteListener;
    }

    /**
     * Nulls the manager so a later start rebuilds the bubble, and cancels the pending reload so it
     * cannot fire after destruction.
     */
    private void releaseResources() {
        if (bubbleManager != null) {
            bubbleManager.release();
            bubbleManager = null;
        }
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
        EventBus.getInstance().unsubscribe(pricesListener, "PricesUpdateNotification", SymbolListQuoteFetcher.class);
        EventBus.getInstance().unsubscribe(showTextListener, "FloatingChartService.ShowBubbleText", null);
    }

    /**
     * Fades the bubble out over 200 ms and detaches it from its parent when the fade ends.
     * beginDelayedTransition must come before the visibility change so that the change is
     * animated.
     */
    private void removeBubble(final BubbleLayout bubble) {
        Transition transition = new Fade();
        transition.setDuration(200L);
        transition.addTarget(bubble);
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(Transition transition) {
                ViewGroup parent = (ViewGroup) bubble.getParent();
                parent.removeView(bubble);
            }
        });

        TransitionManager.beginDelayedTransition(bubbleContainer, transition);
        bubble.setVisibility(bubble.getVisibility() == View.VISIBLE
                ? View.INVISIBLE : View.VISIBLE);
    }

    private Symbol getQuote() {
        return quote;
    }
    private void handleShowBubbleText(Event event) {

        event.handle();
    }

    private void handlePricesUpdate(Event event) {
        refreshContent();
    }
    /**
     * The reschedule sits in finally, so a failed load still keeps the two-minute loop alive.
     */
    private void refreshBubble() {

        try {
            loadChartData();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            scheduleRefresh();
        }
    }

    private void hideCurrentBubble() {
        if (bubbleLayout != null) {
            removeBubble(bubbleLayout);
        }
        bubbleLayout = null;
    }
    /**
     * Any open hint is hidden on the next message-loop pass. If an activity is held, MainActivity
     * is brought to the front. Otherwise it is started from the application context, which
     * requires FLAG_ACTIVITY_NEW_TASK. The symbol code is passed under "openSymbolDetails", and
     * the service stops afterwards.
     */
    private void openSymbolDetails(Context finalA, View v) {
        if (bubbleLayout != null) {
            new Handler().post(() -> hideCurrentBubble());
        }
        Activity a = ActivityHolder.getActivity();
        if (a != null) {
            StockSpyApp.getInstance().setFcmRegistered(false);
            Intent i = new Intent(a, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (quote != null) {
                i.putExtra("openSymbolDetails", quote.getSymbolCode());
            }
            a.startActivity(i);
        } else {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (quote != null) {
                i.putExtra("openSymbolDetails", quote.getSymbolCode());
            }
            startActivity(i);
        }
        Intent bintent = new Intent(finalA, FloatingChartService.class);
        StockSpyApp.getInstance().stopService(bintent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showHint() {
        showBubbleMessage("Tap to expand & Drag down to dismiss", 5000);
    }

    /**
     * Must run on the main thread, since it touches views. The icon is updated only when the
     * symbol has a bitmap, and it gets a white background when the symbol's dark flag is set.
     */
    private void updateBubbleContent(final Spannable priceSpannable, final String changeText1, int color, final String name, Symbol quote1) {
        priceText.setText(priceSpannable);
        this.changeText.setText(changeText1);
        this.changeText.setTextColor(color);

        nameText.setText(name);
        // try icon
        BitmapDrawable bitmapDrawable = (BitmapDrawable) quote1.getIcon();
        if (bitmapDrawable != null) {
            iconView.setImageBitmap(bitmapDrawable.getBitmap());
            iconView.setBackgroundColor(quote1.isDarkFlag()? Color.WHITE : Color.TRANSPARENT);
        }
    }

    private void hideBubbleDelayed() {
        if (bubbleLayout != null) {
            removeBubble(bubbleLayout);
            bubbleLayout = null;
        }
    }

    /**
     * Wraps the current symbol in a fresh selection and asks the controller to reload. The
     * controller's listener then triggers refreshContent.
     */
    private void loadChartData() {
        SelectionHolder selectionHolder = new SelectionHolder();
        selectionHolder.setSelection(getQuote(), null);

        chartController.setQuoteAndReload(selectionHolder);
    }

    /**
     * Public and callable from event threads. It quits until a symbol is known and the views are
     * bound, and only the final view update is posted to the main thread.
     */
    public void refreshContent() {
        Symbol quote = getQuote();
        if (quote == null) return;

        if (this.changeText == null)     return;
        if (nameText == null)     return;
        if (iconView == null)     return;

        PriceFormatter priceFormatter = PriceFormatter.instance;
        priceFormatter.formatLastPrice(quote);
        Spannable priceSpannable = quote.getStyledText(
                ResourceUtil.getThemeColor(android.R.attr.textColorPrimary));


        String changeText = priceFormatter.formatChangeForSymbol(quote);
        // Builds the header as root symbol and company, for example "ABC: Abc Corp".
        String name = String.format("%s: %s", quote.getRootSymbol(), quote.getCompanyName());

        long sharesOutstanding = quote.getAvgVolume();
        if (sharesOutstanding > 0) {
            timeRef.formatCompact(sharesOutstanding);
        }
        sharesOutstanding = quote.getVolume();
        if (sharesOutstanding > 0) {
            timeRef.formatCompact(sharesOutstanding);
        }

        // Only a positive change gets the primary color, so a change of exactly 0 uses the
        // secondary color, the same as a loss.
        final int color = quote.getChange() > 0 ? ColorResources.getPrimaryColor(): ColorResources.getSecondaryColor();

        new Handler(Looper.getMainLooper()).post(() -> updateBubbleContent(priceSpannable, changeText, color, name, quote));
    }
}
