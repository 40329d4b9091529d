/*
 * Adapts a MoPub banner to the Google Mobile Ads custom-event banner interface. requestBannerAd
 * builds a MoPubView from a size-and-unit string, and an inner listener turns MoPub banner
 * callbacks into CustomEventBannerListener calls. One MoPubView is held at a time: each request
 * destroys the previous one, and onDestroy releases the last. Requests are refused while the ready
 * flag is false, and initialize reports failure to its callback.
 */
package com.fennevel.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.List;

import app.feed.AppProperties;

public class MPCustomEvent extends Adapter implements CustomEventBanner {

     /**
      * Checked at the start of each banner request; while it is false, a request fails at once and
      * no view is built.
      */
     private boolean ready;
     /**
      * The view from the latest request. It is replaced on each request and destroyed in
      * onDestroy, so at most one live view is kept.
      */
     private MoPubView moPubView;

    @Override
    public void onDestroy() {
        if (moPubView != null) {
            moPubView.destroy();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        // Reports failure through the listener immediately, so the caller gets an answer without
        // any load being started.
        if ( !ready ){
            listener.onAdFailedToLoad(new AdError(0x03, "", "com.google.android.gms.ads") );
            Log.i("MPCustomEvent", "Requested an ad but mopub not finished initializing");
            return;
        }

        // The old view is destroyed before the reference is overwritten, since afterwards nothing
        // would hold it to call destroy.
        if (moPubView != null) {
            moPubView.destroy();
        }

        moPubView = new MoPubView(context);
        // A locally configured unit id overrides the server parameter
        String unitID = AppProperties.getString("MPCustomEvent.adUnitID");
        // With no local override, the mediation server parameter supplies the string.
        if ( unitID == null )
            unitID=serverParameter;

        // Expected format: "<MoPubAdSize name>:<ad unit id>"
        String parts[] = unitID.split(":");
        // For example "BANNER:abc" splits into size "BANNER" and unit "abc". A string with no
        // colon, or with two, gives a length other than 2, which is only logged; the method then
        // returns without calling the listener.
        if ( parts.length != 2 ){
            Log.i("MPCustomEvent", "Failed to load ad. Two parameters separated by colon expected. Found "+unitID);
            return;
        }
        String sizeStr = parts[0];
        String adUnitId = parts[1];

        // valueOf needs the exact enum constant name and throws IllegalArgumentException for any
        // other text.
        moPubView.setAdSize(MoPubView.MoPubAdSize.valueOf(sizeStr));
        moPubView.setAdUnitId(adUnitId);

        moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                listener.onAdLoaded(banner);

            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                // Groups MoPub errors into four codes. Internal, unspecified, server and both
                // no-fill cases use 0, adapter configuration uses 1, and connection, invalid-state
                // and timeout use 2. Any other code uses 3 and carries the MoPub code in the
                // message.
                if ( errorCode == MoPubErrorCode.INTERNAL_ERROR || errorCode == MoPubErrorCode.UNSPECIFIED || errorCode == MoPubErrorCode.SERVER_ERROR )
                    listener.onAdFailedToLoad(new AdError(0,"Unknown error", "undefined"));
                else
                if ( errorCode == MoPubErrorCode.NO_FILL )
                    listener.onAdFailedToLoad(new AdError(0,"No fill", "undefined"));
                else
                if ( errorCode == MoPubErrorCode.NETWORK_NO_FILL )
                    listener.onAdFailedToLoad(new AdError(0,"No network fill", "undefined"));
                else
                if ( errorCode == MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR )
                    listener.onAdFailedToLoad(new AdError(1,"Adapter config error", "undefined"));
                else
                if ( errorCode == MoPubErrorCode.NO_CONNECTION || errorCode == MoPubErrorCode.NETWORK_INVALID_STATE || errorCode == MoPubErrorCode.NETWORK_TIMEOUT )
                    listener.onAdFailedToLoad(new AdError(2,"Network error", "undefined"));
                else
                    listener.onAdFailedToLoad(new AdError(0x03, "No unknown reason, code "+errorCode, "undefined"));
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                listener.onAdClicked();
            }

            // Expand and collapse are forwarded to the listener as the ad opening and closing.
            @Override
            public void onBannerExpanded(MoPubView banner) {
                listener.onAdOpened();
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
                listener.onAdClosed();
            }

        });

        moPubView.loadAd();
    }

    public VersionInfo getVersionInfo(){ return new VersionInfo(1, 0, 0); }
    public VersionInfo getSDKVersionInfo(){ return new VersionInfo(1, 0, 0); }
    @Override
    public void initialize(Context context, InitializationCompleteCallback callback, List<MediationConfiguration> configurations){
        // Reports initialization failure with the message "Disabled" on every call.
        callback.onInitializationFailed("Disabled");
    }
}
