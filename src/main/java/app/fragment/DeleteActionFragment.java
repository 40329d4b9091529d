/*
 * Builds its whole view in code, with no layout resource; the button returned from onCreateView is
 * the fragment's root view.
 */
package app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import jp.co.recruit_lifestyle.sample.service.FloatingChartService;

/**
 * The content of DeleteActionActivity: one button that removes the floating chart bubbles by
 * stopping FloatingChartService, then closes the activity.
 */
public class DeleteActionFragment extends Fragment {

    /**
     * Takes no arguments, so the fragment carries no argument bundle and has no state to restore.
     */
    public static DeleteActionFragment newInstance() {
        return new DeleteActionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The button is created with the host activity as its context, so it takes that activity's
        // theme; inflater and container go unused.
        Button deleteButton = new Button(getActivity());
        deleteButton.setText("Close Bubble");
        deleteButton.setOnClickListener(v -> {
            getActivity().stopService(new Intent(getActivity(), FloatingChartService.class));
            getActivity().finish();
        });
        return deleteButton;
    }
}
