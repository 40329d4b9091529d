package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

import app.feed.FeedNewsItem;
import app.ui.AlertResIds;
import app.ui.ViewIds;
import server.StandInServer;

/**
 * Tapping an article in AAPL's NEWS list opens it in the in-app web viewer, which is given the
 * article's address; a back press goes to the viewer first; its forward button steps to the next
 * article of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleReaderTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private List<FeedNewsItem> items;
    private MainActivity activity;

    /** Opens AAPL's first article from the details' NEWS list and returns the web viewer's view. */
    private View openFirstArticle() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        activity = NewsScreens.start(NewsScreens.intent(server));
        PullToRefreshExpandableListView ptr = NewsScreens.pullList(NewsScreens.openDetails(activity, "AAPL"));
        items = NewsScreens.awaitArticles(ptr, 12);
        ExpandableListView news = ptr.getRefreshableView();
        news.collapseGroup(0);
        news.expandGroup(0);
        ExpandableListAdapter a = news.getExpandableListAdapter();
        View row = a.getChildView(0, 0, false, null, news);
        int flat = news.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        news.performItemClick(row, flat, a.getChildId(0, 0));

        View[] viewer = {null};
        Idle.until(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(AlertResIds.masterContainer);
            viewer[0] = f instanceof PhoneWebviewerFragment ? f.getView() : null;
            return viewer[0] != null;
        });
        assertNotNull("the web viewer is shown", viewer[0]);
        return viewer[0];
    }

    @Test
    public void anArticleOpensInTheWebViewerWithItsAddress() throws Exception {
        View[] viewer = {openFirstArticle()};
        WebView web = viewer[0].findViewById(ViewIds.mainWebView);
        String first = items.get(0).getNewsItem().getUrl();
        Idle.until(() -> first.equals(Shadows.shadowOf(web).getLastLoadedUrl()));
        assertEquals(first, Shadows.shadowOf(web).getLastLoadedUrl());

        // With a page to go back to (a link followed in the article), a back press goes to the
        // viewer first: its web view steps back, and the activity stays.
        Shadows.shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        Idle.forMillis(300);
        assertEquals(1, Shadows.shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The forward button, on screen beside the back one, steps to the next article of the
        // symbol's list.
        View forward = viewer[0].findViewById(ViewIds.forwardNavButton);
        assertTrue("Prev and Next on screen", forward.isShown() && viewer[0].findViewById(ViewIds.backNavButton).isShown());
        assertTrue("a later article exists", forward.isEnabled());
        forward.performClick();
        String second = items.get(1).getNewsItem().getUrl();
        Idle.until(() -> second.equals(Shadows.shadowOf(web).getLastLoadedUrl()));
        assertEquals(second, Shadows.shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The reader button injects Readability.js and MakeReadable.js into the page; the article the
     * script hands back is laid into aboutReader.html and shown in the reader web view.
     */
    @Test
    public void readerModeBuildsTheReaderPageFromTheArticle() throws Exception {
        View viewer = openFirstArticle();
        WebView web = viewer.findViewById(ViewIds.mainWebView);
        WebReaderHelper bridge = (WebReaderHelper) Shadows.shadowOf(web).getJavascriptInterface("callback");
        viewer.findViewById(ViewIds.readerButton).performClick();
        Idle.until(() -> Shadows.shadowOf(web).getLastEvaluatedJavascript() != null);
        String js = Shadows.shadowOf(web).getLastEvaluatedJavascript();
        assertTrue("Readability.js injected", js.contains("function Readability("));
        assertTrue("MakeReadable.js injected", js.contains("function makeReadableArticle("));
        assertTrue("the article goes back to the bridge", js.contains("callback.readableArticleJS(makeReadableArticle(), document.readyState)"));

        bridge.readableArticleJS("{\"uri\":{\"host\":\"www.example.com\"},\"title\":\"Apple climbs\","
                + "\"byline\":\"By A. Writer\",\"content\":\"<p>Shares rose today.</p>\"}", "complete");
        WebView reader = viewer.findViewById(ViewIds.readerWebView);
        Idle.until(() -> Shadows.shadowOf(reader).getLastLoadDataWithBaseURL() != null);
        String page = Shadows.shadowOf(reader).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1 id=\"reader-title\">Apple climbs</h1>"));
        assertTrue(page, page.contains("<div id=\"reader-content\"><p>Shares rose today.</p></div>"));
        assertTrue(page, page.contains("<div id=\"reader-credits\">By A. Writer</div>"));
        assertTrue("domain without www.", page.contains("<div id=\"reader-domain\">example.com</div>"));
        assertFalse("every placeholder filled", page.matches("(?s).*%[A-Z]+%.*"));

        // The page reports itself rendered: the reader web view replaces the article's page.
        bridge.readerArticleRenderedJS();
        Idle.until(() -> reader.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, reader.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
    }

    /**
     * The speak button queues the reader page's text, line by line, as synthesized sound files;
     * while it speaks Pause and Play pause and resume it; leaving the viewer while it speaks shows a
     * Snackbar whose Stop ends the speech.
     */
    @Test
    public void readAloudQueuesTheArticleText() throws Exception {
        View viewer = openFirstArticle();
        WebView web = viewer.findViewById(ViewIds.mainWebView);
        WebReaderHelper bridge = (WebReaderHelper) Shadows.shadowOf(web).getJavascriptInterface("callback");
        viewer.findViewById(ViewIds.readerButton).performClick();
        // What aboutReader.html's script hands back once laid out.
        bridge.readerArticleRenderedJS();
        bridge.setTextContentJS("Apple climbs\nShares rose today.");
        View speak = viewer.findViewById(ViewIds.speakButton);
        Idle.until(() -> speak.getVisibility() == View.VISIBLE);
        assertTrue("Speak is on screen in the reader", speak.isShown());
        // The device's speech engine finishes each file it is asked for.
        ShadowTextToSpeech tts = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        speak.performClick();

        Context app = RuntimeEnvironment.getApplication();
        MediaController queue = new MediaController.Builder(app,
                new SessionToken(app, new ComponentName(app, PlaybackService.class))).buildAsync().get();
        Idle.until(() -> queue.getMediaItemCount() == 2);
        assertEquals(2, queue.getMediaItemCount());
        assertEquals("Apple climbs", queue.getMediaItemAt(0).mediaMetadata.subtitle);
        assertEquals("Shares rose today.", queue.getMediaItemAt(1).mediaMetadata.subtitle);
        assertEquals("Shares rose today.", tts.getLastSynthesizeToFileText());

        // Stopped, then spoken again with an engine that fails: a failed line is not queued.
        viewer.findViewById(ViewIds.stopButton).performClick();
        Idle.until(() -> speak.getVisibility() == View.VISIBLE);
        assertEquals(0, queue.getMediaItemCount());
        tts.simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        speak.performClick();
        Idle.forMillis(1500);
        assertEquals(0, queue.getMediaItemCount());

        // Leaving the viewer while it speaks: a Snackbar points to the controls, and its Stop
        // ends the speech. The device's player takes a minute over each line.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        speak.performClick();
        Idle.until(() -> queue.getMediaItemCount() == 2);
        // While it speaks the reader offers Pause and Stop; Pause pauses, then Play resumes.
        Button pause = viewer.findViewById(ViewIds.playButton);
        Button play = viewer.findViewById(ViewIds.pauseButton);
        Idle.until(() -> pause.isShown());
        assertEquals("Pause", pause.getText().toString());
        assertTrue(viewer.findViewById(ViewIds.stopButton).isShown() && !play.isShown() && !speak.isShown());
        pause.performClick();
        Idle.until(() -> play.isShown());
        assertEquals("Play", play.getText().toString());
        assertFalse(pause.isShown() || StockSpyApp.getInstance().getServices().isPlaying());
        play.performClick();
        Idle.until(() -> pause.isShown());
        assertTrue(StockSpyApp.getInstance().getServices().isPlaying());
        View screen = viewer.getRootView();
        viewer.findViewById(ViewIds.backButton).performClick();
        TextView[] message = {null};
        Idle.until(() -> (message[0] = findText(screen, "Speech Controls in Notifications...")) != null);
        assertNotNull("the Snackbar is shown", message[0]);
        Button stop = (Button) ((ViewGroup) message[0].getParent()).getChildAt(1);
        assertEquals("Stop", stop.getText().toString());
        assertEquals(2, queue.getMediaItemCount());
        stop.performClick();
        assertEquals(0, queue.getMediaItemCount());
        assertFalse(StockSpyApp.getInstance().getServices().isPlaying());
        assertNull("the Snackbar is gone", findText(screen, "Speech Controls in Notifications..."));
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
