/*
 * Declares the lifecycle and view-creation calls a page object must answer: visibility, refresh,
 * view creation, pause and resume.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface FragmentPage {

    void setVisibleToUser(boolean visible);

    void refresh();

    View createView(LayoutInflater inflater, ViewGroup parent, Bundle bundle);

    void onPause();

    void onResume();

}
