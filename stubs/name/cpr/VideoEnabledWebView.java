// Stand-in for name.cpr.VideoEnabledWebView (the "VideoEnabledWebView" snippet, not on Maven
// Central): a WebView that can be inflated from layouts; its HTML5 video goes fullscreen through
// the WebChromeClient set on it (chrome.FullscreenChromeClient).
package name.cpr;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class VideoEnabledWebView extends WebView {
    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
