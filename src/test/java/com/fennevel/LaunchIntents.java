package com.fennevel;

import android.content.Intent;

/**
 * The launch intent that points MainActivity at the stand-in server, through the extras the
 * activity reads: local mode, the server's address for the API, the call home and crash reports,
 * company icons, the news-feed templates, the link templates and the cloud account and sync from
 * the server too, so that no request leaves 127.0.0.1.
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
        intent.putExtra("setProp.default.autofeeds.url.V3", server + "/feed/news.feedtemplates");
        // The default link templates, imported on the first start.
        intent.putExtra("setProp.default.autolinks.url.V2", server + "/linktemplates/default.linktemplates");
        // The cloud account and document sync (CloudSession, CloudSync) at the server's /sync/ routes.
        intent.putExtra("setProp.cloud.login.url", server + "/sync/login.php");
        intent.putExtra("setProp.cloud.register.url", server + "/sync/login.php?action=register");
        intent.putExtra("setProp.cloud.logout.urlpattern", server + "/sync/login.php?action=logout");
        intent.putExtra("setProp.cloud.deregister.url", server + "/sync/login.php?action=deregister");
        intent.putExtra("setProp.cloud.versions.urlpattern", server + "/sync/document.php?action=version&docs=%s");
        intent.putExtra("setProp.cloud.get.urlpattern", server + "/sync/document.php?action=get&doc=%s");
        intent.putExtra("setProp.cloud.post.urlpattern", server + "/sync/document.php?action=post");
        // The connectivity check at start asks its first host, here the server.
        intent.putExtra("setProp.InternetChecker.url.www.service-one.example", server + "/companies?symbols=SPY");
        return intent;
    }
}
