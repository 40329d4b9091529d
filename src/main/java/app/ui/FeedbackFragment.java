package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.feed.AppProperties;

/**
 * Asks whether the user enjoys the app, before AppRater asks for a rating. Showing it stores
 * "feedbackmenu.showTime" (epoch ms); the answer that leads on to a store review stores
 * "feedbackmenu.selection" = "1", any other answer "0".
 */
public class FeedbackFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppProperties.setString("feedbackmenu.showTime", "" + System.currentTimeMillis());
        return new AlertDialog.Builder(getActivity())
                .setTitle("Enjoying the app?")
                .setPositiveButton("Yes", (dialog, which) -> AppProperties.setString("feedbackmenu.selection", "1"))
                .setNegativeButton("Not really", (dialog, which) -> AppProperties.setString("feedbackmenu.selection", "0"))
                .create();
    }
}
