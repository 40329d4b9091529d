package com.fennevel.ads;

import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.ActivityHolder;
import app.feed.AppProperties;

/**
 * Picks the ad displayer factory the app's ad slots use (property AdDisplayChooser.factory:
 * "admob", "admobPriority" or "combo") and keeps the registered ad requester providers.
 */
public class AdDisplayChooser {

    /**
     * Makes requesters of one ad network by unit id.
     */
    public interface AdRequesterProvider {
        public AdRequester getRequester(AdSize size, String unitId);

        public AdRequester getFallbackUnit(AdSize size);

        public List<AdRequester> getUnits(AdSize size);
    }

    private static final Map<String, AdRequesterProvider> providers = new HashMap<String, AdRequesterProvider>();
    /**
     * The priority rotation serves one orientation, so there is one factory per orientation.
     */
    private static final Map<Integer, AdDisplayerFactory> factories = new HashMap<Integer, AdDisplayerFactory>();

    public static synchronized AdDisplayerFactory getFactory() {
        int orientation = ActivityHolder.getActivity().getResources().getConfiguration().orientation;
        AdDisplayerFactory factory = factories.get(orientation);
        if (factory == null) {
            factory = createFactory(AppProperties.getStringOrDefault("AdDisplayChooser.factory", "admob"), orientation);
            factories.put(orientation, factory);
        }
        return factory;
    }

    private static AdDisplayerFactory createFactory(String type, int orientation) {
        if ("admobPriority".equals(type)) {
            return new AdmobPriorityAds();
        }
        if ("combo".equals(type)) {
            AdSize size = BasicAdmobDisplayerFactory.getAdSize();
            ComboAdRequester combo = new ComboAdRequester(size, false);
            List<AdRequester> requesters = new ArrayList<AdRequester>();
            // One slot per entry of each network's "order" list.
            for (int i = 0; i < 5; i++) {
                requesters.add(new IndexedComboAdRequester(i, combo));
            }
            AdRequester fallback = new IndexedComboAdRequester(0, new ComboAdRequester(size, true));
            return new BasicDisplayerFactory(new AdSingletonPriorityOptimizer(requesters, fallback, orientation));
        }
        return new BasicAdmobDisplayerFactory();
    }

    public static String getFallbackAdmobId() {
        return AppProperties.getStringOrDefault("AdDisplayChooser.admobFallback", "ca-app-pub-0000000000000000/0000000000");
    }

    public static synchronized void addAdRequesterProvider(String type, AdRequesterProvider provider) {
        providers.put(type, provider);
    }

    public static synchronized AdRequesterProvider getAdRequesterProvider(String type) {
        return providers.get(type);
    }
}
