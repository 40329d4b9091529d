/*
 * Builds banner ad displayers backed by an AdmobAdLoader, one for each screen kind. Each displayer
 * reads its unit id from AppProperties and falls back to a built-in default. getAdSize picks the
 * banner size from the current activity's display, and every create method passes that size to a
 * new loader. makeBasicDisplayer wraps the loader in a displayer that skips ads in sample mode,
 * blocks reloads while an ad is open, and clears the container and runs the caller's callback on
 * no fill. The adOpen flag lives on the factory, so all displayers made by one factory share it.
 */
package com.fennevel.ads;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

import app.core.ActivityHolder;

import app.feed.AppProperties;

import app.data2.SampleTradeCounter;

public class BasicAdmobDisplayerFactory implements AdDisplayerFactory {

    /**
     * Set by the adOpened callback and cleared by adClosed. While it is true, displayAd on any
     * displayer from this factory returns without making a request.
     */
    protected boolean adOpen = false;

    /**
     * Computes the ad width in density-independent pixels. For example, a display 1080 pixels wide
     * at density 2.75 gives 1080 / 2.75 = 392.7, which is truncated to 392. It then asks for an
     * anchored adaptive banner of that width for the current orientation.
     */
    public static AdSize getAdSize() {
        // Tablets always get the smart banner; phones get it only when the bannerSizeOnly property
        // is true.
        boolean forceSmartBanner = false;
        if (ActivityHolder.getActivity().isTablet()) {
            forceSmartBanner = true;
        } else {
            if (AppProperties.getBoolean("BasicAdmobDisplayerFactory.bannerSizeOnly", false)) {
                forceSmartBanner = true;
            }
        }

        Display display = ActivityHolder.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // If either check above is set, AdSize.SMART_BANNER is returned and the measured width is ignored.
        return forceSmartBanner?AdSize.SMART_BANNER: AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ActivityHolder.getActivity(), adWidth);
    }

    @Override
    public AdDisplayer createPhoneDisplayer(final String propPrefix, final Runnable onNoFill) {
        return makeBasicDisplayer(
                new AdmobAdLoader(
                        ActivityHolder.getActivity(),
                        AppProperties.getStringOrDefault(propPrefix + ".adMobUnitId", "ca-app-pub-0000000000000000/1111111111"),
                        getAdSize()
                ),
                onNoFill
        );
    }

    @Override
    public AdDisplayer createSymbolDetailsDisplayer(final Runnable onNoFill) {
        return makeBasicDisplayer(
                new AdmobAdLoader(
                        ActivityHolder.getActivity(),
                        AppProperties.getStringOrDefault("symbolDetails.adMobUnitId", "ca-app-pub-0000000000000000/2222222222"),
                        getAdSize()
                ),
                onNoFill
        );
    }

    @Override
    public AdDisplayer createSymbolListDisplayer(final Runnable onNoFill) {
        return makeBasicDisplayer(
                new AdmobAdLoader(
                        ActivityHolder.getActivity(),
                        AppProperties.getStringOrDefault("symbolList.adMobUnitId", "ca-app-pub-0000000000000000/1111111111"),
                        getAdSize()
                ),
                onNoFill
        );
    }

    @Override
    public AdDisplayer createTabletDisplayer(final Runnable onNoFill) {
        return makeBasicDisplayer(
                new AdmobAdLoader(
                        ActivityHolder.getActivity(),
                        AppProperties.getStringOrDefault("tablet.adMobUnitId", "ca-app-pub-0000000000000000/1111111111"),
                        getAdSize()
                ),
                onNoFill
        );
    }

    @Override
    public void disable() {

    }

    public AdDisplayer makeBasicDisplayer(final AdmobAdLoader adLoader, final Runnable onNoFill) {
        return new AdDisplayer() {
            @Override
            public void displayAd(final View view) {
                // In sample mode the container is emptied and no request is made; onNoFill is not
                // run in this case.
                if (SampleTradeCounter.getInstance().isSampleActive()) {
                    if (view instanceof ViewGroup) {
                        ((ViewGroup) view).removeAllViews();
                    }
                    return;
                }
                if (adOpen) {
                    // do not attempt to load/reload if there is already an open ad.
                    return;
                }

                // The fill request starts before the loader's view is attached, and the view is
                // attached without waiting for filled or noFill.
                adLoader.requestAdFill(
                        new AdResultCallback() {
                            @Override
                            public void adClosed() {
                                adOpen = false;
                            }

                            @Override
                            public void adOpened() {
                                adOpen = true;
                            }

                            @Override
                            public void filled(AdDisplayer displayer) {
                                System.out.println("BasicAdmobDisplayerFactory FILLED: " + adLoader.getUnitId());
                            }

                            @Override
                            public void noFill() {
                                // remove outer placeholder on no fill.
                                System.err.println("BasicAdmobDisplayerFactory NO FILL");
                                if (view instanceof ViewGroup) {
                                    ((ViewGroup) view).removeAllViews();
                                }
                                // onNoFill must be non-null, since it is called without a check.
                                onNoFill.run();
                            }
                        }
                );

                adLoader.displayAd(view);
            }
        };
    }
}
