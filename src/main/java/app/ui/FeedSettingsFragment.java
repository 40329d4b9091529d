/*
 * Lets the user add a feed either by typing its address or by filling in a URL template, while the
 * inherited WebView shows a help page. performSave turns the entered text into a URL, downloads
 * and parses it, and reports the outcome in a dialog. Confirming a found or empty result publishes
 * AddNewFeedOrTemplate and closes the screen. Separately, when the WebView starts loading a URL
 * ending in .feedtemplates, the screen closes and publishes ImportFromFeedTemplatesJson with that
 * URL. templateUrl is the state shared by these paths.
 */
package app.ui;

import app.feed.FeedParseResult;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.EventBus;
import app.core.StringLoader;
import app.feed.AppProperties;
import app.feed.Feed;
import app.feed.FeedTemplate;
import app.feed.LinkTemplate;

public class FeedSettingsFragment extends TemplateEditorFragment
{
    /**
     * Set by showValidatingDialog and dismissed in performSave's finally block. It is left unset
     * when the activity is finishing, hence the null check there.
     */
    protected ProgressDialog progressDialog;
    public FeedSettingsFragment()
    {
        super( "Feed Address","Feed Template", "Feed");
    }

    @Override
    protected void performSave()
    {
        // All UI steps are posted through runOnUiThread, while the download runs on the calling
        // thread. The validating dialog is posted first and the dismiss in finally is posted last,
        // after the result or failure dialog.
        ActivityHolder.getActivity().runOnUiThread( () -> {
            showValidatingDialog(); // dismissed in the finally block below
        });

        try {
            String templateText;
            // In address mode the typed text is the URL itself. In template mode the text is a
            // template that buildDefaultTemplate expands, using the selected exchanges, the
            // exchange map and the current symbol, into a concrete URL.
            if( this.isAddressMode() )
                templateText = this.getAddressEdit().getText().toString();
            else {
                //template mode
                LinkTemplate template = new FeedTemplate();
                template.setTemplateText( this.getAddressEdit().getText().toString() );
                template.setActiveExchanges( CollectionUtils.copySet( this.getSelectedExchanges() ) );
                template.setExchangeReplacements( this.getExchangeMap() );
                templateText = template.buildDefaultTemplate( this.getSymbolSource() );
            }
            FeedParseResult loadResult = null;
            //loadResult could be null
            if( templateText != null) {
                // A null URL or a null download both leave loadResult null, which showFeedResult
                // reports as a failed load. Only a thrown exception reaches the catch block, which
                // skips onFeedLoaded.
                String result = StringLoader.loadStringWithSslDebug(templateText);
                if( result != null )
                    loadResult = FeedParseResult.fromText( result );
            }

            FeedParseResult finalLoadResult = loadResult;
            ActivityHolder.getActivity().runOnUiThread(()->{
                onFeedLoaded(finalLoadResult);
            });
        } catch(Exception e ) {
            Log.e( "StdLog",String.format("Exception occured while loading feed %s", this.getAddressEdit().getText()), e );
            ActivityHolder.getActivity().runOnUiThread(()->{
                showFeedLoadFailedDialog();
            });
        } finally {
            ActivityHolder.getActivity().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    if( progressDialog != null )
                        progressDialog.dismiss();
                }
            } );

        }
    }

    private void showValidatingDialog() {
        // Returns without showing a dialog while the activity is finishing.
        if( ActivityHolder.getActivity().isFinishing() ) {
            Log.i("SymbolFeedTFCF", "validateAndSave: validate and save called while finishing");
            return;
        }
        final String msg = this.isAddressMode() ? "Validating Feed..." : "Validating Template...";
        progressDialog = ProgressDialog.show( ActivityHolder.getActivity(), "", msg, true);
    }

    private void onFeedLoaded(FeedParseResult loadResult)
    {
        this.showFeedResult(loadResult);
    }

    private static void showFeedLoadFailedDialog()
    {
        new AlertDialog.Builder( ActivityHolder.getActivity() )
                .setTitle( "Feed Load Failed" )
                .setMessage( "Please check your feed address and try again." )
                .setPositiveButton( "OK", null )
                .create()
                .show();
    }

    public Feed buildFeedTemplate() {
        // The address text becomes the Feed's second constructor argument, with -1 passed for the
        // first and third.
        Feed feed = new Feed(-1, this.getAddressEdit().getText().toString(), -1);
        String feedName = this.getNameEdit().getText().toString();

        feed.setName( feedName );
        return feed;
    }

    public FeedTemplate buildFeed() {
        FeedTemplate feedTemplate = new FeedTemplate();
        // Fills the same fields as the template-mode branch of performSave, plus the name and a
        // fixed white color.
        feedTemplate.setTemplateText( this.getAddressEdit().getText().toString() );
        feedTemplate.setName( this.getNameEdit().getText().toString() );
        feedTemplate.setActiveExchanges(CollectionUtils.copySet(this.getSelectedExchanges()));
        feedTemplate.setExchangeReplacements( this.getExchangeMap() );
        feedTemplate.setColor( Color.WHITE );
        return feedTemplate;
    }

    /**
     * Cleared in onCreateView and set only when onPageStarted2 intercepts a .feedtemplates URL.
     */
    private String templateUrl;

    public String getTemplateUrl() {
        return this.templateUrl;
    }

    private void setTemplateUrl(String url) {
        this.templateUrl = url;
    }

    private void onAddFeedConfirmed(DialogInterface dialog, int which)
    {
        this.setReloadNeeded( true );
        // Publishes whatever templateUrl holds at this moment, which is null unless onPageStarted2
        // has run since the view was created.
        EventBus.getInstance().publish( "AddNewFeedOrTemplate", this, this.getTemplateUrl() );
        this.dismissFragment( this );
    }

    private DialogInterface.OnClickListener getDialogOkListener()
    {
        return (DialogInterface dialog, int which) -> { onAddFeedConfirmed( dialog, which ); };
    }

    /**
     * There are three outcomes: entries found, parsed but empty, or a null result. The first two
     * share the OK listener that publishes and closes the fragment, so an empty feed is still
     * accepted. A null result gets no listener, so OK only closes the dialog and the user can
     * retry.
     */
    public void showFeedResult(FeedParseResult loadResult) {
        if( loadResult != null) {
            if( loadResult.getItems().size() > 0 ) {
                if( this.isAddressMode() )
                {
                    new AlertDialog.Builder( ActivityHolder.getActivity() )
                            .setTitle( "Success!" )
                            .setMessage( String.format( "A feed with %d entries was loaded.", loadResult.getItems().size() ) )
                            .setPositiveButton( "OK", this.getDialogOkListener() )
                            .create()
                            .show();
                }
                else
                {
                    // Template mode also names the symbol that filled the template, e.g. "12
                    // entries ... with symbol ABC".
                    String msg = String.format( "A feed with %d entries was loaded using the template with symbol %s.", loadResult.getItems().size(), this.getSymbolSource().getSymbolCode() );
                    new AlertDialog.Builder( ActivityHolder.getActivity() )
                            .setTitle( "Success!" )
                            .setMessage( msg )
                            .setPositiveButton( "OK", this.getDialogOkListener() )
                            .create()
                            .show();
                }
            }
            else
            {
                new AlertDialog.Builder( ActivityHolder.getActivity() )
                        .setTitle( "Empty Feed Found" )
                        .setMessage( "The feed was found but it has no entries." )
                        .setPositiveButton( "OK", this.getDialogOkListener() )
                        .create()
                        .show();
            }
        }
        else
        {
            new AlertDialog.Builder( ActivityHolder.getActivity() )
                    .setTitle( "Feed Load Failed" )
                    .setMessage( "Please check your feed address and try again." )
                    .setPositiveButton( "OK", null )
                    .create()
                    .show();
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = super.onCreateView( inflater, container, savedInstanceState );
        // Cleared on every view creation, so a URL captured during an earlier page load is not
        // published again.
        this.setTemplateUrl( null );

        String version;
        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pinfo.versionName;
        } catch( PackageManager.NameNotFoundException e ) {
            Log.e( "STD", "Couldn't load app version number" ,e );
            version = "0";
        }
        // The symbol key and version are inserted only into this built-in default. A URL supplied
        // through FeedFinderHomePage.V3 is loaded exactly as stored.
        String defaultUrl = String.format("https://app.example/howto-edit-feedsV3.php?symbol=%s&appVersion=%s", getSymbolSource().getEncodedUrlKey(),  version);
        String feedFinderUrl = AppProperties.getStringOrDefault("FeedFinderHomePage.V3", defaultUrl);
        this.getWebView().loadUrl( feedFinderUrl );

        return view;
    }

    @Override
    public void onPageStarted2(WebView view, String url, Bitmap favicon) {
        // Stops the WebView from showing a .feedtemplates file and hands it off instead. The URL
        // is stored first, so getTemplateUrl returns it during the publish. The fragment is then
        // dismissed and loading is stopped. A null URL or any other ending loads normally.
        if( url != null && url.endsWith( ".feedtemplates" ) )
        {
            this.setTemplateUrl( url );
            dismissFragment( this );
            view.stopLoading();
            EventBus.getInstance().publish( "ImportFromFeedTemplatesJson", this, this.getTemplateUrl() );
        }

    }

    @Override
    public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {

    }
}
