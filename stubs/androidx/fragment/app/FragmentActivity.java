// Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment): an activity whose support
// fragment manager wraps the platform's, and whose Back pops that manager's back stack first,
// finishing only when the stack is empty.
package androidx.fragment.app;

import androidx.activity.ComponentActivity;

public class FragmentActivity extends ComponentActivity {

    public FragmentManager getSupportFragmentManager() {
        return FragmentManager.of(getFragmentManager());
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved() || !fm.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
