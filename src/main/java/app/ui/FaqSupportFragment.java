/*
 * Builds a FAQ and support URL from app and device details and shows it in a WebView inside a
 * fragment whose one button closes it. onCreateView inflates the layout, wires the button, then
 * loads the URL from buildFaqUrl with JavaScript and DOM storage turned on.
 */
package app.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.core.ActivityHolder;
import app.feed.AppProperties;

import com.fennevel.custom.BaseFragment;

import app.util.FragmentUtils;

public class FaqSupportFragment extends BaseFragment
{
    private WebView webView;
    private Button helpButton;
    private View rootView;


    /**
     * Returns the URL for the FAQ page, populated with the proper parameters.
     */
    public static String buildFaqUrl() {
        // The FaqSupportFragment.url property can replace this template. A replacement must still
        // hold four %s slots, because the arguments are always passed in the fixed order
        // deviceType, appVersion, launchCount, osVersion.
        String template = AppProperties.getStringOrDefault("FaqSupportFragment.url",
                "https://app.example/pages/faq.php?deviceType=%s&appVersion=%s&launchCount=%s&osVersion=%s");
        // Stays "0" if the package lookup throws. Otherwise it becomes versionName with
        // versionCode in brackets, e.g. versionName 2.1 and versionCode 40 give "2.1(40)".
        String appVersion= "0";
        try {
            PackageInfo pinfo = (ActivityHolder.getActivity().getPackageManager().getPackageInfo(ActivityHolder.getActivity().getPackageName(), 0));
            appVersion = pinfo.versionName + "(" + pinfo.versionCode + ")"; }
        catch (PackageManager.NameNotFoundException e) {

        }

        // OS release and device model joined by one space, e.g. release 13 and model X1 give "13
        // X1".
        String osVersion = android.os.Build.VERSION.RELEASE + " " + android.os.Build.MODEL;
        String deviceType = "Android";
        // Read as a string property and defaults to "1" when unset.
        String launchCount = AppProperties.getStringOrDefault("launchCount", "1");
        return String.format(template, deviceType, appVersion, launchCount, osVersion);
    }


    private void onHelpClicked(View view)
    {
        FragmentUtils.closeFragment( this );
    }

    private View.OnClickListener getHelpClickListener()
    {
        return (View view) -> { onHelpClicked( view );};
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        rootView = inflater.inflate( LayoutResources.faqSupport, container, false );
        TextView titleView = rootView.findViewById( AlertResIds.titleText );
        titleView.setText( "FAQ & Support" );
        webView =  rootView.findViewById(AlertResIds.faqWebView);
        helpButton = rootView.findViewById(AlertResIds.helpButton);
        helpButton.setOnClickListener(this.getHelpClickListener());

        String url = buildFaqUrl();
        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        // Enable local storage
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(url);

        return rootView;
    }
}
