/*
 * Builds a settings screen as an expandable list whose groups are Section objects holding Row
 * descriptors, where each Row bundles lambdas for creating, binding, showing and clicking its
 * view, all pointing at this fragment's methods. onCreateView assembles the sections, and both the
 * anonymous adapter and onChildClick find rows through Section.getVisibleRows, which re-evaluates
 * visibility on every call. Row clicks write preferences, switch the AppCompat night mode, or open
 * fragments, links and dialogs. Cloud logout and account deletion hop between worker threads and
 * the UI thread through runOnUiThread. Between onStart and onStop a login-change listener
 * refreshes the adapters so the cloud rows follow the session state.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentTransaction;

import app.core.ActivityHolder;
import app.core.Event;
import app.core.EventBus;
import app.core.Listener;
import app.cloudsync.CloudSession;
import app.cloudsync.CloudSync;
import app.chart.ui.SymbolCellView;
import app.data2.DownloadLinks;
import app.feed.AppProperties;
import app.format.Analytics;

import com.fennevel.PhoneWebviewerFragment;
import com.fennevel.PortraitSymbolDetailsHelper;
import com.fennevel.StockSpyApp;
import com.fennevel.custom.BaseFragment;

import app.widget.ListViewUtils;

import app.util.FragmentUtils;

import app.text.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Most private methods below come in per-row sets of enabled test, visible test, view factory,
 * binder and click handler, and are reached through the Row lambdas built in the create*Section
 * methods.
 */
public class SettingsFragment extends BaseFragment {
    private View rootView;
    /**
     * Sections in display order, filled in onCreateView; the adapter reads this field on every
     * call, so group positions are indexes into this list.
     */
    private ArrayList sections;
    /**
     * One listener instance is kept in a field so that onStop unsubscribes the very object that
     * onStart subscribed; evaluating the method reference twice need not yield the same object.
     */
    private Listener loginListener = this::onLoginStateChanged;
    /**
     * Created lazily and shared by every cloud row label, so all labels use one drawable with one
     * set of bounds.
     */
    private Drawable indicatorDrawable;
    /**
     * Adapter attached to the list; the theme click handlers notify it so that the radio rows
     * rebind against the new night mode.
     */
    private BaseExpandableListAdapter listAdapter;
    /**
     * Refreshed together with listAdapter in refreshAdapters, which skips it while it is null.
     */
    private BaseExpandableListAdapter firstAdapter;

    /**
     * Visible test for the Diagnostics section's row; it defaults to true when the property is
     * absent, but the section itself is only added when Settings.showDiagnosticsSection is true.
     */
    private static boolean isDiagnosticsSettingOn() {
        return AppProperties.getBoolean("settings.showDiagnostics", true);
    }

    /**
     * Loads the icon on the first call and sizes it as a square whose side is the passed view's
     * text size, e.g. a 42px text size gives bounds 0,0,42,42; later calls return the same
     * drawable with those bounds whatever view they pass.
     */
    private Drawable getIndicatorDrawable(TextView view) {
        if (indicatorDrawable == null) {
            indicatorDrawable = getActivity().getResources().getDrawable(DividerResources.actionIcon);
            int textSize = (int) view.getTextSize();
            indicatorDrawable.setBounds(0, 0, textSize, textSize);
        }
        return indicatorDrawable;
    }

    private static void bindJsonTesterRow(View row) {
        TextView label = (TextView) row.findViewById(android.R.id.text1);
        label.setText(AppProperties.getStringOrDefault("", "JsonObj Tester"));
    }

    /**
     * Reads the info-page URL from AppProperties, falling back to a built-in default, and opens it
     * inside the app through the current activity rather than with a VIEW intent.
     */
    private static void openInfoPage(View view) {
        String url = AppProperties.getStringOrDefault("phone.infopage", "https://links.example/info");
        ActivityHolder.getActivity().openLinkInApp(url);
        Analytics.logEvent("Settings", "About", "Info Page");
    }

    /**
     * Pops the top entry of the parent manager's back stack; wired to the header back button in
     * onCreateView.
     */
    private void goBack(View view) {
        getParentFragmentManager().popBackStack();
    }

    private static View createAboutInfoView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    /**
     * The index is the loop position captured in createDownloadsSection, so it matches the order
     * of DownloadLinks.getLinks(); a generic VIEW intent lets the system pick the app that handles
     * the URL.
     */
    private void openDownloadLink(int index, View view) {
        String url = DownloadLinks.getInstance().getUrl(index);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(intent);
    }

    private static boolean isAboutInfoEnabled() {
        return true;
    }

    private static boolean isAboutInfoVisible() {
        return true;
    }

    private static void bindInfoRow(View view) {
        TextView label = (TextView) view.findViewById(android.R.id.text1);
        label.setText(AppProperties.getStringOrDefault("stockspyNewsAndInfo", "StockSpy News & Info"));
    }

    private static View createAboutPrivacyView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    private static boolean isPrivacyEnabled() {
        return true;
    }

    private static boolean isPrivacyVisible() {
        return true;
    }

    /**
     * Unlike the info page, the privacy policy leaves the app through a VIEW intent; the URL is
     * configurable through AppProperties.
     */
    private void openPrivacyPolicy(View view) {
        String policyUrl = AppProperties.getStringOrDefault("phone.privacy_policy", "https://app.example/privacy_policy.html");
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(policyUrl)));
        Analytics.logEvent("Settings", "About", "Privacy Policy");
    }

    private static void bindPrivacyRow(View view) {
        TextView label = (TextView) view.findViewById(android.R.id.text1);
        label.setText(AppProperties.getStringOrDefault("stockspyPrivacyPolicy", "Privacy Policy"));
    }

    /**
     * The checkbox state is read from SymbolCellView when the view is created; this row has no
     * binder, so the state set here is what the row shows.
     */
    private View createTradePerfView(LayoutInflater inflater, ViewGroup parent) {
        return createCheckableRow(inflater, parent, SymbolCellView.shouldDisplayQuoteAndPerformance(), "Symbol Trade performance");
    }

    /**
     * Intentionally empty: the checked state is applied when createOpenExternalView builds the
     * view.
     */
    private static void bindOpenExternalRow(View row) {
    }

    /**
     * Intentionally empty: the checked state is applied when createReaderAutoView builds the view.
     */
    private static void bindReaderRow(View row) {
    }

    private static void bindAboutDiagnosticsRow(View view) {
        TextView label = (TextView) view.findViewById(android.R.id.text1);
        label.setText(AppProperties.getStringOrDefault("showDiagnostics", "Show Diagnostics"));
    }

    /**
     * Checkbox state comes from PortraitSymbolDetailsHelper at creation; the row uses the short
     * Row constructor, so it has no binder and is always visible.
     */
    private View createLinksView(LayoutInflater inflater, ViewGroup parent) {
        return createCheckableRow(inflater, parent, PortraitSymbolDetailsHelper.isLinksEnabled(), "Show Links in Symbol Details");
    }

    private static boolean isLightEnabled() {
        return true;
    }

    private static boolean isLightVisible() {
        return true;
    }

    /**
     * Persists the choice under the theme key and applies the mode, then notifies the adapter so
     * that every radio row re-runs its binder and the check marks move to Light.
     */
    private void selectLightTheme(View view) {
        Analytics.logEvent("Settings", "Theme", "Light");
        AppProperties.setString("theme", "light");
        // 1 is AppCompatDelegate.MODE_NIGHT_NO.
        AppCompatDelegate.setDefaultNightMode(1);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The flag is whether a System row exists (API 29+). Example: on API 28, mode -100
     * (MODE_NIGHT_UNSPECIFIED) or -1 (MODE_NIGHT_FOLLOW_SYSTEM) checks Light; on API 29+ those
     * same modes leave Light unchecked, and only mode 1 checks it.
     */
    private static void bindLightThemeState(boolean hasSystemTheme, View view) {
        CheckedTextView checkedView = (CheckedTextView) view;
        int mode = AppCompatDelegate.getDefaultNightMode();
        // Light is also the effective choice when no explicit mode is set and there is no system option
        boolean shouldCheck = mode == 1 || !hasSystemTheme && (mode == -100 || mode == -1);
        checkedView.setChecked(shouldCheck);
    }

    private static boolean isDarkEnabled() {
        return true;
    }

    private static boolean isDarkVisible() {
        return true;
    }

    /**
     * Same flow as selectLightTheme with the dark value, so the adapter refresh moves the check
     * mark to Dark.
     */
    private void selectDarkTheme(View view) {
        Analytics.logEvent("Settings", "Theme", "Dark");
        AppProperties.setString("theme", "dark");
        // 2 is AppCompatDelegate.MODE_NIGHT_YES.
        AppCompatDelegate.setDefaultNightMode(2);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Checked only when the current default night mode is 2 (MODE_NIGHT_YES).
     */
    private static void bindDarkThemeState(View view) {
        CheckedTextView checkedView = (CheckedTextView) view;
        checkedView.setChecked(AppCompatDelegate.getDefaultNightMode() == 2);
    }

    private static boolean isSystemEnabled() {
        return true;
    }

    private static boolean isSystemVisible() {
        return true;
    }

    /**
     * Stores followsystem and applies -1 (MODE_NIGHT_FOLLOW_SYSTEM); the row that calls this is
     * only added on API 29 and above.
     */
    private void selectSystemTheme(View view) {
        Analytics.logEvent("Settings", "Theme", "System");
        AppProperties.setString("theme", "followsystem");
        AppCompatDelegate.setDefaultNightMode(-1);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Checked only for mode -1, the value selectSystemTheme sets.
     */
    private static void bindSystemThemeState(View view) {
        CheckedTextView checkedView = (CheckedTextView) view;
        checkedView.setChecked(AppCompatDelegate.getDefaultNightMode() == -1);
    }

    private static boolean isLoginEnabled() {
        return true;
    }

    /**
     * The cloud rows split by session state: Login and Register while neither logged in nor
     * logging in, Logging in during a login, and Logout and Delete once logged in. Visibility is
     * re-evaluated on each adapter call, so a refresh swaps the rows.
     */
    private static boolean isLoginVisible() {
        return !CloudSync.isLoggedIn() && !CloudSync.isLoggingIn();
    }

    /**
     * Replaces the main container with the login screen and adds the transaction to the back
     * stack, so Back (or goBack) returns to this list.
     */
    private void openLogin(View view) {
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        FragmentUtils.prepareTransaction(transaction);
        transaction.replace(AlertResIds.mainContainer, new LoginFragment());
        transaction.addToBackStack(null);
        transaction.commit();
        Analytics.logEvent("Settings", "Cloud", "Login");
    }

    /**
     * Two-line row from simple_list_item_2: text1 gets the label with the shared arrow icon, and
     * text2 gets a subtitle that AppProperties can override.
     */
    private void bindLoginRow(View view) {
        TextView label = (TextView) view.findViewById(android.R.id.text1);
        label.setText(" Login");
        applyArrowDrawable(label);
        TextView subLabel = (TextView) view.findViewById(android.R.id.text2);
        subLabel.setText(AppProperties.getStringOrDefault("Config.loginSubtext", "Replaces device data using cloud"));
    }

    private static boolean isLoggingInEnabled() {
        return true;
    }

    private static boolean isLoggingInVisible() {
        return CloudSync.isLoggingIn();
    }

    /**
     * The in-progress row has no click behaviour.
     */
    private static void onLoggingInClick(View view) {
    }

    private static boolean isLogoutEnabled() {
        return true;
    }

    private static boolean isLogoutVisible() {
        return CloudSync.isLoggedIn();
    }

    /**
     * The subtitle shows the stored cloud username after passing it through StringUtil.sanitize.
     */
    private void bindLogoutRow(View view) {
        TextView label = (TextView) view.findViewById(android.R.id.text1);
        label.setText(" Log Out");
        applyArrowDrawable(label);
        TextView subLabel = (TextView) view.findViewById(android.R.id.text2);
        subLabel.setText(String.format("Logged in as %s", StringUtil.sanitize(AppProperties.getStringOrDefault("sscloud.username", ""))));
    }

    private static boolean isDeleteEnabled() {
        return true;
    }

    private static boolean isDeleteVisible() {
        return CloudSync.isLoggedIn();
    }

    /**
     * Reads the username on the UI thread, then a named worker thread only forwards it to
     * confirmDeleteAccount, which posts the confirmation dialog back to the UI thread; nothing is
     * deleted until the user presses Delete.
     */
    private void deleteCloudAccount(View view) {
        String username = StringUtil.sanitize(AppProperties.getStringOrDefault("sscloud.username", ""));
        Thread thread = new Thread(() -> confirmDeleteAccountInBackground(username), "SS.delete");
        thread.start();
        Analytics.logEvent("Settings", "Cloud", "Delete");
    }

    private void bindDeleteRow(View view) {
        TextView label = (TextView) view.findViewById(android.R.id.text1);
        label.setText(" Delete Account...");
        applyArrowDrawable(label);
        TextView subLabel = (TextView) view.findViewById(android.R.id.text2);
        subLabel.setText(String.format("Permanently delete account: %s", StringUtil.sanitize(AppProperties.getStringOrDefault("sscloud.username", ""))));
    }

    private static boolean isRegisterEnabled() {
        return true;
    }

    private static boolean isRegisterVisible() {
        return !CloudSync.isLoggedIn() && !CloudSync.isLoggingIn();
    }

    /**
     * Same transaction pattern as openLogin, opening the registration screen instead.
     */
    private void openRegister(View view) {
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        FragmentUtils.prepareTransaction(transaction);
        transaction.replace(AlertResIds.mainContainer, new RegistrationFragment());
        transaction.addToBackStack(null);
        transaction.commit();
        Analytics.logEvent("Settings", "Cloud", "Register");
    }

    private void bindRegisterRow(View view) {
        TextView label = (TextView) view.findViewById(android.R.id.text1);
        label.setText(" Create Account");
        applyArrowDrawable(label);
        TextView subLabel = (TextView) view.findViewById(android.R.id.text2);
        subLabel.setText(AppProperties.getStringOrDefault("Config.registerSubtext", "Register on cloud using device data"));
    }

    private static boolean isDiagnosticsRowEnabled() {
        return true;
    }

    private static boolean isAboutDiagnosticsEnabled() {
        return true;
    }

    /**
     * Defaults to false, so the About section's Diagnostics row stays hidden unless
     * settings.showDiagnostics is set.
     */
    private static boolean isAboutDiagnosticsVisible() {
        return AppProperties.getBoolean("settings.showDiagnostics", false);
    }

    private static View createAboutFaqView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    private static boolean isFaqEnabled() {
        return true;
    }

    private static boolean isFaqVisible() {
        return true;
    }

    /**
     * When Config.showFaqInternal is true the FAQ fragment is pushed onto the back stack;
     * otherwise a URL built by FaqSupportFragment opens in the app. The analytics event is logged
     * either way.
     */
    private void openFaq(View view) {
        if (AppProperties.getBoolean("Config.showFaqInternal", false)) {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            FragmentUtils.prepareTransaction(transaction);
            transaction.replace(AlertResIds.mainContainer, new FaqSupportFragment());
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            String url = FaqSupportFragment.buildFaqUrl();
            ActivityHolder.getActivity().openLinkInApp(url);
        }
        Analytics.logEvent("Settings", "About", "FAQ & Support");
    }

    private static void bindFaqRow(View view) {
        TextView label = (TextView) view.findViewById(android.R.id.text1);
        label.setText(AppProperties.getStringOrDefault("emailStockSpySupport", "FAQ & Support"));
    }

    private static View createAboutDiagnosticsView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    /**
     * Pushes the diagnostics screen into the main container with a back-stack entry.
     */
    private void openDiagnostics(View view) {
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        FragmentUtils.prepareTransaction(transaction);
        transaction.replace(AlertResIds.mainContainer, new DiagnosticsFragment());
        transaction.addToBackStack(null);
        transaction.commit();
        Analytics.logEvent("Settings", "About", "Diagnostics");
    }

    private static boolean isDownloadEnabled() {
        return true;
    }

    private static boolean isDownloadVisible() {
        return true;
    }

    /**
     * Casts the row view itself, since the root of simple_list_item_1 is the TextView; the label
     * comes from DownloadLinks at the captured index.
     */
    private static void bindDownloadRow(int index, View view) {
        TextView label = (TextView) view;
        label.setText(DownloadLinks.getInstance().getName(index));
    }

    private View createOpenExternalView(LayoutInflater inflater, ViewGroup parent) {
        return createCheckableRow(inflater, parent, PhoneWebviewerFragment.shouldOpenInExternalBrowser(), "Open News in System Browser");
    }

    private static boolean isOpenExternalEnabled() {
        return true;
    }

    /**
     * Hidden on tablets; needs ActivityHolder to return a live activity whenever visibility is
     * evaluated.
     */
    private static boolean isOpenExternalVisible() {
        return !ActivityHolder.getActivity().isTablet();
    }

    /**
     * toggleChecked flips the view first, and the new state is then persisted and logged, so the
     * stored setting always follows what the row shows.
     */
    private void toggleOpenExternal(View view) {
        boolean checked = toggleChecked(view);
        PhoneWebviewerFragment.setOpenArticlesInExternalBrowser(checked);
        Analytics.logEvent("Settings", "Open Articles External", "" + checked);
    }

    private View createReaderAutoView(LayoutInflater inflater, ViewGroup parent) {
        return createCheckableRow(inflater, parent, PhoneWebviewerFragment.shouldUseReaderAutomatically(), "Use article Reader automatically");
    }

    private static boolean isReaderEnabled() {
        return true;
    }

    /**
     * Hidden on tablets, like the open-external row.
     */
    private static boolean isReaderVisible() {
        return !ActivityHolder.getActivity().isTablet();
    }

    private void toggleReaderAuto(View view) {
        boolean checked = toggleChecked(view);
        PhoneWebviewerFragment.setUseReaderAutomatically(checked);
        Analytics.logEvent("Settings", "Use Reader Automatically", "" + checked);
    }

    private void toggleLinksSymbolDetails(View view) {
        boolean checked = toggleChecked(view);
        PortraitSymbolDetailsHelper.setLinksEnabled(checked);
        Analytics.logEvent("Settings", "Show Links SymDetails", "" + checked);
    }

    /**
     * A toast is shown only when the option is turned on; 1 is Toast.LENGTH_LONG.
     */
    private void toggleTradePerformance(View view) {
        boolean checked = toggleChecked(view);
        SymbolCellView.setDisplayQuoteAndPerformance(checked);
        if (checked) {
            Toast.makeText(getActivity(), "Trade performance listed for each symbol that have recorded trades.", 1).show();
        }
        Analytics.logEvent("Settings", "Show Trade Perf", "" + checked);
    }

    /**
     * Posts the refresh to the UI thread because adapter notifications must run there; the refresh
     * makes the adapter re-run the cloud visibility tests.
     */
    private void onLoginStateChanged(Event event) {
        Activity activity = ActivityHolder.getActivity();
        Runnable refreshAction = () -> refreshAdapters();
        activity.runOnUiThread(refreshAction);
    }

    /**
     * Each adapter is notified only when it exists.
     */
    private void refreshAdapters() {
        if (firstAdapter != null) {
            firstAdapter.notifyDataSetChanged();
        }
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called on the SS.logout worker thread from runLogoutCheck; only a failed logout produces UI,
     * and that dialog is posted to the UI thread.
     */
    public void performLogout() {
        boolean success = CloudSession.logout();
        if (!success) {
            Activity activity = ActivityHolder.getActivity();
            Runnable showFailed = () -> showLogoutFailedDialog();
            activity.runOnUiThread(showFailed);
        }
    }

    /**
     * Must run on the UI thread, as it builds a dialog on this fragment's activity.
     */
    public void showLogoutFailedDialog() {
        new AlertDialog.Builder(getActivity()).setTitle("Logout Failed").setPositiveButton("OK", null).create().show();
    }

    /**
     * Called from the SS.delete worker thread, so the dialog is posted to the UI thread instead of
     * being built here.
     */
    public void confirmDeleteAccount(String username) {
        Activity activity = ActivityHolder.getActivity();
        Runnable showConfirm = () -> showDeleteConfirmDialog(username);
        activity.runOnUiThread(showConfirm);
    }

    /**
     * If accountDelete.confirmMsg is configured it is shown verbatim without the username;
     * otherwise the default text quotes the username. Cancel only logs, and Delete starts the
     * deletion.
     */
    private void showDeleteConfirmDialog(String username) {
        new AlertDialog.Builder(getActivity()).setTitle("Confirm Account Deletion").setMessage(AppProperties.getStringOrDefault("accountDelete.confirmMsg", "Are you sure you want to delete your account \"" + username + "\"?")).setNegativeButton("Cancel", (dialog, which) -> onDeleteCanceled(dialog, which)).setPositiveButton("Delete", (dialog, which) -> onDeleteConfirmed(username, dialog, which)).create().show();
    }

    private static void onDeleteCanceled(DialogInterface dialog, int which) {
        Log.i("ConfigSelFrag", "deleteAccount: user canceled delete");
    }

    /**
     * An indeterminate progress dialog is shown on the UI thread before the work is handed to
     * StockSpyApp.executeAsync; the dialog is passed along so that the result handler can dismiss
     * it.
     */
    private void onDeleteConfirmed(String username, DialogInterface dialog, int which) {
        String title = "Deleting Account \"" + username + "\"...";
        ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", title, true);
        StockSpyApp.getInstance().executeAsync(() -> performAccountDelete(progressDialog, username));
    }

    /**
     * Asks CloudSession to deregister the username; the callback receives a success flag and hands
     * it to postDeleteResult.
     */
    private void performAccountDelete(ProgressDialog progressDialog, String username) {
        CloudSession.deregister(success -> postDeleteResult(progressDialog, success), username);
    }

    /**
     * Posts the outcome to the UI thread whatever thread the callback runs on, since the dialogs
     * must be touched there.
     */
    private void postDeleteResult(ProgressDialog progressDialog, boolean success) {
        Activity activity = ActivityHolder.getActivity();
        Runnable showResult = () -> onDeleteAccountResult(progressDialog, success);
        activity.runOnUiThread(showResult);
    }

    /**
     * Always dismisses the progress dialog first. On success it clears the logged-in flag, logs
     * out of CloudSync locally and reports the deletion; on failure it shows a message that
     * AppProperties can override.
     */
    private void onDeleteAccountResult(ProgressDialog progressDialog, boolean success) {
        progressDialog.dismiss();
        if (success) {
            Log.i("ConfigSelFrag", "deleteAccount: Delete successful");
            CloudSync.setLoggedIn(false);
            CloudSync.getInstance().logout();
            new AlertDialog.Builder(getActivity()).setTitle("Account Deleted").setPositiveButton("OK", null).create().show();
        } else {
            new AlertDialog.Builder(getActivity()).setTitle("Account Delete Failed").setMessage(AppProperties.getStringOrDefault("accountDelete.failMsg", "Please contact support@mail.example regarding this issue.")).setPositiveButton("OK", null).create().show();
        }
    }

    private void confirmDeleteAccountInBackground(String username) {
        confirmDeleteAccount(username);
    }

    private void bindLoggingInRow(View view) {
        TextView label = (TextView) view.findViewById(android.R.id.text1);
        label.setText(" Logging in...");
        applyArrowDrawable(label);
        TextView subLabel = (TextView) view.findViewById(android.R.id.text2);
        subLabel.setText("");
    }

    /**
     * Logout runs on its own named thread so the call into CloudSession does not block the UI; the
     * analytics event is logged at once, before the result is known.
     */
    private void logoutCloud(View view) {
        Thread thread = new Thread(() -> runLogoutCheck(), "SS.logout");
        thread.start();
        Analytics.logEvent("Settings", "Cloud", "Logout");
    }

    private void runLogoutCheck() {
        performLogout();
    }

    /**
     * Four rows, each visible by default except Diagnostics, which depends on
     * settings.showDiagnostics (default false).
     */
    private Section createAboutSection() {
        List rows = new ArrayList();
        rows.add(new Row("SIMPLE_ITEM", view -> openInfoPage(view), (inflater, parent) -> createAboutInfoView(inflater, parent), () -> isAboutInfoEnabled(), () -> isAboutInfoVisible(), view -> bindInfoRow(view)));
        rows.add(new Row("SIMPLE_ITEM", view -> openPrivacyPolicy(view), (inflater, parent) -> createAboutPrivacyView(inflater, parent), () -> isPrivacyEnabled(), () -> isPrivacyVisible(), view -> bindPrivacyRow(view)));
        rows.add(new Row("SIMPLE_ITEM", view -> openFaq(view), (inflater, parent) -> createAboutFaqView(inflater, parent), () -> isFaqEnabled(), () -> isFaqVisible(), view -> bindFaqRow(view)));
        rows.add(new Row("SIMPLE_ITEM", view -> openDiagnostics(view), (inflater, parent) -> createAboutDiagnosticsView(inflater, parent), () -> isAboutDiagnosticsEnabled(), () -> isAboutDiagnosticsVisible(), view -> bindAboutDiagnosticsRow(view)));
        return new Section("About StockSpy", rows);
    }

    /**
     * One row per entry in DownloadLinks.getLinks(); an empty list gives a titled section with no
     * rows.
     */
    private Section createDownloadsSection() {
        List rows = new ArrayList();
        List downloadLinkItems = DownloadLinks.getInstance().getLinks();
        int index = 0;
        for (Object item : downloadLinkItems) {
            // Copies the counter into an effectively final local so that each pair of lambdas
            // captures its own index; with three links the rows capture 0, 1 and 2.
            int i = index++;
            rows.add(new Row("SIMPLE_ITEM", view -> openDownloadLink(i, view), (inflater, parent) -> createDownloadRow(inflater, parent), () -> isDownloadEnabled(), () -> isDownloadVisible(), view -> bindDownloadRow(i, view)));
        }
        return new Section("Downloads", rows);
    }

    private static View createDownloadRow(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        view.setTag("DOWNLOAD_LINK_CELL");
        return view;
    }

    /**
     * Only added when Settings.showDiagnosticsSection is true; its single row is also gated by
     * settings.showDiagnostics.
     */
    private Section createDiagnosticsSection() {
        ArrayList rows = new ArrayList();
        rows.add(new Row("SIMPLE_ITEM", view -> openOscrape(view), (inflater, parent) -> createDiagnosticsRowView(inflater, parent), () -> isDiagnosticsRowEnabled(), () -> isDiagnosticsSettingOn(), view -> bindJsonTesterRow(view)));
        return new Section("Diagnostics", rows);
    }

    private static View createDiagnosticsRowView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    /**
     * On tablets the test screen goes into the detail container; on phones it replaces the main
     * container. Both cases add a back-stack entry.
     */
    private void openOscrape(View view) {
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        FragmentUtils.prepareTransaction(transaction);
        int containerId;
        if (ActivityHolder.getActivity().isTablet()) {
            containerId = AlertResIds.detailContainer;
        } else {
            containerId = AlertResIds.mainContainer;
        }
        transaction.replace(containerId, new ScraperTestFragment());
        transaction.addToBackStack(null);
        transaction.commit();
        Analytics.logEvent("Settings", "About", "Oscrape");
    }

    /**
     * The trade-performance and links rows use the short Row constructor, so they are always
     * visible and unbound; the open-external and reader rows hide on tablets.
     */
    private Section createSettingsSection() {
        List rows = new ArrayList();
        rows.add(new Row("CHECKBOX", view -> toggleTradePerformance(view), (inflater, parent) -> createTradePerfView(inflater, parent)));
        rows.add(new Row("CHECKBOX", view -> toggleOpenExternal(view), (inflater, parent) -> createOpenExternalView(inflater, parent), () -> isOpenExternalEnabled(), () -> isOpenExternalVisible(), view -> bindOpenExternalRow(view)));
        rows.add(new Row("CHECKBOX", view -> toggleReaderAuto(view), (inflater, parent) -> createReaderAutoView(inflater, parent), () -> isReaderEnabled(), () -> isReaderVisible(), view -> bindReaderRow(view)));
        rows.add(new Row("CHECKBOX", view -> toggleLinksSymbolDetails(view), (inflater, parent) -> createLinksView(inflater, parent)));
        return new Section("Settings", rows);
    }

    /**
     * All five cloud rows are registered, and the visibility tests decide which of them appear for
     * the current login state.
     */
    private Section createCloudSection() {
        List rows = new ArrayList();
        rows.add(new Row("CLOUD_LOGOUT", view -> logoutCloud(view), (inflater, parent) -> createCloudLogoutView(inflater, parent), () -> isLogoutEnabled(), () -> isLogoutVisible(), view -> bindLogoutRow(view)));
        rows.add(new Row("CLOUD_DELETE", view -> deleteCloudAccount(view), (inflater, parent) -> createCloudDeleteView(inflater, parent), () -> isDeleteEnabled(), () -> isDeleteVisible(), view -> bindDeleteRow(view)));
        rows.add(new Row("CLOUD_REG", view -> openRegister(view), (inflater, parent) -> createCloudRegisterView(inflater, parent), () -> isRegisterEnabled(), () -> isRegisterVisible(), view -> bindRegisterRow(view)));
        rows.add(new Row("CLOUD_LOGIN", view -> openLogin(view), (inflater, parent) -> createCloudLoginView(inflater, parent), () -> isLoginEnabled(), () -> isLoginVisible(), view -> bindLoginRow(view)));
        rows.add(new Row("CLOUD_LOGGING_IN", view -> onLoggingInClick(view), (inflater, parent) -> createLoggingInView(inflater, parent), () -> isLoggingInEnabled(), () -> isLoggingInVisible(), view -> bindLoggingInRow(view)));
        return new Section("Cloud Sync: Symbols, Feeds & Links", rows);
    }

    private static View createCloudLogoutView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    private static View createCloudDeleteView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    private static View createCloudRegisterView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    private static View createCloudLoginView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    private static View createLoggingInView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    private Section createThemeSection() {
        List rows = new ArrayList();
        // API 29 (Android 10) added a system-wide dark theme, so the System row exists only from
        // there; the same flag tells the Light binder whether it must also stand in for the unset
        // and follow-system modes.
        boolean supportsSystemTheme = Build.VERSION.SDK_INT >= 29;
        if (supportsSystemTheme) {
            rows.add(new Row("RADIOBUTTON", view -> selectSystemTheme(view), (inflater, parent) -> createSystemThemeView(inflater, parent), () -> isSystemEnabled(), () -> isSystemVisible(), view -> bindSystemThemeState(view)));
        }
        rows.add(new Row("RADIOBUTTON", view -> selectLightTheme(view), (inflater, parent) -> createLightThemeView(inflater, parent), () -> isLightEnabled(), () -> isLightVisible(), view -> bindLightThemeState(supportsSystemTheme, view)));
        rows.add(new Row("RADIOBUTTON", view -> selectDarkTheme(view), (inflater, parent) -> createDarkThemeView(inflater, parent), () -> isDarkEnabled(), () -> isDarkVisible(), view -> bindDarkThemeState(view)));
        return new Section("Theme", rows);
    }

    /**
     * Radio rows are created unchecked; the theme binders set the check mark each time the row is
     * bound.
     */
    private View createSystemThemeView(LayoutInflater inflater, ViewGroup parent) {
        return createRadioRow(inflater, parent, "System default");
    }

    private View createLightThemeView(LayoutInflater inflater, ViewGroup parent) {
        return createRadioRow(inflater, parent, "Light");
    }

    private View createDarkThemeView(LayoutInflater inflater, ViewGroup parent) {
        return createRadioRow(inflater, parent, "Dark");
    }

    /**
     * Puts the shared indicator on the left of the label.
     */
    private void applyArrowDrawable(TextView view) {
        view.setCompoundDrawables(getIndicatorDrawable(view), null, null, null);
    }

    /**
     * Builds the sections before creating the adapter, because the adapter reads the sections
     * field. The order is fixed: Settings, Cloud, Theme, About, then Downloads (shown by default)
     * and Diagnostics (hidden by default) when enabled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        rootView = inflater.inflate(LayoutResources.settingsFragment, parent, false);
        sections = new ArrayList();
        sections.add(createSettingsSection());
        sections.add(createCloudSection());
        sections.add(createThemeSection());
        sections.add(createAboutSection());
        boolean showDownloads = AppProperties.getBoolean("Settings.showDownloads", true);
        if (showDownloads) {
            sections.add(createDownloadsSection());
        }
        boolean showDiagnosticsSection = AppProperties.getBoolean("Settings.showDiagnosticsSection", false);
        if (showDiagnosticsSection) {
            sections.add(createDiagnosticsSection());
        }
        Button backButton = (Button) rootView.findViewById(AlertResIds.backButton);
        backButton.setOnClickListener(createBackListener());
        ExpandableListView listView = (ExpandableListView) rootView.findViewById(AlertResIds.settingsList);
        // Replaces the default expand/collapse arrow with the app's own group indicator.
        listView.setGroupIndicator(getActivity().getResources().getDrawable(DividerResources.groupIndicator));
        listAdapter = createExpandableAdapter();
        listView.setAdapter(listAdapter);
        // Child clicks are routed by position to the Row's click action.
        listView.setOnChildClickListener((expandableListView, child, groupPosition, childPosition, id) -> onChildClick(expandableListView, child, groupPosition, childPosition, id));
        ListViewUtils.configure(listView);
        return rootView;
    }

    /**
     * The simple_list_item_multiple_choice layout's root is a CheckedTextView, which makes the
     * cast valid; the initial state comes from the caller.
     */
    public CheckedTextView createCheckableRow(LayoutInflater inflater, ViewGroup parent, boolean checked, String text) {
        CheckedTextView rowView = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        rowView.setChecked(checked);
        rowView.setText(text);
        return rowView;
    }

    public CheckedTextView createRadioRow(LayoutInflater inflater, ViewGroup parent, String text) {
        // The simple_list_item_single_choice layout gives the radio-style CheckedTextView; its
        // checked state is left to the theme binders.
        CheckedTextView rowView = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        rowView.setText(text);
        return rowView;
    }

    /**
     * Flips the row's own check mark and returns the new value, e.g. an unchecked row becomes
     * checked and true is returned; the caller then persists that value.
     */
    public boolean toggleChecked(View view) {
        CheckedTextView checkedView = (CheckedTextView) view;
        boolean newChecked = !checkedView.isChecked();
        checkedView.setChecked(newChecked);
        return newChecked;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreen("Settings", "ConfigSelectionController");
    }

    /**
     * The subscription lasts only while the fragment is started and is filtered to events from the
     * CloudSync instance.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().subscribe(loginListener, "LoggedInChangeNotification", CloudSync.getInstance());
    }

    /**
     * Removes the subscription made in onStart, using the same listener and sender.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unsubscribe(loginListener, "LoggedInChangeNotification", CloudSync.getInstance());
    }

    /**
     * The inflater is taken once from the activity; every position lookup goes through the
     * sections field and Section.getVisibleRows.
     */
    private BaseExpandableListAdapter createExpandableAdapter() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {
            // Resolves the child against the rows visible right now, so the same position can name
            // a different row after the login state changes.
            @Override
            public Object getChild(int groupPosition, int childPosition) {
                Section section = (Section) sections.get(groupPosition);
                return section.getVisibleRows().get(childPosition);
            }

            // Packs the group and the child into one id, e.g. group 2, child 3 gives 2003; the ids
            // stay distinct only while every section has fewer than 1000 visible rows.
            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return groupPosition * 1000 + childPosition;
            }

            // Looks the row up, makes or reuses a view, then always runs the row's binder so the
            // view shows current state.
            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                Section section = (Section) sections.get(groupPosition);
                Row row = (Row) section.getVisibleRows().get(childPosition);
                // A recycled view is reused only when its tag is the same String object as the
                // row's tag (an identity check); the factories here set no tag or a different one,
                // so a new view is built each time.
                if (convertView == null || convertView.getTag() != row.tag) {
                    convertView = row.viewFactory.create(inflater, parent);
                }
                row.binder.bind(convertView);
                return convertView;
            }

            // Counts visible rows, so the number of children changes as the visibility tests
            // change.
            @Override
            public int getChildrenCount(int groupPosition) {
                return ((Section) sections.get(groupPosition)).getVisibleRows().size();
            }

            @Override
            public Object getGroup(int groupPosition) {
                return sections.get(groupPosition);
            }

            @Override
            public int getGroupCount() {
                return sections.size();
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            // Every group view comes from the sectionHeader layout, so any recycled convertView
            // can be reused as a header and only its text changes.
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                TextView headerView;
                if (convertView == null) {
                    headerView = (TextView) inflater.inflate(LayoutResources.sectionHeader, parent, false);
                } else {
                    headerView = (TextView) convertView;
                }
                Section section = (Section) sections.get(groupPosition);
                headerView.setText(section.title);
                return headerView;
            }

            // Reports the position-based ids from getGroupId and getChildId as stable.
            @Override
            public boolean hasStableIds() {
                return true;
            }

            // Every child is clickable; the Row enabled tests are not consulted here.
            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }
        };
        return adapter;
    }

    /**
     * Finds the row by position at click time, matching what the adapter showed, runs its action
     * on the clicked view and returns true to mark the click handled.
     */
    private boolean onChildClick(ExpandableListView expandableListView, View child, int groupPosition, int childPosition, long id) {
        Section section = (Section) sections.get(groupPosition);
        Row row = (Row) section.getVisibleRows().get(childPosition);
        row.clickAction.onClick(child);
        return true;
    }

    /**
     * The back button pops this fragment's back stack entry through goBack.
     */
    private View.OnClickListener createBackListener() {
        return view -> goBack(view);
    }

    /**
     * Describes one list row: the tag is compared when recycling views, the factory builds the
     * view, the binder fills it on each bind, visibleCondition decides whether Section lists it,
     * and clickAction runs on a child click.
     */
    private static class Row {
        BindAction binder;
        ClickAction clickAction;
        Condition enabledCondition;
        String tag;
        ViewFactory viewFactory;
        Condition visibleCondition;

        /**
         * Short form for rows that are always enabled and visible and have nothing to bind; the
         * view factory must fully set up the view.
         */
        public Row(String tag, ClickAction clickAction, ViewFactory viewFactory) {
            this(tag, clickAction, viewFactory, () -> alwaysEnabled(), () -> alwaysVisible(), view -> noOpBind(view));
        }

        private static boolean alwaysEnabled() {
            return true;
        }

        private static boolean alwaysVisible() {
            return true;
        }

        private static void noOpBind(View view) {
        }

        /**
         * Stores the callbacks as given; none of them is invoked until the adapter or a click
         * needs it.
         */
        public Row(String tag, ClickAction clickAction, ViewFactory viewFactory, Condition enabledCondition, Condition visibleCondition, BindAction binder) {
            this.tag = tag;
            this.enabledCondition = enabledCondition;
            this.visibleCondition = visibleCondition;
            this.clickAction = clickAction;
            this.viewFactory = viewFactory;
            this.binder = binder;
        }
    }

    /**
     * A titled group of rows; the full list is kept and filtered on demand.
     */
    private static class Section {
        List rows;
        String title;

        public Section(String title, List rows) {
            this.title = title;
            this.rows = rows;
        }

        /**
         * Builds a new list on every call by testing each row's visibility condition in order, so
         * the result follows live state. Example: logged out, the Cloud section yields Register
         * then Login, and child position 1 is Login.
         */
        public List getVisibleRows() {
            ArrayList visibleRows = new ArrayList();
            for (Object row : rows) {
                Condition condition = ((Row) row).visibleCondition;
                if (condition.test()) {
                    visibleRows.add((Row) row);
                }
            }
            return visibleRows;
        }
    }

    /**
     * Fills a row view with current state; called on every getChildView.
     */
    private interface BindAction {
        void bind(View view);
    }

    /**
     * Handles a click on the given row view, which is the same view the adapter last returned for
     * that position.
     */
    private interface ClickAction {
        void onClick(View view);
    }

    /**
     * Evaluated each time it is called, so visibility follows the current session and settings.
     */
    private interface Condition {
        boolean test();
    }

    /**
     * Builds a new, unbound row view for the given parent without attaching it.
     */
    private interface ViewFactory {
        View create(LayoutInflater inflater, ViewGroup parent);
    }
}
