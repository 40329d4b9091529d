package com.fennevel.ads;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.amazon.device.ads.ae;
import com.amazon.device.ads.ah;
import com.amazon.device.ads.e;
import com.amazon.device.ads.m;
import com.amazon.device.ads.p;
import com.amazon.device.ads.q;
import com.amazon.device.ads.x;
import com.amazon.device.ads.y;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.fennevel.ssgen.commonobjc.domain.Config;

/**
 * Read once when the class loads, so every banner in the process shares this key. The literal is
 * used only when Config has no value.
 */
public class AmazonCustomEvent implements CustomEventBanner {

    private p adView;

    static {
        String appKey =
                Config.getString("amazon.ads.appKey", "YOUR_AMAZON_APP_KEY");
        y.a(appKey);
    }

    public void onDestroy() {
        adView.r();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void requestBannerAd(
            Context context, final CustomEventBannerListener listener, String serverParameter, AdSize adSize,
            MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        // Release the previous view before making a new one, so repeated requests keep only one
        // alive.
        if (adView != null) {
            adView.r();
            adView = null;
        }
        adView = new p(context, ae.a);

        // -1 is MATCH_PARENT, so the banner fills the mediation slot in both directions.
        adView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        adView.setListener(new q() {

            @Override
            public void a(e ad) {
                listener.a();
                listener.b();

            }

            @Override
            public void a(e ad, m adError) {
                // The final else also reports 0, so any error code not listed counts as an
                // internal error.
                m.a_2 errorCode = adError.a();

                // AdMob error codes: 0 internal error, 2 network error, 3 no fill
                if (errorCode == m.a_2.NO_FILL) {
                    listener.onAdFailedToLoad(3);
                }
                else if (errorCode == m.a_2.NETWORK_ERROR || errorCode== m.a_2.NETWORK_TIMEOUT) {
                    listener.onAdFailedToLoad(2);
                }
                else if (errorCode == m.a_2.INTERNAL_ERROR || errorCode== m.a_2.REQUEST_ERROR) {
                    listener.onAdFailedToLoad(0);
                }
                else {
                    listener.onAdFailedToLoad(0);
                }


            }

            @Override
            public void a(e ad, x properties) {
                // Hands AdMob the field, not the callback's argument.
                listener.onAdLoaded(adView);
            }

            @Override
            public void b(e ad) {
                listener.c();
            }

        });

        ah options = new ah();

        adView.a(options);

    }

}
