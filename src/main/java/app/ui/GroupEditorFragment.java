/*
 * Hosts the group editor as a titleless dialog. One GroupEditorHelper is built per fragment, and
 * onCreateView hands it this fragment while it builds the view. getHelper exposes that helper, so
 * a group can be set on it and the save results read from it.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

public class GroupEditorFragment extends DialogFragment {
  private GroupEditorHelper helper = new GroupEditorHelper(this);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // No title bar; a theme of 0 keeps the default style.
    setStyle(STYLE_NO_TITLE, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return this.helper.createView(inflater, container, savedInstanceState, this);
  }
  public GroupEditorHelper getHelper() {
    return this.helper;
  }

}
