// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX AppCompat, not served as a jar on Maven
// Central): a FragmentActivity that applies AppCompatDelegate's default night mode to its configuration.
package androidx.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        int mode = AppCompatDelegate.getDefaultNightMode();
        if (mode == AppCompatDelegate.MODE_NIGHT_NO || mode == AppCompatDelegate.MODE_NIGHT_YES) {
            Configuration config = new Configuration(newBase.getResources().getConfiguration());
            config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | (mode == AppCompatDelegate.MODE_NIGHT_YES ? Configuration.UI_MODE_NIGHT_YES
                            : Configuration.UI_MODE_NIGHT_NO);
            newBase = newBase.createConfigurationContext(config);
        }
        super.attachBaseContext(newBase);
        AppCompatDelegate.addActiveActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppCompatDelegate.removeActiveActivity(this);
        super.onDestroy();
    }
}
