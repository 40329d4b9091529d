/*
 * Shows the app rater's rating conditions as HTML in a WebView and offers a button that hands this
 * fragment to FragmentUtils.send.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.fennevel.custom.BaseFragment;

import app.core.ActivityHolder;
import app.rater.AppRater;

import app.util.FragmentUtils;

public class DiagnosticsFragment extends BaseFragment {
    private View rootView;
    private WebView diagnosticsView;
    private Button sendButton;

    public DiagnosticsFragment() {
    }

    /**
     * The clicked view is ignored; sending works on the whole fragment.
     */
    private void sendDiagnostics(View view) {
        FragmentUtils.send(this);
    }

    private View.OnClickListener createSendClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDiagnostics(view);
            }
        };
    }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(LayoutResources.diagnostics, container, false);
            TextView titleText = (TextView) rootView.findViewById(AlertResIds.titleText);
            titleText.setText("Diagnostics");

            diagnosticsView = (WebView) rootView.findViewById(AlertResIds.diagnosticsWebView);
            sendButton = (Button) rootView.findViewById(AlertResIds.sendButton);
            sendButton.setOnClickListener(createSendClickListener());
            diagnosticsView.getSettings().setJavaScriptEnabled(true);
            diagnosticsView.getSettings().setDomStorageEnabled(true);

            // The rater is built on the activity held by ActivityHolder, not on this fragment's
            // own getActivity().
            AppRater rater = new AppRater(ActivityHolder.getActivity());
            String html = rater.getRatingConditions();
            // The conditions are plain text, so each newline becomes a br tag to keep the line
            // breaks in the HTML view; loadData gets a null encoding.
            html = html.replace("\n", "<br>");
            diagnosticsView.loadData(html, "text/html", null);

            return rootView;
        }
    }
