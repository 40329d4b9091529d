/*
 * Hosts the symbol details screen by handing view creation and lifecycle calls to one of two page
 * delegates: a landscape-phone layout when the screen is landscape without a secondary pane, and a
 * portrait helper otherwise. When the cacheViewsV2 property is on, the created view is kept and
 * reused on later onCreateView calls while the delegate type and host activity still match.
 * Delegates are released through refresh() from onDestroyView, onEnterEnd and a back-stack pop
 * listener. It also starts the floating chart service, sending the user to the overlay permission
 * screen when needed and resuming the request from onActivityResult.
 */
package com.fennevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import app.core.ActivityHolder;
import app.feed.AppProperties;
import app.feed.SelectionHolder;
import app.feed.Symbol;
import app.ui.FragmentPage;
import app.ui.ViewUtils;
import app.util.CutoutUtils;

import com.fennevel.custom.BaseFragment;

import jp.co.recruit_lifestyle.sample.service.FloatingChartService;

public class SymbolDetailsFragment extends BaseFragment {
    /**
     * The page that currently builds and drives the view; null after any release, which forces the
     * next onCreateView to build a fresh one.
     */
    private FragmentPage contentDelegate;
    /**
     * View returned by the last delegate creation, kept so it can be reattached instead of
     * rebuilt.
     */
    private View cachedView;
    /**
     * Activity that was current when the cached view was built; a different activity means the
     * cached view belonged to another host and is not reused.
     */
    private Context cachedContext;
    /**
     * Remembered so that a delegate created later starts with the visibility last set through
     * setVisible.
     */
    private boolean visible = true;
    /**
     * Callback from the latest request, kept across the trip to the overlay settings screen so
     * onActivityResult can pass it back in.
     */
    private Runnable pendingPermissionCallback;

    /**
     * Reads the property on every call, defaulting to true, so the caching path can be switched
     * off without changing this class.
     */
    private boolean isCacheViewsEnabled() {
        return AppProperties.getBoolean("SymbolDetailsFragment.cacheViewsV2", true);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Log.i("SymbolDetailsFragment", "onAttach: symbolDetailsViewed: " + StockSpyApp.getInstance().markInitStarted());
    }

    MainActivity getMainActivity() {
        return ActivityHolder.getActivity();
    }

    public SymbolDetailsFragment() {
        Log.i("SymbolDetailsFragment", "Creating new SymbolDetailsFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("SymbolDetailsFragment", "onCreateView: ");
        if (isCacheViewsEnabled()) {
            // Registers a listener on the parent fragment manager, tagged "symbolList", that drops
            // the delegate when that entry is popped.
            FragmentPopListener.installPopListener(this::releaseContentDelegate, getParentFragmentManager(), "symbolList");
        }
        boolean sameActivity = getMainActivity() == cachedContext;
        // Landscape with no secondary pane gets the landscape-phone delegate; every other case,
        // including landscape with a secondary pane, falls to the portrait helper.
        if (!ViewUtils.hasSecondaryPane(getMainActivity()) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Reuse needs all four: caching on, a view built earlier, a delegate of the landscape
            // type and the same host activity. After rotating from portrait the delegate type
            // differs, so a new one is built.
            if (isCacheViewsEnabled() && cachedView != null && (contentDelegate instanceof LandscapePhoneSymbolDetails) && sameActivity) {
                // A view can have only one parent, so the cached view is detached from its old
                // container before the framework adds it again.
                ViewGroup parent = (ViewGroup) cachedView.getParent();
                if (parent != null) {
                    parent.removeView(cachedView);
                }
                return cachedView;
            }
            // The outgoing delegate is released via refresh() before being replaced.
            if (contentDelegate != null) {
                contentDelegate.refresh();
            }
            cachedContext = getMainActivity();
            contentDelegate = new LandscapePhoneSymbolDetails(this);
            contentDelegate.setVisibleToUser(visible);
            return cachedView = contentDelegate.createView(inflater, container, savedInstanceState);
        } else {
            // Same reuse test for the portrait helper; here the reused view also has its ads
            // loaded again, a step the landscape path does not take.
            if (isCacheViewsEnabled() && cachedView != null && (contentDelegate instanceof PortraitSymbolDetailsHelper) && sameActivity) {
                ViewGroup parent = (ViewGroup) cachedView.getParent();
                if (parent != null) {
                    parent.removeView(cachedView);
                }
                ((PortraitSymbolDetailsHelper) contentDelegate).loadAds();
                return cachedView;
            }
            if (contentDelegate != null) {
                contentDelegate.refresh();
            }
            cachedContext = getMainActivity();
            contentDelegate = new PortraitSymbolDetailsHelper(this);
            contentDelegate.setVisibleToUser(visible);
            return cachedView = contentDelegate.createView(inflater, container, savedInstanceState);
        }
    }

    /**
     * Stores the flag even when there is no delegate yet, so the next delegate built in
     * onCreateView picks it up.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (contentDelegate != null) {
            contentDelegate.setVisibleToUser(visible);
        }
    }

    /**
     * Used by the pop listener; clearing the field also blocks reuse of the cached view, since
     * reuse requires a delegate of the matching type.
     */
    private void releaseContentDelegate() {
        if (contentDelegate != null) {
            contentDelegate.refresh();
            contentDelegate = null;
        }
    }

    /**
     * Request code shared by onActivityResult and onRequestPermissionsResult to recognise the
     * return from overlay settings.
     */
    private static final int MANAGE_OVERLAY_REQUEST = 132;

    /**
     * With showingError false the method never prompts: it either starts the chart because
     * permission now exists, or returns quietly. The result handlers call it that way, so a user
     * who denies the permission is not sent back to settings in a loop.
     */
    public void showFloatingChartWithPermission(final Context context, boolean showingError,
                                                Runnable callback, String rationale) {

        pendingPermissionCallback = callback;

        // Overlay permission is only granted at runtime from API 23, so older versions start at
        // once. The callback runs after startFloatingChart even when that method only shows the
        // unsupported dialog.
        if (Build.VERSION.SDK_INT <= 22) {
            startFloatingChart(getActivity());
            if (pendingPermissionCallback != null) {
                pendingPermissionCallback.run();
            }
            return;
        }

        if (Settings.canDrawOverlays(context)) {
            startFloatingChart(getActivity());
            if (pendingPermissionCallback != null) {
                pendingPermissionCallback.run();
            }
            return;
        }

        if (!showingError) return;

        // Deferred so that, with a rationale, the settings screen opens only after the user taps
        // Continue; without one it opens at once.
        final Runnable runnable = () -> requestOverlayPermission(context);

        if (rationale != null) {
            new AlertDialog.Builder(context)
                    .setTitle("Permission Required")
                    .setMessage(rationale)
                    .setPositiveButton("Continue", (dialog, which) -> runCallback(runnable, dialog, which)).create().show();
        } else {
            runnable.run();
        }
    }

    private void requestOverlayPermission(Context context) {

        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));

        startActivityForResult(intent, MANAGE_OVERLAY_REQUEST);
    }

    private static void runCallback(Runnable runnable, DialogInterface dialog, int which) {
        runnable.run();
    }

    private static void startActivitySafely(Activity _activity, Intent intent) {
        ContextCompat.startForegroundService(_activity, intent);
    }

    /**
     * On API 28 and later only a dialog is shown and no service starts. Otherwise the service
     * receives the cutout safe area and the selected symbol's code, and is started as a foreground
     * service 250 ms later through a Handler on the calling thread's looper.
     */
    private static void startFloatingChart(Activity _activity) {
        if (Build.VERSION.SDK_INT >= 28) {
            new AlertDialog.Builder(ActivityHolder.getActivity())
                    .setTitle("Unfortunately, Floating charts are not supported on this version of Android")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        Intent intent = new Intent(_activity, FloatingChartService.class);
        intent.putExtra("cutout_safe_area", CutoutUtils.getSafeArea(_activity));
        final Symbol symbol = SelectionHolder.getInstance().getSelectedSymbol();
        intent.putExtra("symbol", symbol.getSymbolCode());
        StockSpyApp.getInstance().setFcmRegistered(true);

        Handler handler = new Handler();
        handler.postDelayed(() -> startActivitySafely(_activity, intent), 250);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_OVERLAY_REQUEST) {
            // Re-entered with showingError false: starts the chart if permission was granted, does
            // nothing otherwise.
            showFloatingChartWithPermission(getActivity(), false, pendingPermissionCallback, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MANAGE_OVERLAY_REQUEST) {
            showFloatingChartWithPermission(getActivity(), false,
                    pendingPermissionCallback, null);
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        Log.i("SymbolDetailsFragment", "onPictureInPictureModeChanged: ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Default true; after a release here, a later onCreateView finds a null delegate, fails
        // the type check and builds a new view even though cachedView is still set.
        if (contentDelegate != null && AppProperties.getBoolean("SymbolDetailsFragment.destroyFragmentOnDestroyView", true)) {
            contentDelegate.refresh();
            contentDelegate = null;
        }
    }

    @Override
    protected void onEnterEnd() {
        // The delegate is also released whenever a secondary pane is present, whatever its type;
        // with caching on and a single pane, a delegate matching the current orientation is kept
        // for reuse.
        if (contentDelegate != null && getActivity() != null) {
            int orientation = getResources().getConfiguration().orientation;
            // Release the delegate when caching is off or it no longer fits the current layout
            boolean keep = ViewUtils.hasSecondaryPane(getMainActivity())
                    || (orientation == Configuration.ORIENTATION_LANDSCAPE && contentDelegate instanceof PortraitSymbolDetailsHelper)
                    || (orientation == Configuration.ORIENTATION_PORTRAIT && contentDelegate instanceof LandscapePhoneSymbolDetails);
            if (!isCacheViewsEnabled() || keep) {
                contentDelegate.refresh();
                contentDelegate = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lifecycle calls are forwarded only while a delegate exists; between a release and the
        // next onCreateView they are dropped.
        if (contentDelegate != null) {
            contentDelegate.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (contentDelegate != null) {
            contentDelegate.onResume();
        }
    }
}
