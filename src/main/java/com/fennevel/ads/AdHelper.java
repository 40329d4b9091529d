package com.fennevel.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.billing.ProGateManager;
import app.core.CollectionUtils;
import app.core.EventBus;
import app.core.Listener;
import app.data2.SampleTradeCounter;

/**
 * Pro-upgrade prompts and banner slots shared by the screens.
 */
public class AdHelper {

    /**
     * The pro sales panel, shown by the purchase gate.
     */
    public static void showProUpgradeSalesPopupUI(String source) {
        EventBus.getInstance().publish("ShowProIapPanel", null,
                CollectionUtils.mapFromPairs("Upgrade to Pro!", "hudMessage", source, "source"));
    }

    /**
     * Starts the purchase of the pro product right away.
     */
    public static void showProUpgradeDirectUI() {
        EventBus.getInstance().publish("BeginGooglePlaySubscribe", null);
    }

    /**
     * The gate's pro prompt; it shows nothing to a pro user.
     */
    public static void showProUpgradeUI(String source) {
        ProGateManager.getInstance().getGate().requirePro(source);
    }

    /**
     * Shows the phone banner (properties under prefix) in adViewId; a pro user or a no-fill hides
     * the banner container, and onNoFill (may be null) runs after a no-fill.
     */
    public static void setupBannerAdsInView(String prefix, View root, int containerId, int adViewId,
                                            int placeholderId, final Runnable onNoFill) {
        final View container = root.findViewById(containerId);
        if (SampleTradeCounter.getInstance().isSampleActive()) {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        final View placeholder = root.findViewById(placeholderId);
        AdDisplayChooser.getFactory().createPhoneDisplayer(prefix, () -> {
            container.setVisibility(View.GONE);
            if (onNoFill != null) {
                onNoFill.run();
            }
        }).displayAd(root.findViewById(adViewId));
        if (placeholder != null) {
            placeholder.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the banner container once the user buys pro. Pass the result to removeObserver.
     */
    public static Listener setupPurchaseListener(String prefix, View root, int containerId, int adViewId,
                                                 int placeholderId, Runnable onNoFill) {
        final View container = root.findViewById(containerId);
        Listener listener = (event) -> container.setVisibility(View.GONE);
        EventBus.getInstance().subscribe(listener, "IAPPurchased", null);
        return listener;
    }

    public static void removeObserver(Listener listener) {
        if (listener != null) {
            EventBus.getInstance().unsubscribe(listener, "IAPPurchased", null);
        }
    }

    /**
     * Puts an "Upgrade to Pro!" button into the container; a tap opens the pro sales panel.
     */
    public static Button showProUpgradeButton(View root, final String source, int containerId) {
        ViewGroup container = (ViewGroup) root.findViewById(containerId);
        container.removeAllViews();
        Button button = new Button(root.getContext());
        button.setText("Upgrade to Pro!");
        button.setOnClickListener((v) -> showProUpgradeSalesPopupUI(source));
        container.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setVisibility(View.VISIBLE);
        return button;
    }
}
