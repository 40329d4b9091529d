// Not a library class: the notebook of the ad SDK stand-ins (com.google.android.gms.ads.AdView,
// com.applovin.mediation.ads.MaxAdView, com.smaato.sdk.banner.widget.BannerView). Each of them
// notes here every ad it is asked to load, as "network:unit", in the order asked, so a run or a
// test can see which ad networks the app asked and in which order. The stand-ins fill no ad.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class AdRequests {
    private static final List<String> requests = new ArrayList<>();

    private AdRequests() {
    }

    public static synchronized void record(String network, String unit) {
        requests.add(network + ":" + unit);
    }

    /** The requests so far, oldest first. */
    public static synchronized List<String> all() {
        return new ArrayList<>(requests);
    }
}
