/*
 * Assembles a query string of license, install and device details, points the inherited loader at
 * the resulting URL and then runs the inherited reload. Each call also raises the stored launch
 * count by one. The base URL comes from a stored callHomeUrl when present. Otherwise a feature
 * flag chooses between two defaults.
 */
package app.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import app.billing.ProGateManager;
import app.core.ActivityHolder;
import app.core.FeatureFlags;
import app.core.NumberUtils;
import app.core.UrlCodec;
import app.data2.ServerPropsLoader;
import app.feed.AppProperties;
import app.format.LogText;
import app.util.CalendarHolder;

import java.util.Locale;

public class AndroidPropertiesDownloader extends ServerPropsLoader {
    @Override
    public void reload() {
        String string = "FREE";
        // License is FREE when the gate supports purchases and PAID when it does not.
        if (!ProGateManager.getInstance().getGate().supportsPurchases()) {
            string = "PAID";
        }
        String str = "";
        String str2 = str;
        // Pro details are sent only for in-app purchases, and a stored proSource wins over the
        // plain hasPro flag. The value starts with & because the format inserts it right after
        // starRating.
        if (ProGateManager.getInstance().getGate().isPro() && ProGateManager.getInstance().getGate().supportsPurchases()) {
            str2 = AppProperties.getString("proSource");
            if (LogText.isEmpty(str2)) {
                str2 = "&hasPro=true";
            } else {
                str2 = "&proSource=" + str2;
            }
        }
        String str3 = "0";
        String strValueOf;
        // If the package is not found, versionCode becomes "-1" and version stays "0"; a null
        // versionName gives an empty version.
        try {
            PackageInfo packageInfo = ActivityHolder.getActivity().getPackageManager().getPackageInfo(ActivityHolder.getActivity().getPackageName(), 0);
            String versionName = packageInfo.versionName;
            str3 = versionName != null ? versionName.trim() : "";
            strValueOf = Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException unused) {
            strValueOf = "-1";
        }
        int iParseInt = NumberUtils.parseInt(AppProperties.getStringOrDefault("launchCount", "1"));
        int iParseInt2 = NumberUtils.parseInt(AppProperties.getStringOrDefault("starRating", "0"));
        // The query carries the count read before this increment: a stored "4" sends launchCount=4
        // and stores "5", and with nothing stored, 1 is sent and "2" is stored.
        AppProperties.setString("launchCount", String.format("%d", Integer.valueOf(iParseInt + 1)));
        String string2 = Settings.System.getString(ActivityHolder.getActivity().getContentResolver(), "android_id");
        String stringOrDefault = AppProperties.getStringOrDefault("messageID", "noID");
        String string3 = Locale.getDefault().toString();
        String str4 = Build.VERSION.RELEASE;
        int i2 = Build.VERSION.SDK_INT;
        String strModel = "";
        try {
            // Manufacturer and model are URL-encoded; on failure, any value not yet set stays
            // empty.
            str = UrlCodec.encodeUtf8(Build.MANUFACTURER);
            strModel = UrlCodec.encodeUtf8(Build.MODEL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String str5 = String.format(CalendarHolder.getLocale(), "?messageID=%s&UDID=%s&license=%s&locale=%s&launchCount=%d&starRating=%d%s&version=%s&rel=%s&sdk=%d&model=%s&manufacturer=%s&versionCode=%s", stringOrDefault, string2, string, string3, Integer.valueOf(iParseInt), Integer.valueOf(iParseInt2), str2, str3, str4, Integer.valueOf(i2), strModel, str, strValueOf);
        str2 = AppProperties.getStringOrDefault("callHomeUrl", FeatureFlags.getInstance().isEnabled()
                ? "https://quotes.example/gsAndroidProperties.php"
                : AppProperties.getStringOrDefault("androidPropertiesUrl", "https://quotes.example/ssAndroidProperties.php"));
        // The URL must be set before super.reload so the load uses this query.
        setUrl(String.format("%s%s", str2, str5));
        super.reload();
        Log.i("AndroidSrvProp", "download: properties downloaded");
    }

    @Override
    public void onLoaded() {
    }
}
