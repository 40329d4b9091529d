package app.util;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.core.ActivityHolder;
import app.core.JsonConverter;

public abstract class JavascriptEvaluator {
    /**
     * Runs the script in a fresh WebView and deserializes its result. It blocks the calling thread
     * for up to one second. The WebView is made, run and destroyed on the main thread, where it must
     * live and where its callback is delivered, so callers run this off the main thread.
     */
    public static Object evaluateScript(String script, Object nullReturn) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final WebView[] webView = new WebView[1];

        final StringBuilder result = new StringBuilder();

        //in order to read the return value, we must implement a callback
        synchronized (result) {
            mainHandler.post(() -> {
                webView[0] = new WebView(ActivityHolder.getActivity());
                webView[0].getSettings().setJavaScriptEnabled(true);
                webView[0].evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        synchronized (result) {
                            // An empty string becomes " " so that a non-empty buffer always means the
                            // callback has run.
                            result.append(s.length() > 0 ? s : " ");
                            result.notify();
                        }
                    }
                });
            });

            // wait up to one second for the callback to deliver the result
            if (result.length() == 0 ) {
                try {
                    result.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Posted after the post that made it, so the WebView exists when this runs.
            mainHandler.post(() -> webView[0].destroy());
            if (result.length() == 0) {
                return nullReturn;
            }
            return JsonConverter.deserialize(result.toString());
        }
    }
}
