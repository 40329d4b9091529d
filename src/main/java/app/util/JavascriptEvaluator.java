package app.util;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.core.ActivityHolder;
import app.core.JsonConverter;

public abstract class JavascriptEvaluator {
    /**
     * Runs the script in a fresh WebView and deserializes its result. It blocks the calling thread
     * for up to one second.
     */
    public static Object evaluateScript(String script, Object nullReturn) {
        WebView webView = new WebView(ActivityHolder.getActivity());
        webView.getSettings().setJavaScriptEnabled(true);

        final StringBuilder result = new StringBuilder();

        //in order to read the return value, we must implement a callback
        synchronized (webView) {
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    synchronized (webView) {
                        // An empty string becomes " " so that a non-empty buffer always means the
                        // callback has run.
                        result.append(s.length() > 0 ? s : " ");
                        webView.notify();
                    }
                }
            });

            // wait up to one second for the callback to deliver the result
            if (result.length() == 0 ) {
                try {
                    webView.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            webView.destroy();
            if (result.length() == 0) {
                return nullReturn;
            }
            return JsonConverter.deserialize(result.toString());
        }
    }
}
