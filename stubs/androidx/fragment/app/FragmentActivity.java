// Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment): an activity whose support
// fragment manager wraps the platform's.
package androidx.fragment.app;

import androidx.activity.ComponentActivity;

public class FragmentActivity extends ComponentActivity {

    public FragmentManager getSupportFragmentManager() {
        return FragmentManager.of(getFragmentManager());
    }
}
