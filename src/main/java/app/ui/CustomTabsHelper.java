package app.ui;

import android.net.Uri;

import com.fennevel.StockSpyApp;

import app.feed.FeedNewsItem;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Warms up the links a news list is likely to open: their hosts are resolved in the background,
 * so opening an article connects sooner.
 */
public class CustomTabsHelper {
    public static final CustomTabsHelper instance = new CustomTabsHelper();

    public void prefetchUrls(List<FeedNewsItem> news) {
        // A copy, since the caller may hand over a subList view of a list that keeps changing.
        final List<FeedNewsItem> items = new ArrayList<>(news);
        StockSpyApp.getInstance().executeAsync(() -> {
            for (FeedNewsItem item : items) {
                String url = item.getNewsItem().getUrl();
                String host = url == null ? null : Uri.parse(url).getHost();
                if (host == null) {
                    continue;
                }
                try {
                    InetAddress.getByName(host);
                } catch (Exception ignore) {
                    // An unresolved host is simply not warmed up.
                }
            }
        });
    }
}
