/*
 * Hosts a link editor whose web view opens a help page for the current symbol, and turns the
 * entered address and name into either a single Link or a LinkTemplate that carries the selected
 * exchanges and exchange replacements. Saving only publishes a "ValidateAndSave" event, so
 * validation and storage are left to its subscribers. When the web view starts loading a URL
 * ending in ".linktemplates", the editor closes and publishes that URL for import instead of
 * showing it.
 */
package app.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.core.CollectionUtils;
import app.core.EventBus;

import app.feed.AppProperties;
import app.feed.Link;
import app.feed.LinkTemplate;

public class SymbolLinkFragment extends TemplateEditorFragment {

    private String pendingUrl;

    private void setPendingUrl(String theUrl) {
        this.pendingUrl = theUrl;
    }

    public SymbolLinkFragment() {
        super("Link Address", "Link Template", "Link");
    }

    @Override
    protected void performSave() {
        // The fragment is both the source and the payload, so a subscriber can read the form back
        // through buildSymbolLink or buildSymbolLinkRecord.
        EventBus.getInstance().publish("ValidateAndSave", this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retVal = super.onCreateView(inflater, container, savedInstanceState);

        setPendingUrl(null);
        String appVersion;
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            appVersion = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("STD", "Couldn't load app version number", e);
            appVersion = "0";
        }

        String defaultUrl = String.format("https://links.example/howto-edit-symbollinksV2.php?symbol=%s&appVersion=%s",
                getSymbolSource().getSymbolCode(), appVersion);
        // A page set under this property key takes precedence; the formatted default with the
        // symbol code and app version is used only when none is configured.
        String formattedUrl = AppProperties.getStringOrDefault("SymbolLinkFinderHomePage.V2", defaultUrl);

        getWebView().loadUrl(formattedUrl);

        return retVal;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public Link buildSymbolLink() {
        Link retVal = new Link();

        // Every link built here gets id -1; this fragment never assigns a stored id.
        retVal.setLinkId(-1);
        retVal.setUrl(getAddressEdit().getText().toString());
        retVal.setName(getNameEdit().getText().toString());

        return retVal;
    }

    public LinkTemplate buildSymbolLinkRecord() {
        LinkTemplate retVal = new LinkTemplate();

        // The address text becomes the template pattern, stored together with the exchange
        // selection and the exchange replacement map.
        retVal.setTemplateText(getAddressEdit().getText().toString());
        retVal.setName(getNameEdit().getText().toString());
        retVal.setActiveExchanges(CollectionUtils.copySet(getSelectedExchanges()));
        retVal.setExchangeReplacements(getExchangeMap());

        return retVal;
    }

    @Override
    public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onPageStarted2(WebView view, String url, Bitmap favicon) {
        // The null check matters because the callback can receive no URL. The fragment is
        // dismissed first, then loading is halted so the file never renders in the web view, and
        // finally the URL is handed to import subscribers.
        if ((url != null) && url.endsWith(".linktemplates")) {
            dismissFragment(this);

            view.stopLoading();

            EventBus.getInstance().publish("ImportFromLinkTemplatesJson", this, url);
        }
    }

    public void reloadLinkSource() {
        dismissFragment(this);
    }

}
