package app.cloudsync;

import android.util.Log;
import android.widget.Toast;

import com.fennevel.StockSpyApp;

import app.core.ActivityHolder;
import app.core.EventBus;
import app.core.Event;
import app.core.JsonConverter;
import app.core.NumberUtils;
import app.core.UrlCodec;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.feed.AppProperties;
import app.feed.FeedTemplate;
import app.feed.LinkTemplate;
import app.feed.SymbolGroupManager;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.data.Document;
import app.data.FeedSyncHandler;
import app.data.FeedSyncLegacyHandler;
import app.data.LinkSyncHandler;
import app.data.NotesDocument;
import app.data.SymbolGroupsHandler;
import app.data.SymbolGroupsV1Handler;
import app.data.TradesDocument;

import api.splits.StockSpyApi;

import app.ui2.Trade;

/**
 * Singleton holding the registry of syncable documents, keyed by server document name. It polls
 * the server for their versions and posts local changes. Per-document state persists in
 * AppProperties under versionKey and changesPendingKey.
 */
public class CloudSync implements LoginListener {
    private HashMap docs;
    private Timer pollTimer;

    /**
     * Cleared on entering background and set again on foreground. While false, isSyncEnabled is
     * false, so polls and posts do nothing, though the poll timer keeps ticking.
     */
    private boolean pollingEnabled;

    private String logTag;

    /**
     * Static so the login state is shared whichever CloudSession did the login; each change is
     * published as LoggedInChangeNotification.
     */
    private static boolean loggedIn;
    private static boolean loggingIn;

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static boolean isLoggingIn() {
        return loggingIn;
    }

    private static CloudSync instance;

    public CloudSync() {
        this.logTag = "SSCloudBootstrap";
    }

    private static void showNetworkError(String name, int code) {
        String text = "Network error loading cloud document " + name + ", status: " + code;
        Toast.makeText(ActivityHolder.getActivity(), text, Toast.LENGTH_LONG).show();
    }

    private static void showLoadFailure(String name) {
        String text = "Failed loading cloud document " + name;
        Toast.makeText(ActivityHolder.getActivity(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Reaching a final state also ends any login in progress, so loggingIn is cleared before
     * listeners are notified.
     */
    public static void setLoggedIn(boolean loggedIn) {
        loggingIn = false;
        CloudSync.loggedIn = loggedIn;
        EventBus.getInstance().publish("LoggedInChangeNotification", CloudSync.getInstance());
    }

    public static void setLoggingIn(boolean loggingIn) {
        CloudSync.loggingIn = loggingIn;
        EventBus.getInstance().publish("LoggedInChangeNotification", CloudSync.getInstance());
    }

    // synchronized to ensure only one instance.
    public static synchronized CloudSync getInstance() {
        if (instance == null) {
            instance = new CloudSync();
        }
        return instance;
    }

    /**
     * Needs polling enabled and a non-empty stored username and password. Logout removes both, so
     * sync stops after logout even while polling stays enabled.
     */
    public boolean isSyncEnabled() {
        return pollingEnabled
                && AppProperties.getStringOrDefault("sscloud.username","").length() != 0
                && AppProperties.getStringOrDefault("sscloud.password","").length() != 0;
    }

    /**
     * Registers documents and change subscriptions, then starts the first poll off this thread. A
     * second call replaces the docs map and subscribes every handler again.
     */
    public void initialize() {

        this.pollingEnabled = true;

        // App goes into background: stop polling
        // App returns to foreground: resume polling
        EventBus.getInstance().subscribe((notification) -> {
            onEnterBackground(notification);
        }, "ApplicationDidEnterBackgroundNotification", null);
        EventBus.getInstance().subscribe((notification) -> {
            onEnterForeground(notification);
        }, "ApplicationWillEnterForegroundNotification", null);

        // (BEGIN) cloud sync of symbolgroups version 1
        final String sgOldDocName = "symbolgroups";
        // Must exist before any put below; getDocs() is null until then, which logout checks for.
        this.setDocs(new HashMap(10));

        String versionKey = this.versionKey("symbolgroups2");
        // The "-1" default means no symbolgroups2 version was ever recorded. The old
        // "symbolgroups" document is registered only in that case, so version 1 data is restored
        // only until symbolgroups2 is versioned.
        int symbolGroupsVersion = NumberUtils.parseInt(AppProperties.getStringOrDefault(versionKey, "-1"));

        // if a symbolgroups2 version is already recorded, no need to get the older version
        if ( !(symbolGroupsVersion > -1) ) {
            // restore the old symbolgroups version 1 data from the cloud server
            this.getDocs().put(sgOldDocName, new SymbolGroupsV1Handler());
        }
        // (END) cloud sync of symbolgroups version 1

        // add the SymbolGroupsHandler Document object
        this.getDocs().put("symbolgroups2", new SymbolGroupsHandler());
        // subscribe to symbolgroups change events, to post changes to sync server
        EventBus.getInstance().subscribe((notification) -> {
            onSymbolGroupsChanged(notification);
        }, null, SymbolGroupManager.getInstance());


        // (BEGIN) cloud sync of feed version 1
        final String feedOldDocName = "feeds";
        versionKey = this.versionKey("feeds2");
        // Same rule for feeds: the old "feeds" document is fetched only while no feeds2 version is
        // recorded.
        int feedVersion = NumberUtils.parseInt(AppProperties.getStringOrDefault(versionKey, "-1"));

        // if a feeds2 version is already recorded, no need to get the older version
        if ( !(feedVersion > -1) ) {
            // restore the old feed version 1 data from the cloud server
            this.getDocs().put(feedOldDocName, new FeedSyncHandler());
        }
        // (END) cloud sync of feed version 1

        // add the FeedSyncLegacyHandler Document object
        this.getDocs().put("feeds2", new FeedSyncLegacyHandler());
        // subscribe to feed change events, to post changes to sync server
        EventBus.getInstance().subscribe((notification) -> {
            onFeedTemplatesChanged(notification);
        }, "FeedTemplatesChangedNotification", FeedTemplate.class);


        // add the LinkSyncHandler Document object
        this.getDocs().put("links", new LinkSyncHandler());
        // subscribe to link change events, to post changes to sync server
        EventBus.getInstance().subscribe((notification) -> {
            onLinkTemplatesChanged(notification);
        }, "LinkTemplatesChangedNotification", LinkTemplate.class);

        // add the TradesDocument Document object
        this.getDocs().put("trades", new TradesDocument());
        // subscribe to trade change events, to post changes to sync server
        EventBus.getInstance().subscribe((notification) -> {
            onTradesChanged(notification);
        }, "TradesChangedNotification", Trade.class);

        // add notes document
        this.getDocs().put("notes", NotesDocument.getInstance() );

        // start polling for changes
        startPollingAsync();
    }

    /**
     * Change handlers ignore the notification and post the whole document on a background thread.
     */
    private void onTradesChanged(Event feedNewsItem) {
        this.postTradesAsync(null);
    }

    /**
     * Login runs asynchronously; this instance gets the result through LoginListener.
     */
    public void startLogin() {
        CloudSession cs = new CloudSession();
        cs.setListener(this);
        cs.login();
    }

    /**
     * Signifies user is not logged in
     *
     */
    @Override
    public void onLoginFailed(CloudSession cloudSession) {
    }

    /**
     * Despite the name, this runs on the calling thread; the *Async wrappers supply the background
     * thread. Exceptions are logged so a failed post never reaches the caller.
     */
    public void postDocumentAsync(final String docName) {
        if ( ! isSyncEnabled() ) {
            return;
        }
        try {
            this.pushDocument(docName, this.getDocs());
        }
        catch (Exception ex) {
            Log.e("STD","Exception posting document to server on thread", ex);
        }
    }

    public void postDocumentWithValueAsync(String doc, Document adoc) {
        if ( ! isSyncEnabled() ) {
            return;
        }
        try {
            this.postDocumentWithValue(doc, adoc);
        }
        catch (Exception ex) {
            Log.e("STD","Exception posting document to server on thread", ex);
        }
    }

    /**
     * Polls once with auto-login off, so a 403 here cannot start yet another login.
     */
    @Override
    public void onLoginSucceeded(CloudSession cloudSession) {
        try {
            EventBus.getInstance().publish("SSCloudBootstrap.loginComplete", null);
            // After login, poll for doc changes
            pollDocumentChanges(false);
        }
        catch (Exception ex) {
            Log.e("STD","Exception while polling for document changes on longinComplete", ex);
        }
    }

    /**
     * pollOnStart does a blocking network poll, so it runs through executeAsync.
     */
    public void startPollingAsync() {
        StockSpyApp.getInstance().executeAsync(() -> {
            pollOnStart();
        });
    }

    public HashMap getDocs() {
        return docs;
    }

    public void setDocs(HashMap docs) {
        this.docs = docs;
    }

    /**
     * Clear the sync prefs, doc versions and all saved change-flags
     */
    public void logout() {
        AppProperties.removeProperty("sscloud.username");
        AppProperties.removeProperty("sscloud.password");

        //  Clear all version and changespending
        if ( this.getDocs() != null ) {
            // Only names in the docs map now are cleared. For example, "symbolgroups" is not
            // registered once symbolgroups2 is versioned, so its stored keys stay.
            for (Object docObj : this.getDocs().keySet()) {
                String doc = docObj.toString();
                AppProperties.removeProperty(this.versionKey(doc));
                AppProperties.removeProperty(this.changesPendingKey(doc));
            }
        }

        EventBus.getInstance().publish("SSCloudBootstrap.loggedOut", null);
    }

    public Timer getPollTimer() {
        return pollTimer;
    }

    public void setPollTimer(Timer pollTimer) {
        this.pollTimer = pollTimer;
    }

    /**
     * Each call creates a new Timer and makes it the current one. An older timer cancels itself on
     * its next tick (see onPollTick), so only one keeps polling after one interval.
     */
    public void startPollTimerTask() {
        // Polling timer happens asynchronously in a new thread
        Timer timer = new Timer("SSCloud.pollForDocChanges");

        this.setPollTimer( timer );

        // When task gets called, check to see if this is valid, otherwise just cancel the task
        TimerTask task = new TimerTask()
        {
            public void run() {
                onPollTick(timer);
            }
        };

        // The interval is read in seconds: the default "30" gives 30 * 1000 = 30000 ms, used as
        // both initial delay and period. At fixed rate, ticks held up by a slow poll run back to
        // back to catch up.
        long millis = NumberUtils.parseLong(AppProperties.getStringOrDefault("sscloud.updatecheck.interval", "30")) * 1000;
        timer.scheduleAtFixedRate(task, millis, millis);
    }

    /**
     * This identity check retires superseded timers; a stale timer cancels itself instead of
     * polling.
     */
    public void onPollTick(Timer timer) {
        if ( this.getPollTimer() != timer ) {
            timer.cancel();
            return;
        }

        this.pollChanges();
    }

    /**
     * Only blocks network work through isSyncEnabled; timers stay scheduled.
     */
    public void pausePolling() {
        this.pollingEnabled = false;
    }

    /**
     * Resume the polling for cloud-sync.
     *
     */
    public void resumePolling() {
        this.pollingEnabled = true;
    }

    /**
     * Timer polls pass true, so a 403 starts a new login. Exceptions are caught here because one
     * escaping a TimerTask ends the Timer thread.
     */
    public void pollChanges() {
        try {
            pollDocumentChanges(true);
        }
        catch (Exception ex) {
            Log.e("STD", "Exception while polling for document changes", ex);
        }
    }

    private void onSymbolGroupsChanged(Event feedNewsItem) {
        postSymbolGroups2Async(null);
    }

    private void onFeedTemplatesChanged(Event feedNewsItem) {
        this.postFeeds2Async(null);
    }

    private void onLinkTemplatesChanged(Event feedNewsItem) {
        this.postLinksAsync(null);
    }

    private void postNotes() {
        postDocumentAsync("notes");
    }

    public void pollDocumentChanges(boolean attemptAutoLogin) throws IOException {
        pollDocumentChangesWith(attemptAutoLogin, getDocs());
    }

    /**
     * Polls the sync server for document name/version changes
     * If one is found, begins the process of downloading each changed document.
     * A document with the same version and pending local changes is posted.
     *
     * "is there anything I don't have?" (use version key, retrieve the latest version if missing)
     * e.g. Upgrading users that don't have the symbolgroups2 or feeds2 docs at all
     *
     * Note: If service returns 403, a new login is started when attemptAutoLogin is set.
     */
    public void pollDocumentChangesWith(boolean attemptAutoLogin, HashMap docs) throws IOException {
        if ( ! isSyncEnabled() ) {
            // sync is not enabled, so return
            return;
        }

        // Uses the same lock as posting, so a poll cannot interleave with a post that updates the
        // same version and pending keys.
        synchronized (this) {
            ArrayList docNames = new ArrayList(docs.keySet());

            // The single %s gets every registered name, URL-encoded and comma-joined in map order,
            // for example "trades,notes,links".
            String urlPattern = AppProperties.getStringOrDefault("cloud.versions.urlpattern", "https://cloud.example/stockspy-app/sync/document.php?action=version&docs=%s");
            // replace %s with comma separated list of encoded doc names
            List<String> docStringNames = new ArrayList<String>();
            for (Object docName : docNames) {
                String docString = docName.toString();
                String encodedDocString = UrlCodec.encode(docString, "UTF-8");
                docStringNames.add(encodedDocString);
            }
            String tmpDocList = StringUtils.join(docStringNames, ",");
            String url = String.format(urlPattern, tmpDocList);

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response responseDoc = StockSpyApi.getClient().newCall(request).execute();

            try {
                // if 403, attempt to log in again
                int statusCode = responseDoc.code();

                Log.i("StdLog", String.format("SSCloud>>> StatusCode:%d for request:%s", statusCode, url));

                switch (statusCode) {
                    case 200: {
                        ResponseBody body = responseDoc.body();
                        // A missing body means nothing to do; no version or flag is changed.
                        if (body == null) {
                            Log.i(this.logTag, "pollForDocumentChangesWithRetry: responseBody null");
                            return;
                        }

                        StringWriter writer = new StringWriter();
                        org.apache.commons.io.IOUtils.copy(body.byteStream(), writer);
                        String versionData = writer.toString();

                        Log.i(this.logTag, String.format("SSCloud>>> Version-data:%s", versionData));

                        // Any response that is not a JSON object is ignored.
                        Object respDoc = JsonConverter.deserialize(versionData);
                        if (!(respDoc instanceof Map))
                            return;

                        // First process deferred docs that should directly be updated
                        HashMap versionMap = new HashMap((Map) respDoc);
                        for (Object docNameObj : new ArrayList(versionMap.keySet())) {
                            String docName = docNameObj.toString();
                            Document doc = (Document) docs.get(docName);
                            if (doc != null && doc.handleChange(versionMap)) {
                                docs.remove(docName);
                                versionMap.remove(docName);
                            }
                        }

                        // Now process remaining docs in 'documentOrder' - note: Order is used here so
                        // that dependent like feed/feeds2 docs are handled in the right sequence
                        Set docNameSet = new HashSet(versionMap.keySet());

                        // A response with feeds2, links and feeds is processed as feeds, feeds2,
                        // links. Names not in getDocumentOrder follow in HashSet order.
                        List documentOrder = getDocumentOrder();
                        List sortedDocKeys = new ArrayList(10);
                        for (Object docNameObj : documentOrder) {
                            String docName = docNameObj.toString();
                            if (docNameSet.contains(docName)) {
                                sortedDocKeys.add(docName);
                                docNameSet.remove(docName);
                            }
                        }

                        // Append any remaining docs in arbitrary order
                        sortedDocKeys.addAll(docNameSet);

                        // Process in right sequence
                        for (Object docNameObj : sortedDocKeys) {
                            String docName = docNameObj.toString();
                            Map result = (Map) versionMap.get(docName);

                            // A version of -1 marks an un-versioned document. Otherwise the server
                            // version is compared with the recorded one.
                            int version = NumberUtils.toInt((Number) result.get("version"));
                            if (version == -1) {
                                // Un-versioned (obsolete) document: it is only posted if it is
                                // known locally, or if the special property is set to true to init such
                                // server-stored obsolete docs on the device
                                if (docs.containsKey(docName) ||
                                        AppProperties.getBoolean("SSCloudBootstrap.initObsoleteDocs", false)) {
                                    // With skipIfBlank set, an empty local document is not posted
                                    // over the server copy, and its pending flag is cleared.
                                    pushDocumentFromMap(docName, docs, true);
                                }
                                else {
                                    System.out.println("Obsolete un-versioned document skipped! " + docName);
                                }
                            }
                            else {
                                String versionKey = this.versionKey(docName);
                                // With no recorded version this is -1, so any server version of 0
                                // or above counts as newer and is downloaded.
                                int recordedVersion = NumberUtils.parseInt(AppProperties.getStringOrDefault(versionKey, "-1"));
                                // A server version below the recorded one matches neither branch
                                // and is left alone.
                                if (version > recordedVersion) {
                                    // Version on server is newer. We need to retrieve the actual document
                                    boolean result2 = updateDocumentSafe(docName, docs);
                                    if (result2) {
                                        // Document was successfully updated. Update the version
                                        AppProperties.setString(versionKey, String.format("%d", version));
                                    }
                                    else {
                                        Log.i(this.logTag, "pollForDocumentChangesWithRetry: Failed to update document " + docName);
                                        // We didn't succeed updating the document. Just continue..
                                    }
                                }
                                else if (version == recordedVersion) {
                                    // Version is same as we have. Check if we have changes pending

                                    boolean result3 = AppProperties.getBoolean(changesPendingKey(docName), false);
                                    // Local edits are posted only while the versions match, so
                                    // they never overwrite a newer server copy.
                                    if (result3) {
                                        // Post up the data
                                        pushDocument(docName, docs);
                                    }
                                }

                            }
                        }
                    }
                    break;

                    case 403: {
                        // autologin every time we get a 403
                        if (attemptAutoLogin) {
                            // Login runs asynchronously; its success handler polls again with
                            // auto-login off.
                            startLogin();
                        }
                    }
                    break;

                    default:
                        Log.i(this.logTag, "pollForDocumentChangesWithRetry: expected 200 status " + statusCode);
                }
            } finally {
                if (responseDoc != null) responseDoc.close();
            }
        }
    }

    private void postFeeds() {
        postDocumentAsync("feeds2");
    }

    private void postTrades() {
        postDocumentAsync("trades");
    }

    private void startPollTimer() {
        this.startPollTimerTask();
    }

    private void postSymbolGroups() {
        postDocumentAsync("symbolgroups2");
    }



    private void onEnterForeground(Event feedNewsItem) {
        this.resumePolling();
    }

    private void pollOnStart() {
        this.pollAndStartTimer();
    }

    private void onEnterBackground(Event feedNewsItem) {
        this.pausePolling();
    }

    /**
     * The first poll runs on the current thread and the timer starts only after it. The first
     * timed poll therefore comes one full interval later.
     */
    public void pollAndStartTimer() {
        this.pollChanges();

        // Start a background timer to poll for updates
        StockSpyApp.getInstance().executeAsync(() -> {
            startPollTimer();
        });
    }

    private void postLinks() {
        postDocumentAsync("links");
    }

    public void postLinksAsync(Event feedNewsItem) {
        StockSpyApp.getInstance().executeAsync((Runnable) () -> postLinks());
    }

    public void postFeeds2Async(Event feedNewsItem) {
        StockSpyApp.getInstance().executeAsync((Runnable) () -> postFeeds());
    }

    public void postTradesAsync(Event feedNewsItem) {
        StockSpyApp.getInstance().executeAsync((Runnable) () -> postTrades());
    }

    public void postNotesAsync() {
        StockSpyApp.getInstance().executeAsync((Runnable) () -> postNotes());
    }

    public void postSymbolGroups2Async(Object event) {
        StockSpyApp.getInstance().executeAsync( () -> postSymbolGroups() );
    }

    /**
     * Wraps updateDocumentFromServer so that exceptions are logged
     * instead of crashing the app
     *
     */
    private boolean updateDocumentSafe(String docName, HashMap docs) {
        boolean result;

        try {
            result = updateDocumentFromServer(docName, docs);
        }
        catch (Exception ex) {
            result = false;
            Log.e("STD", "Exception updating document from server", ex);
        }
        return result;
    }

    /**
     * For example, "notes" gives "doc.changespending.notes".
     */
    public String changesPendingKey(String docName) {
        return String.format("doc.changespending.%s", docName);
    }

    /**
     * Posts the document, even if the document data is empty.
     *
     * @param docName - name of the document to post
     */
    public void pushDocument(String docName, HashMap docs) {
        pushDocumentFromMap(docName, docs, false);
    }

    /**
     * Takes the same instance lock as a poll; postDocumentToServer enters it again, which Java
     * allows.
     */
    public void pushDocumentFromMap(String docName, HashMap docs, boolean skipIfBlank) {
        synchronized (this) {
            Document adoc = (Document)docs.get(docName);
            this.postDocumentToServer(docName, adoc, skipIfBlank);
        }
    }

    /**
     * Returns false for an unknown name, a non-200 status or any exception. Any 200 returns true,
     * even when the contents failed to load, so the caller still records the server version.
     */
    public boolean updateDocumentFromServer(String docName, HashMap docs) {
        Document adoc = (Document) docs.get(docName);
        if (adoc == null) {
            Log.i(this.logTag, "updateDocumentFromServer: Couldn't find " + docName + " in docsMap");
            return false;
        }
        String urlPattern = AppProperties.getStringOrDefault("cloud.get.urlpattern", "https://cloud.example/stockspy-app/sync/document.php?action=get&doc=%s");
        String url;
        try {
            // The document name fills the single %s, URL-encoded.
            url = String.format(urlPattern, URLEncoder.encode(docName, "UTF-8"));
        }
        catch (UnsupportedEncodingException ex) {
            Log.e(this.logTag,"Exception", ex);
            return false;
        }

        Request request = new Request.Builder()
                .url(url)
                .build();

        try {
            Response responseDoc = StockSpyApi.getClient().newCall(request).execute();

            try {
                int statusCode = responseDoc.code();
                Log.i("StdLog", String.format("SSCloud>>> StatusCode:%d for request:%s", statusCode,url));
                switch (statusCode) {
                    case 200:
                        // A missing body is loaded as an empty string. Toasts must be shown on the
                        // UI thread, hence runOnUiThread.
                        if (!adoc.loadContents(responseDoc.body() != null ? responseDoc.body().string() : "", null)) {
                            ActivityHolder.getActivity().runOnUiThread(() -> showLoadFailure(docName));
                        }
                        // Document contents loaded. Clear the 'changes pending' flag to
                        // indicate we don't need to post this version
                        AppProperties.setBoolean(this.changesPendingKey(docName), false);
                        break;

                    default:
                        // Handle network errors
                        ActivityHolder.getActivity().runOnUiThread(() -> showNetworkError(docName, statusCode));
                        Log.i(this.logTag, String.format("SSCloud>>> Document get failed! %d", statusCode));
                        return false;
                }

                return true; // Went fine
            } finally {
                if (responseDoc != null) responseDoc.close();
            }
        } catch (Throwable ex) {
            // For safety catch any errors
            Log.e(this.logTag, "Throwable in updateDocumentFromServer", ex);
            return false;
        }
    }

    public void postDocumentWithValue(String doc, Document adoc) {
        postDocumentToServer(doc, adoc, false);
    }

    /**
     * Note1: POST occurs synchronously so the changesPending flag can be updated
     * Note2: the versiondevice form field is sent as a hard coded 'xyz'
     *
     */
    public void postDocumentToServer(String docName, Document adoc, boolean skipIfBlank) {

        // Flag the document as having changes pending
        String versionKey = changesPendingKey(docName);
        // Set before the request, so a failed or non-200 post leaves it true. The next poll with
        // matching versions then retries the post.
        AppProperties.setBoolean(versionKey, true);

        Log.i("StdLog", String.format("SSCloud>>> Posting doc:%s",docName));
        synchronized (this) {
            String postJSON = adoc.getContents(null);
            // Only polls of un-versioned documents pass skipIfBlank; change-driven posts send
            // empty contents too.
            if ( skipIfBlank && postJSON.length()==0 ) {

                // The doc contents are empty and blank documents are not to be posted.
                // Just indicate that no changes are pending
                AppProperties.setBoolean(versionKey, false);
                return;
            }

            String urlPattern = AppProperties.getStringOrDefault("cloud.post.urlpattern", "https://cloud.example/stockspy-app/sync/document.php?action=post");
            String url = urlPattern;

            try {

                FormBody.Builder form = new FormBody.Builder();
                form.add("doc", docName);
                form.add("versiondevice", "xyz");
                form.add("value", postJSON);

                Request request = new Request.Builder()
                        .url(url)
                        .post(form.build())
                        .build();

                Response responseDoc = StockSpyApi.getClient().newCall(request).execute();

                try {
                    int statusCode = responseDoc.code();
                    Log.i("StdLog", String.format("SSCloud>>> StatusCode:%d for request:%s", statusCode,url));

                    // Statuses other than 200 are only logged, and the pending flag stays set.
                    switch (statusCode) {
                        // Handle SUCCESS
                        case 200: {
                            final String responseString = responseDoc.body() != null ? responseDoc.body().string() : "";
                            Map result = (Map) JsonConverter.deserialize(responseString);
                            Number versionNumber = (Number) result.get("version");
                            // A 200 reply with no "version" also leaves the pending flag set.
                            if (versionNumber != null) {
                                // The document post was done to the server

                                // Clear the post-pending flag that indicates
                                // that local changes are not posted yet
                                AppProperties.setBoolean(versionKey, false);

                                // Update document version number, to prevent
                                // polling update code from overwriting the document
                                int version = NumberUtils.toInt(versionNumber);
                                String versionKey1 = this.versionKey(docName);
                                AppProperties.setString(versionKey1, String.format("%d", version));
                            }
                            break;
                        }
                    }
                } finally {
                    if (responseDoc != null) responseDoc.close();
                }
            } catch (Throwable ex) {
                Log.e(this.logTag, "IOException in postDocumentToServer", ex);
            }
        }
    }

    /**
     * For example, "feeds2" gives "doc.version.feeds2". The value is stored as a decimal string
     * and read back with a default of "-1".
     */
    public String versionKey(String docName) {
        return String.format("doc.version.%s", docName);
    }

    /**
     * Each version 1 document comes before its successor; names not listed are processed after
     * these.
     */
    public List getDocumentOrder() {
        String documentOrder [] = { "symbolgroups", "symbolgroups2", "feeds", "feeds2" };
        return Arrays.asList(documentOrder);
    }
}
