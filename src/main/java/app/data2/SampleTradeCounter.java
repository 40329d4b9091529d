/*
 * Gates an action behind a free-sample quota: a trade counter and its limit are kept as strings in
 * AppProperties. runIfAllowed picks one of two callbacks from the subscription state and that
 * count. Where the purchase gate reports no purchase support, the counter is not advanced and
 * every call is treated as allowed.
 */
package app.data2;

import app.billing.ProGateManager;

import app.core.NumberUtils;

import app.feed.AppProperties;

public class SampleTradeCounter {

    /**
     * Lazily creates the shared instance under the class lock.
     */
    public static SampleTradeCounter getInstance() {
        synchronized (SampleTradeCounter.class) {
            if (instance == null) {
                instance = new SampleTradeCounter();
            }
        }
        return instance;
    }

    public int getMaxSampleTradeCount() {
        return NumberUtils.parseInt(AppProperties.getStringOrDefault("IAP.sampleTradeCount.MAX", "15"));
    }

    public int getSampleTradeCount() {
        return NumberUtils.parseInt(AppProperties.getStringOrDefault("IAP.sampleTradeCount", "0"));
    }

    public void incrementSampleTradeCount() {
        if (ProGateManager.getInstance().getGate().supportsPurchases() == false) {
            return;
        }

        int count = getSampleTradeCount();
        count += 1;
        AppProperties.setString("IAP.sampleTradeCount", new Integer(count).toString());
    }

    public boolean isSampleActive() {
        if (ProGateManager.getInstance().getGate().supportsPurchases() == false) {
            return true;
        }
        return isSubscribed();
    }

    public boolean isSubscribed() {
        return ProGateManager.getInstance().getGate().isPro();
    }

    public void runIfAllowed(Runnable onAllowed, Runnable onNotAllowed) {
        boolean subscribed = isSampleActive();
        // Example: a count of 15 against the default limit of 15 with no subscription runs
        // onNotAllowed, while a count of 14 runs onAllowed.
        if (!subscribed && getSampleTradeCount() >= getMaxSampleTradeCount()) {
            onNotAllowed.run();
        } else {
            onAllowed.run();
        }
    }

    private static SampleTradeCounter instance;
}
