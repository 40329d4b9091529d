/*
 * Builds and drives the group-editor view for a hosting fragment. createView inflates the layout,
 * fills the name and active-state fields from the group, and wires Cancel and Save. It must run
 * before any click or hideKeyboard call, since it stores the fragment and root view they use. Save
 * copies the name into the group, records the toggle in checked, dismisses the fragment and
 * publishes GROUP_SAVED with this helper as both sender and payload.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import app.core.EventBus;
import app.feed.SymbolGroup;
import app.util.FragmentUtils;

public class GroupEditorHelper {
  private View rootView;
  private boolean saved;
  /**
   * Assigned in createView; the listeners and hideKeyboard depend on it.
   */
  private Fragment fragment;
  /**
   * Toggle state captured by saveGroup; false until a save happens.
   */
  private boolean checked;
  private EditText nameInput;
  private ToggleButton shareToggle;
  private boolean editable;
  private SymbolGroup group;

  public GroupEditorHelper(final Fragment f) {
    super();
  }

  private View.OnClickListener createCancelListener(final Fragment fragment) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Marks the edit as abandoned before dismissing, so isSaved reads false.
        setSaved(false);
        FragmentUtils.dismiss(fragment);
        hideKeyboard();
      }
    };
  }

  private View.OnClickListener createSaveListener(final Fragment fragment) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Saving first updates the group and checked before the flag is set, the dialog closes and
        // the event goes out.
        saveGroup();
        setSaved(true);
        FragmentUtils.dismiss(fragment);
        hideKeyboard();
        EventBus.getInstance().publish("GROUP_SAVED", GroupEditorHelper.this, GroupEditorHelper.this);
      }
    };
  }

  private void populateFields() {
    // Without a group the inputs keep their layout defaults.
    if (group != null) {
      nameInput.setText(group.getName());
      shareToggle.setChecked(group.isActiveGroup());
      // An active group shows the toggle on and disabled, so the toggle can be changed only for an
      // inactive group.
      shareToggle.setEnabled(!group.isActiveGroup());
    }
  }

  public SymbolGroup getGroup() {
    return this.group;
  }

  protected void hideKeyboard() {
    // Needs createView to have run and the fragment to still have an activity, since both the
    // activity and rootView are used.
    InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
  }

  public boolean isEditable() {
    return this.editable;
  }

  public boolean isSaved() {
    return this.saved;
  }

  public boolean isChecked() {
    return this.checked;
  }

  public View createView(final LayoutInflater i, ViewGroup container,
                         Bundle savedInstanceState,
                         Fragment fragment) {
    this.fragment = fragment;
    this.rootView = i.inflate(LayoutResources.group_editor,
        container, false);
    this.nameInput = (EditText) rootView.findViewById(AlertResIds.group_name_input);
    this.shareToggle = (ToggleButton) rootView.findViewById(AlertResIds.group_active_toggle);
    populateFields();
    final Button cancelButton = (Button) rootView.findViewById(AlertResIds.group_cancel_button);
    cancelButton.setOnClickListener(createCancelListener(fragment));
    final Button saveButton = (Button) rootView.findViewById(AlertResIds.group_save_button);
    saveButton.setOnClickListener(createSaveListener(fragment));
    return this.rootView;
  }

  /**
   * Only the name is written back into the group; the toggle goes into checked, not into the
   * group. With a null group, checked is still recorded and null is returned.
   */
  protected SymbolGroup saveGroup() {
    if (group != null) {
      group.setName(nameInput.getText().toString());
    }
    this.checked = shareToggle.isChecked();
    return group;
  }

  public void setEditable(final boolean value) {
    this.editable = value;
  }

  private void setSaved(final boolean value) {
    this.saved = value;
  }

  public void setGroup(final SymbolGroup group) {
    this.group = group;
  }


}
