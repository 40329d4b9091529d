/*
 * Pulls a JSON object of properties from a server URL into AppProperties, follows link entries to
 * further property or object resources, then imports feed and link templates. reload fetches and
 * applies the props first and only on success schedules loadAsync. loadAsync waits for the
 * watchlist store, calls the subclass hook onLoaded, runs loadAll and publishes
 * ServerPropsLoadedNotification. The URL that reload uses is the one given to setUrl.
 */
package app.data2;

import android.util.Log;

import app.core.CollectionUtils;
import app.core.EventBus;
import app.core.JsonConverter;
import app.core.NumberUtils;
import app.core.StringLoader;

import app.feed.AppProperties;
import app.feed.FeedTemplate;
import app.feed.LinkTemplate;
import app.feed.WatchlistStore;

import app.util.ColorGenerator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ServerPropsLoader {
    public void loadAll() {
        this.importFeedTemplates();
        this.importAutoLinks();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    protected void loadAsync() {
        WatchlistStore.getInstance().whenReady(new Runnable() {
            @Override
            public void run() {
                ServerPropsLoader.this.onLoaded();
                ServerPropsLoader.this.loadAll();
                EventBus.getInstance().publish("ServerPropsLoadedNotification", ServerPropsLoader.this, null);
            }
        });
    }

    /**
     * Returns true only when text arrived; a malformed link is logged and gives false. Because
     * applyProps calls back here for propLink entries, one call may load a chain of linked
     * resources.
     */
    public boolean loadFromUrl(String link) {
        try {
            String text = StringLoader.loadStringCoalesced(new URL(link));
            this.applyProps(text);
            return text != null;
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void reload() {
        if (!this.loadFromUrl(this.getUrl())) {
            return;
        }
        this.loadAsync();
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Null text or JSON that is not an object is ignored. Each key is written as a string, and
     * list and map values are re-serialized to JSON text first. A null value leaves the key
     * untouched, and the literal <unset> deletes it.
     */
    public void applyProps(String rawText) {
        if (rawText == null) {
            return;
        }
        Object parsed = JsonConverter.deserialize(rawText);
        if (!(parsed instanceof Map)) {
            return;
        }
        Map props = (Map)parsed;
        List allKeys = new ArrayList(props.keySet());
        ArrayList propLinks = new ArrayList();
        ArrayList objLinks = new ArrayList();
        for (String key : (Set<String>) props.keySet()) {
            Object val = props.get(key);
            if (val instanceof List || val instanceof Map) {
                val = JsonConverter.serialize(val);
            }
            // A propLink or objLink is followed only when the key held no value before this
            // response (a new link or a new version), because the check runs before the key is
            // written.
            if (key.startsWith("propLink.") && AppProperties.getString(key) == null) {
                propLinks.add(CollectionUtils.mapFromPairs(key, "key", val, "url"));
            }
            if (key.startsWith("objLink.") && AppProperties.getString(key) == null) {
                objLinks.add(CollectionUtils.mapFromPairs(key, "key", val, "url"));
            }
            if (val == null) {
                continue;
            }
            if (val.equals("<unset>")) {
                AppProperties.removeProperty(key);
                continue;
            }
            AppProperties.setString(key, val.toString());
        }
        // Linked property files are applied only after every key of this response is stored, so
        // their values overwrite the ones set here.
        for (Map pair : (ArrayList<Map>) propLinks) {
            this.loadFromUrl((String)pair.get("url"));
        }
        for (Map pair : (ArrayList<Map>) objLinks) {
            // Each object link's JSON is fetched and stored as an object under its resource name;
            // a download that deserializes to null is skipped.
            try {
                Object linkedProps = JsonConverter.deserialize(StringLoader.loadStringCoalesced(new URL((String)pair.get("url"))));
                if (linkedProps == null) {
                    continue;
                }
                // Key format: objLink.<name>.<version>
                String resourceKey = (String)pair.get("key");
                // Example: key objLink.sectors.7 gives version 7 and name sectors. The last dot is
                // the split point, so objLink.a.b.3 gives name a.b.
                int j = resourceKey.lastIndexOf(".");
                String version = resourceKey.substring(j + 1, resourceKey.length());
                String resourceName = resourceKey.substring("objLink.".length(), j);
                AppProperties.setObject(resourceName, linkedProps);
                // The version record lets the previous objLink key be deleted, so if the server
                // later sends that older key again it counts as new and is followed. The current
                // key stays stored and is not refetched.
                String elementKey = String.format("objLink.%s.version", resourceName);
                String oldVersion = AppProperties.getString(elementKey);
                if (oldVersion != null) {
                    String elementKey2 = String.format("objLink.%s.%s", resourceName, oldVersion);
                    AppProperties.removeProperty(elementKey2);
                }
                AppProperties.setString(elementKey, version);
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        }
    }

    public abstract void onLoaded();

    /**
     * Auto links are imported only when a URL is configured and no link template is active yet;
     * existing active templates are left alone.
     */
    private void importAutoLinks() {
        String urlString = AppProperties.getStringOrDefault("default.autolinks.url.V2", "");
        if (urlString.length() > 0 && LinkTemplate.loadAllActive().size() == 0) {
            String rawText = StringLoader.loadStringWithSslDebug(urlString);
            if (rawText == null) {
                return;
            }
            List templates = LinkTemplate.parseTemplates(rawText);
            LinkTemplate.saveTemplates(templates);
        }
    }

    private void importFeedTemplates() {
        String urlString = AppProperties.getStringOrDefault("default.autofeeds.url.V3", "https://templates.example/feed/news.feedtemplates");
        if (urlString.length() <= 0) {
            return;
        }
        String rawText = StringLoader.loadStringWithSslDebug(urlString);
        if (rawText == null) {
            return;
        }
        List oldTemplates = FeedTemplate.loadTemplates();
        // Schema numbers choose between a fresh import and an upgrade: the default new schema 2
        // against the default current schema 1 upgrades existing feeds on the first run.
        String newSchemaString = AppProperties.getStringOrDefault("ServerProperties.autoFeedsSchema", "2");
        int newSchema = NumberUtils.parseInt(newSchemaString);
        int oldSchema = NumberUtils.parseInt(AppProperties.getStringOrDefault("ServerProperties.currentAutoFeedsSchema", "1"));
        List newTemplates = FeedTemplate.parseTemplates(rawText);
        FeedTemplate.importedTemplates = newTemplates;
        // The current schema is recorded before the branch below. After one run the two numbers
        // therefore match, and later runs import only when no templates exist.
        AppProperties.setString("ServerProperties.currentAutoFeedsSchema", newSchemaString);
        if (oldTemplates.isEmpty() || oldSchema < newSchema) {
            if (oldTemplates.isEmpty()) {
                Log.i(TAG, "No feeds yet, setting up from server prop");
                // Each new template gets the next generated color before insertion.
                ColorGenerator colorGen = new ColorGenerator();
                for (FeedTemplate template : (List<FeedTemplate>) newTemplates) {
                    template.setColor(colorGen.next());
                }
                FeedTemplate.insertTemplates(newTemplates);
            } else {
                Log.i(TAG, "Upgrading old feeds to new schema");
                FeedTemplate.updateTemplatesFromServer(oldTemplates, newTemplates);
            }
        } else {
            Log.i(TAG, "Feeds already imported and on the latest schema");
            return;
        }
        // Reached only after an insert or an upgrade; the already-current branch returns without
        // notifying.
        EventBus.getInstance().publish("FeedTemplatesChangedNotification", FeedTemplate.class);
    }

    private String url;

    private static final String TAG = "ServerProperties";
}
