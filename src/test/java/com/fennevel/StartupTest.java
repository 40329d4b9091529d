package com.fennevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import com.google.android.play.core.review.ReviewManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.feed.AppProperties;
import app.feed.Symbol;
import app.ui.FeedbackFragment;
import app.ui.NotificationSetup;
import app.ui.ResourceIds;
import app.ui.AlertResIds;
import app.ui.ViewIds;
import server.StandInServer;
import server.StartupRoutes;

/**
 * What the app does as it starts, against the stand-in server: the call home with the app's
 * details and the properties it stores from the answer, the ticker migration the server offers
 * through an objLink, the server's message and the upgrade prompt, the rating prompt, crash
 * reports, the notification permission and a notification's symbol deep link, picture-in-picture
 * or the floating chart from the details (company icons: CompanyIconTest).
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    static {
        // Set in the static initializer, so the property is in place before the runner starts any
        // test, as the Android runtime would have it.
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Before
    public void startWithoutTheSettingsOfEarlierTests() {
        // The settings' database and cache are the process's and outlive a test; the application
        // has read them by now: each test starts with none, as a fresh install does.
        AppProperties.getCache().clear();
    }

    /**
     * The route maps are static and read by every later call home, so a migration or message left
     * here would change the next test's start; callHomes is kept and indexed from a size taken
     * before each launch.
     */
    @After
    public void forgetTheServersData() {
        StartupRoutes.migrations.clear();
        StartupRoutes.message.clear();
    }

    @Test
    public void theCallHomeSendsTheAppsDetailsAndItsAnswerIsStored() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // Calls recorded by earlier tests stay in the list, so this launch's first call home is at
        // index before.
        int before = StartupRoutes.callHomes.size();
        Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup();
        // The query is recorded once the server receives it, but the properties are stored only
        // after the app has read the answer, so the wait needs both.
        Idle.until(() -> StartupRoutes.callHomes.size() > before
                && AppProperties.getString("SSApiSplitsLoader.url") != null);

        String query = StartupRoutes.callHomes.get(before);
        // launchCount=1 because the cleared settings make this a first launch; version and
        // versionCode match the manifest, and sdk, model and manufacturer are the values under
        // Robolectric.
        for (String detail : new String[]{"messageID=noID", "license=FREE", "launchCount=1", "starRating=0",
                "version=1.0", "versionCode=120", "sdk=35", "model=robolectric", "manufacturer=robolectric",
                "locale=" + java.util.Locale.getDefault()}) {
            // Wrapping the query in '&' makes a detail match only as a whole parameter: for a
            // query "x=1&launchCount=12", "&launchCount=1&" is not found in
            // "&x=1&launchCount=12&", so the check fails rather than passing on a prefix.
            assertTrue(detail + " in " + query, ("&" + query.substring(query.indexOf('?') + 1) + "&").contains("&" + detail + "&"));
        }
        // The answer's settings are stored, and the launch is counted for the next call.
        assertEquals(server + "/psplits/%s", AppProperties.getString("SSApiSplitsLoader.url"));
        assertEquals(server + "/symbollookup?q=%s&prefix=true", AppProperties.getString("ylookup.url"));
        assertEquals("2", AppProperties.getString("launchCount"));
    }

    @Test
    public void aTickerTheServerListsForMigrationIsRenamedInTheWatchlist() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // Put before the launch so that the call home's answer offers the rename through its
        // objLink.
        StartupRoutes.migrations.put("GOOG", "GOOGL");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();

        // The rename lands only after the answer arrives, so the list is polled; watchlist returns
        // an empty list while the adapter is unset.
        Idle.until(() -> watchlist(activity).contains("GOOGL"));
        List<String> codes = watchlist(activity);
        assertTrue("GOOGL in " + codes, codes.contains("GOOGL"));
        assertFalse("GOOG gone from " + codes, codes.contains("GOOG"));
        // The applied version is checked against the objLink map version stored beside it; both
        // must read 2.
        assertEquals("2", AppProperties.getString("migrateSymbols.appliedVersion"));
        assertEquals("2", AppProperties.getString("objLink.Symbol.migrationMap.version"));
    }

    @Test
    public void theServersMessageShowsUntilTheUserAsksNotThenTheUpgradePromptAtItsLaunchCount() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        StartupRoutes.message.put("messageID", "m7");
        StartupRoutes.message.put("messageTitle", "Maintenance tonight");
        // The server text holds a literal backslash and n, and the shown message must turn it into
        // a line break, as the assertion below checks.
        StartupRoutes.message.put("messageText", "Quotes pause at 22:00.\\nBack by 23:00.");
        StartupRoutes.message.put("messageCancelText", "Close");
        StartupRoutes.message.put("messageActionCount", "1");
        StartupRoutes.message.put("messageActionText0", "Don't show again");
        // The action's URL is a word the app acts on, not a web address: here it stores the
        // message's ID under dontShowMessageID.
        StartupRoutes.message.put("messageActionUrl0", "dontShowMessageID");
        Intent intent = LaunchIntents.withServer(server);
        // The upgrade prompt as an alert from the launch counted 2 on, every launch.
        intent.putExtra("setProp.sub.tryShowSubscribeUpsell", "true");
        intent.putExtra("setProp.Subscribe.showAlert", "true");
        intent.putExtra("setProp.sub.upsellLaunchCountThreashold", "2");
        intent.putExtra("setProp.sub.upsellLaunchCountInterval", "1");

        // The message comes first (launch count 2); its action stores that it is not to show again.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // With the message and the upgrade prompt both due at count 2, the latest dialog here must
        // be the message.
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the server's message shown", message);
        assertEquals("Maintenance tonight", Shadows.shadowOf(message).getTitle().toString());
        assertEquals("Quotes pause at 22:00.\nBack by 23:00.", Shadows.shadowOf(message).getMessage().toString());
        assertEquals("Close", message.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The positive button carries the single action (messageActionCount 1), while the cancel
        // text is on the neutral button.
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("m7", AppProperties.getString("dontShowMessageID"));
        // Taken through to destroy so that the next buildActivity is a separate launch, counted 3.
        first.pause().stop().destroy();

        // Next launch (count 3): the same message stays away and the upgrade prompt shows.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The dialogs recorded by the first launch were reset, so the latest dialog can only be
        // from this launch.
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the upgrade prompt shown", upgrade);
        assertEquals("Remove Ads \u25b6 StockSpy Pro", Shadows.shadowOf(upgrade).getTitle().toString());
        assertEquals("Subscribe", upgrade.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void theFifthLaunchAsksForFeedbackAndAfterAYesTheNextOneForAPlayReview() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        // The review follows a "yes" after this many days.
        intent.putExtra("setProp.feedbackmenu.waitdays", "0");
        // launchedFrom records each activity a review was launched from; the size before the loop
        // lets the test pick out the review it causes.
        int reviews = ReviewManager.launchedFrom.size();

        // Each pass is a separate launch through raterLaunch, which waits until the use count
        // equals the pass number, so passes 1 to 4 show nothing, 5 asks and 6 reviews.
        for (int launch = 1; launch <= 6; launch++) {
            ActivityController<MainActivity> c = raterLaunch(intent, launch);
            // The feedback question is a fragment added under the tag "show", so a null lookup
            // means no prompt.
            Fragment feedback = c.get().getSupportFragmentManager().findFragmentByTag("show");
            if (launch < 5) {
                assertNull("no prompt at launch " + launch, feedback);
            } else if (launch == 5) {
                // Default appirater.USES_UNTIL_PROMPT.v2 is 5: the feedback question first.
                assertTrue("feedback asked at launch 5", feedback instanceof FeedbackFragment);
                ((AlertDialog) ((FeedbackFragment) feedback).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // Idles the main looper so that the click's handler runs and stores the choice
                // before the assertions.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                // A yes stores selection 1 but launches no review yet; waitdays 0 lets the review
                // come at the very next launch.
                assertEquals("1", AppProperties.getString("feedbackmenu.selection"));
                assertEquals(reviews, ReviewManager.launchedFrom.size());
            } else {
                // The review is launched after start, so the count is polled before checking which
                // activity launched it.
                Idle.until(() -> ReviewManager.launchedFrom.size() > reviews);
                assertNull("feedback not asked again", feedback);
                assertEquals(reviews + 1, ReviewManager.launchedFrom.size());
                // Compared by identity, so the review must come from this launch's activity and
                // not an earlier one in the list.
                assertTrue(ReviewManager.launchedFrom.get(reviews) == c.get());
                assertNotNull(AppProperties.getString("Appirater.lastRateTime"));
            }
            c.pause().stop().destroy();
        }
    }

    @Test
    public void withPlayRatingsOffTheFifthLaunchShowsTheRateDialogWhoseFiveStarsOpenTheStore() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        // Both are off, so the prompt due at launch 5 is the rate dialog, not the feedback
        // question or a review.
        intent.putExtra("setProp.askForFeedback", "false");
        intent.putExtra("setProp.usePlayRatings", "false");

        for (int launch = 1; launch <= 6; launch++) {
            // Cleared each pass so that a null latest dialog at the other launches means this
            // launch showed none.
            ShadowAlertDialog.reset();
            // Taken before the launch, so at launch 6 the index points at that launch's own call
            // home.
            int calls = StartupRoutes.callHomes.size();
            ActivityController<MainActivity> c = raterLaunch(intent, launch);
            MainActivity activity = c.get();
            if (launch == 5) {
                Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
                AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
                assertNotNull("rate dialog at launch 5", rate);
                CharSequence app = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo());
                assertEquals("Rate " + app, Shadows.shadowOf(rate).getTitle().toString());
                ((RatingBar) rate.findViewById(AlertResIds.ratingBar)).setRating(5);
                // Setting five stars is all it takes: the dialog starts the store, closes itself
                // and stores the rating, as the next lines check.
                Intent store = Shadows.shadowOf(activity).getNextStartedActivity();
                assertEquals("market://details?id=com.fennevel", String.valueOf(store.getData()));
                assertFalse(rate.isShowing());
                assertEquals("5", AppProperties.getString("starRating"));
            } else {
                assertNull("no rate dialog at launch " + launch, ShadowAlertDialog.getLatestAlertDialog());
            }
            if (launch == 6) {
                // The rating goes home with the next start; this version is not asked again.
                Idle.until(() -> StartupRoutes.callHomes.size() > calls);
                // Matched with '&' on both sides, so starRating=5 must be a whole parameter inside
                // the query.
                assertTrue(StartupRoutes.callHomes.get(calls), StartupRoutes.callHomes.get(calls).contains("&starRating=5&"));
            }
            c.pause().stop().destroy();
        }
    }

    /**
     * One start of the app, once its rater has counted it. The rater runs once a process (a
     * static flag): each launch here stands for a new process.
     */
    private static ActivityController<MainActivity> raterLaunch(Intent intent, int launch) throws Exception {
        // The flag is static and would still be true from the previous launch in this JVM, so the
        // rater would skip counting; it is reset by reflection before each build.
        Field raterRan = MainActivity.class.getDeclaredField("appiraterLaunched");
        raterRan.setAccessible(true);
        raterRan.setBoolean(null, false);
        // The rater keeps its counts in the shared preferences named after the package, opened in
        // mode 0 (private).
        SharedPreferences counts = RuntimeEnvironment.getApplication().getSharedPreferences("com.fennevel", 0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Waits for the count to equal this launch number exactly, so a missed or doubled count
        // fails the assertion below.
        Idle.until(() -> counts.getInt("APPIRATER_USE_COUNT", 0) == launch);
        assertEquals(launch, counts.getInt("APPIRATER_USE_COUNT", 0));
        // A further short wait lets a prompt due at this count appear before the caller looks for
        // it.
        Idle.forMillis(300);
        return c;
    }

    @Test
    public void anUncaughtExceptionIsReportedToTheServer() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // The shipped settings: the reporter sends from versionCode 120, the manifest's.
        Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup();
        // Taken after setup, so only a report from this test's crash is looked at.
        int before = StandInServer.get().getCrashReports().size();

        // Thrown on a thread named "crashing" with nothing to catch it, so the exception reaches
        // the uncaught-exception handling, and the thread name must appear in the report.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("details of a crash for the server");
        }, "crashing");
        crashing.start();
        // Joins with a limit of 10 seconds, so a thread that never ends cannot hang the test.
        crashing.join(10000);

        Idle.until(() -> StandInServer.get().getCrashReports().size() > before);
        assertTrue("a crash report arrived", StandInServer.get().getCrashReports().size() > before);
        String[] report = StandInServer.get().getCrashReports().get(before);
        // report[0] is the report's name, ending with the package, version name and versionCode;
        // report[1] is its text with the exception and thread.
        assertTrue(report[0], report[0].endsWith("-com.fennevel-1.0-120.stacktrace"));
        assertTrue(report[1], report[1].contains("java.lang.IllegalStateException: details of a crash for the server"));
        assertTrue(report[1], report[1].contains("crashing"));
    }

    @Test
    public void aNotificationsSymbolOpensThatSymbolsDetails() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        // The symbol a notification carries; the activity reads it from the launch intent.
        intent.putExtra("notifSymbol", "TSLA");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The activity waits half a second before it opens the symbol.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        View details = NewsScreens.details(activity, ViewIds.nameText);
        assertEquals("TSLA", activity.getSelectedSymbol().getSymbolCode());
        assertEquals("TSLA: Tesla, Inc.", ((TextView) details.findViewById(ViewIds.nameText)).getText().toString());
    }

    @Test
    public void aNotificationsSymbolOpensItsDetailsAgainWhenTheActivityIsMadeAgain() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        intent.putExtra("notifSymbol", "TSLA");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Back returns to the watchlist first, so details shown after recreate can only come from
        // the intent being read again.
        controller.get().onBackPressed();
        // Turned on the watchlist, the activity is made again from the same intent.
        controller.recreate();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        View details = NewsScreens.details(controller.get(), ViewIds.nameText);
        assertEquals("TSLA: Tesla, Inc.", ((TextView) details.findViewById(ViewIds.nameText)).getText().toString());
    }

    @Test
    public void fromTheSecondLaunchTheStartAsksToPostNotificationsUntilAnswered() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        // The first launch is counted by its call home.
        int calls = StartupRoutes.callHomes.size();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // launchCount moves off 1 only once the first call home's answer is stored, so the first
        // start is complete before it is destroyed.
        Idle.until(() -> StartupRoutes.callHomes.size() > calls && !"1".equals(AppProperties.getString("launchCount")));
        first.pause().stop().destroy();

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowActivity shadow = Shadows.shadowOf(second.get());
        // The request comes from start work that runs after setup, so it is polled for.
        Idle.until(() -> shadow.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertNotNull("notification permission asked", request);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // The price alerts channel must already exist once the permission has been asked for.
        assertNotNull("price alerts channel", second.get().getSystemService(NotificationManager.class)
                .getNotificationChannel(NotificationSetup.CHANNEL_ID));
        // Refused: kept, and not asked again at the next start.
        second.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // The refusal is stored as the string "false", and that stored answer keeps the third
        // launch from asking.
        assertEquals("false", AppProperties.getString("NotificationSetup.permissionGranted"));
        second.pause().stop().destroy();

        MainActivity third = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A fixed wait, because the check is that nothing happens, and there is no event to wait
        // for.
        Idle.forMillis(500);
        assertNull("not asked again", Shadows.shadowOf(third).getLastRequestedPermission());
    }

    @Test
    public void theDetailsPipButtonEntersPictureInPictureOrSaysFloatingChartsAreNotSupported() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        Button pip = NewsScreens.openDetails(activity, "AAPL").findViewById(ResourceIds.pipButton);
        // Clicked with pipButton.usePip not yet set, which takes the picture-in-picture path.
        pip.performClick();
        assertTrue("in picture-in-picture", activity.isInPictureInPictureMode());

        // Without picture-in-picture the floating chart is offered: drawing over other apps is
        // allowed, and on SDK 28 and above the app only says so and goes to the home screen.
        AppProperties.setString("pipButton.usePip", "false");
        ShadowSettings.setCanDrawOverlays(true);
        // Reset so that the wait below sees only the dialog from the second click.
        ShadowAlertDialog.reset();
        pip.performClick();
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("floating chart dialog", dialog);
        assertEquals("Unfortunately, Floating charts are not supported on this version of Android",
                Shadows.shadowOf(dialog).getTitle().toString());
        // The floating chart service is not started; the app starts the home screen instead.
        assertNull("no floating chart service", Shadows.shadowOf(activity).getNextStartedService());
        Intent home = Shadows.shadowOf(activity).getNextStartedActivity();
        assertTrue("home screen: " + home, home != null && home.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Collects every symbol code in the symbol list's adapter, group by group, skipping null
     * children. While the adapter is unset it returns an empty list, so startup can poll it.
     */
    private static List<String> watchlist(MainActivity activity) {
        List<String> codes = new ArrayList<>();
        ExpandableListView list = activity.findViewById(AlertResIds.symbolList);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                Symbol s = (Symbol) a.getChild(g, c);
                if (s != null) {
                    codes.add(s.getSymbolCode());
                }
            }
        }
        return codes;
    }
}
