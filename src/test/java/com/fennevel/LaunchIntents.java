package com.fennevel;

import android.content.Intent;

/**
 * The launch intent that points MainActivity at the stand-in server, through the extras the
 * activity reads: local mode, the server's address for the API, the call home and crash reports, and company
 * icons from the server too, so that no request leaves 127.0.0.1.
 */
public final class LaunchIntents {
    private LaunchIntents() {
    }

    public static Intent withServer(String server) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("running_emulator", 1);
        intent.putExtra("setProp.StockSpyApi.localUrl", server);
        intent.putExtra("setProp.callHomeUrl", server + "/ssAndroidProperties.php");
        intent.putExtra("setProp.stacktrace.upload.url", server + "/bug-report/upload.php");
        intent.putExtra("setProp.FaviconLoader.order", "google");
        intent.putExtra("setProp.FaviconLoader.google", server + "/faviconV2?url=http://{{DOMAIN}}");
        return intent;
    }
}
