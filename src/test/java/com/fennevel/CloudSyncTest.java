package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.fennevel.SettingsScreens.dialogTitled;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.feed.AppProperties;
import app.feed.SymbolGroupManager;
import app.ui.AlertResIds;
import app.ui.SettingsFragment;
import server.CloudRoutes;
import server.StandInServer;

/**
 * The cloud account and sync, through the settings screen (the watchlist's Settings button): a new
 * account registered on the stand-in server gets this app's documents, a symbol added and a note
 * written go up to it; a second app state logs in to that account (after a wrong password) and
 * receives them, then deletes the account. While an app state is logged in, its timed poll applies
 * a change another device made to the account's symbol groups.
 *
 * The second state runs in a sandbox of its own (Robolectric builds one per configuration, each
 * with its own class loader, so the app's statics, database and settings start empty, as on a
 * second device); it reaches the first state's server through a system property.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudSyncTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private static final String USER = "trader@mail.example";
    private static final String PASSWORD = "s3cret";
    private static final String NOTE = "Watch the earnings call";

    @Test
    public void a_registerAddASymbolAndANoteTheyReachTheServerThenLogOut() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        System.setProperty("CloudSyncTest.server", server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        Idle.until(() -> SymbolGroupManager.getInstance().getGroups().size() > 0);

        // Settings > Create Account
        SettingsFragment settings = SettingsScreens.open(activity);
        assertTrue(rowTexts(settings, "Cloud Sync").toString(), rowTexts(settings, "Cloud Sync").contains(" Create Account"));
        register(activity, settings, USER);
        Idle.until(() -> dialogTitled("Registered!") != null);
        assertNotNull("Registered! shown", dialogTitled("Registered!"));
        assertTrue(CloudRoutes.hasAccount(USER));
        // The account starts from this device's data: its groups go up
        Idle.until(() -> doc("symbolgroups2") != null);
        assertTrue(String.valueOf(doc("symbolgroups2")), doc("symbolgroups2").contains("Index ETFs"));
        // and its feeds and links
        Idle.until(() -> doc("feeds2") != null && doc("links") != null);
        assertNotNull(doc("feeds2"));
        assertTrue(doc("links"), doc("links").replace("\\/", "/").contains("/pages/quote/<SYMBOL>"));

        // The Cloud Sync rows follow the login state
        if (activity.getSupportFragmentManager().findFragmentById(AlertResIds.mainContainer) != null) {
            activity.getSupportFragmentManager().popBackStack();
            Idle.forMillis(300);
        }
        List<String> cloudRows = rowTexts(settings, "Cloud Sync");
        assertTrue(cloudRows.toString(), cloudRows.contains(" Log Out") && !cloudRows.contains(" Login"));
        activity.getSupportFragmentManager().popBackStack();
        Idle.forMillis(300);

        // Add two symbols through the watchlist's Add button
        activity.findViewById(AlertResIds.groupDetailsButton).performClick();
        Idle.forMillis(300);
        ((EditText) activity.findViewById(AlertResIds.symbolInput)).setText("AMD,IBM");
        activity.findViewById(AlertResIds.searchButton).performClick();
        Idle.until(() -> doc("symbolgroups2") != null && doc("symbolgroups2").contains("AMD") && doc("symbolgroups2").contains("\"IBM\""));
        assertTrue(doc("symbolgroups2"), doc("symbolgroups2").contains("\"IBM\""));

        // A note on AMD, in its details' NOTES tab
        Idle.forMillis(300);
        View details = NewsScreens.openDetails(activity, "AMD");
        EditText notes = NewsScreens.selectTab(details, "NOTES", AlertResIds.notesInput);
        notes.setText(NOTE);
        // The tab saves once typing has paused for 5 s (a delayed post on the main looper)
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        Idle.until(() -> NOTE.equals(doc("notes.AMD")) && doc("notes") != null && doc("notes").contains("AMD"));
        assertEquals(NOTE, doc("notes.AMD"));
        assertEquals("[\"AMD\"]", doc("notes"));

        // Log out: the Login row is back and the server ended the session
        activity.getSupportFragmentManager().popBackStack();
        Idle.forMillis(300);
        settings = SettingsScreens.open(activity);
        tapRow(settings, "Cloud Sync", " Log Out");
        SettingsFragment shown = settings;
        Idle.until(() -> rowTexts(shown, "Cloud Sync").contains(" Login"));
        assertTrue(rowTexts(settings, "Cloud Sync").toString(), rowTexts(settings, "Cloud Sync").contains(" Login"));
        assertFalse(rowTexts(settings, "Cloud Sync").contains(" Log Out"));
    }

    @Test
    @Config(instrumentedPackages = "server")
    public void b_aSecondAppStateLogsInReceivesTheDocumentsAndDeletesTheAccount() throws Exception {
        String server = System.getProperty("CloudSyncTest.server");
        assertNotNull("the first state ran", server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        Idle.until(() -> SymbolGroupManager.getInstance().getGroups().size() > 0);
        assertFalse("a fresh state", SymbolGroupManager.getInstance().hasSymbolName("AMD"));

        // A wrong password fails
        SettingsFragment settings = SettingsScreens.open(activity);
        login(activity, settings, "wrong");
        Idle.until(() -> dialogTitled("Login Failed") != null);
        assertNotNull("Login Failed shown", dialogTitled("Login Failed"));

        // The right one logs in and the account's documents replace the device's
        login(activity, settings, PASSWORD);
        Idle.until(() -> dialogTitled("Logged In") != null);
        assertNotNull("Logged In shown", dialogTitled("Logged In"));
        Idle.until(() -> SymbolGroupManager.getInstance().hasSymbolName("AMD"));
        assertTrue(SymbolGroupManager.getInstance().hasSymbolName("IBM"));
        // the groups, feeds and links documents were applied (their versions recorded)
        Idle.until(() -> recorded("symbolgroups2") > 0 && recorded("feeds2") > 0 && recorded("links") > 0);
        assertTrue(recorded("symbolgroups2") > 0);
        assertTrue("feeds2 applied", recorded("feeds2") > 0);
        assertTrue("links applied", recorded("links") > 0);

        // AMD's note arrives in its NOTES tab
        backToWatchlist(activity);
        View details = NewsScreens.openDetails(activity, "AMD");
        EditText notes = NewsScreens.selectTab(details, "NOTES", AlertResIds.notesInput);
        Idle.until(() -> NOTE.equals(notes.getText().toString()));
        assertEquals(NOTE, notes.getText().toString());

        // Delete the account
        backToWatchlist(activity);
        settings = SettingsScreens.open(activity);
        tapRow(settings, "Cloud Sync", " Delete Account...");
        Idle.until(() -> dialogTitled("Confirm Account Deletion") != null);
        ((AlertDialog) dialogTitled("Confirm Account Deletion")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.until(() -> dialogTitled("Account Deleted") != null);
        assertNotNull("Account Deleted shown", dialogTitled("Account Deleted"));
        assertTrue(rowTexts(settings, "Cloud Sync").contains(" Create Account"));
        // the account is gone: its password no longer logs in
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        Idle.forMillis(200);
        login(activity, settings, PASSWORD);
        Idle.until(() -> dialogTitled("Login Failed") != null);
        assertNotNull("Login Failed shown", dialogTitled("Login Failed"));
    }

    @Test
    public void c_whileLoggedInThePollAppliesAnotherDevicesChange() throws Exception {
        String user = "second@mail.example";
        String server = "http://127.0.0.1:" + StandInServer.start();
        android.content.Intent intent = LaunchIntents.withServer(server);
        intent.putExtra("setProp.sscloud.updatecheck.interval", "1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Idle.until(() -> SymbolGroupManager.getInstance().getGroups().size() > 0);
        SettingsFragment settings = SettingsScreens.open(activity);
        register(activity, settings, user);
        Idle.until(() -> CloudRoutes.documentsOf(user).get("symbolgroups2") != null
                && recorded("symbolgroups2") == CloudRoutes.documentsOf(user).get("symbolgroups2").version);
        assertFalse(SymbolGroupManager.getInstance().hasSymbolName("NVDA"));

        // Another device adds NVDA to the first group
        String groups = CloudRoutes.documentsOf(user).get("symbolgroups2").value;
        int at = groups.indexOf('[', groups.indexOf("\"symbols\"")) + 1;
        String cookie = send(server + "/sync/login.php", null, "username=" + enc(user) + "&password=" + enc(PASSWORD));
        send(server + "/sync/document.php?action=post", cookie, "doc=symbolgroups2&versiondevice=other&value="
                + enc(groups.substring(0, at) + "\"NVDA\"," + groups.substring(at)));
        int version = CloudRoutes.documentsOf(user).get("symbolgroups2").version;

        // The app's next poll fetches it: NVDA joins the watchlist
        Idle.until(() -> recorded("symbolgroups2") == version && SymbolGroupManager.getInstance().hasSymbolName("NVDA"));
        assertEquals(version, recorded("symbolgroups2"));
        assertTrue(SymbolGroupManager.getInstance().hasSymbolName("NVDA"));
        backToWatchlist(activity);
        NewsScreens.rowOf(activity.findViewById(AlertResIds.symbolList), "NVDA");
    }

    /** Another device's request: a form POST (with the session cookie if given); returns the cookie set. */
    private static String send(String url, String cookie, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(url, 200, c.getResponseCode());
        String set = c.getHeaderField("Set-Cookie");
        c.disconnect();
        return set == null ? null : set.split(";")[0];
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static void backToWatchlist(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 5 && !(activity.getSupportFragmentManager()
                .findFragmentById(AlertResIds.fragmentContainer) instanceof SymbolListFragment); i++) {
            activity.getSupportFragmentManager().popBackStack();
            Idle.forMillis(200);
        }
    }

    /** The version of a cloud document this app state has applied or posted, -1 when none. */
    private static int recorded(String name) {
        return Integer.parseInt(AppProperties.getStringOrDefault("doc.version." + name, "-1"));
    }

    /** A document the first state's account holds on the server (in the first state's sandbox). */
    private static String doc(String name) {
        CloudRoutes.Doc d = CloudRoutes.documentsOf(USER).get(name);
        return d == null ? null : d.value;
    }

    private static void register(MainActivity activity, SettingsFragment settings, String user) throws InterruptedException {
        tapRow(settings, "Cloud Sync", " Create Account");
        Idle.forMillis(300);
        SettingsScreens.assertPageCoversList(activity);
        View reg = activity.findViewById(AlertResIds.register_email_input).getRootView();
        ((EditText) reg.findViewById(AlertResIds.register_email_input)).setText(user);
        ((EditText) reg.findViewById(AlertResIds.register_password_input)).setText(PASSWORD);
        ((EditText) reg.findViewById(AlertResIds.register_confirm_password_input)).setText(PASSWORD);
        reg.findViewById(AlertResIds.register_submit_button).performClick();
    }

    private static void login(MainActivity activity, SettingsFragment settings, String password) throws InterruptedException {
        tapRow(settings, "Cloud Sync", " Login");
        Idle.forMillis(300);
        SettingsScreens.assertPageCoversList(activity);
        View login = activity.findViewById(AlertResIds.login_email_input).getRootView();
        ((EditText) login.findViewById(AlertResIds.login_email_input)).setText(USER);
        ((EditText) login.findViewById(AlertResIds.login_password_input)).setText(password);
        login.findViewById(AlertResIds.login_submit_button).performClick();
    }

    private static ExpandableListView list(SettingsFragment settings) {
        return settings.getView().findViewById(AlertResIds.settingsList);
    }

    private static int section(ExpandableListView list, String titleStart) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            if (((TextView) a.getGroupView(g, false, null, list)).getText().toString().startsWith(titleStart)) {
                return g;
            }
        }
        throw new AssertionError("no section " + titleStart);
    }

    private static List<String> rowTexts(SettingsFragment settings, String titleStart) {
        return SettingsScreens.rowTexts(list(settings), section(list(settings), titleStart));
    }

    private static void tapRow(SettingsFragment settings, String titleStart, String text) {
        SettingsScreens.tapRow(list(settings), section(list(settings), titleStart), text);
    }
}
