package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.format.KeyboardUtils;
import app.rater.AppRater;
import app.ui.AnimationResources;

/**
 * Fragment navigation helpers shared by the screens.
 */
public final class FragmentUtils {

    private FragmentUtils() {
    }

    /**
     * Sets the app's push animations: the new fragment slides in raised over the old one, which
     * fades; popping reverses it. BaseFragment reacts to these animation ids.
     */
    public static void prepareTransaction(FragmentTransaction transaction) {
        transaction.setCustomAnimations(AnimationResources.enterRaised, AnimationResources.exitFlat,
                AnimationResources.popEnterFlat, AnimationResources.exitRaised);
    }

    public static void applyTransition(FragmentTransaction transaction) {
        prepareTransaction(transaction);
    }

    /** A fragment showing as a dialog is dismissed; one pushed on the back stack is popped. */
    public static void dismiss(Fragment fragment) {
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
            ((DialogFragment) fragment).dismiss();
        } else {
            close(fragment);
        }
    }

    public static void popBack(Fragment fragment) {
        dismiss(fragment);
    }

    /**
     * Closes the fragment: a dialog fragment (shown with show(), not on the back stack) is
     * dismissed; any other fragment is popped off the back stack it was pushed on.
     */
    public static void close(Fragment fragment) {
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        } else {
            fragment.getParentFragmentManager().popBackStack();
        }
    }

    public static void closeFragment(Fragment fragment) {
        close(fragment);
    }

    public static void hideKeyboard(Fragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity == null) return;
        KeyboardUtils.hideKeyboard(activity, fragment.getView() != null ? fragment.getView() : activity.getCurrentFocus());
    }

    /** Sends the app's diagnostics text through a chooser (e-mail or any app that takes text). */
    public static void send(Fragment fragment) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Diagnostics");
        intent.putExtra(Intent.EXTRA_TEXT, new AppRater(activity).getRatingConditions());
        try {
            activity.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException exc) {
            Log.e("STD", "No email client installed", exc);
        }
    }
}
