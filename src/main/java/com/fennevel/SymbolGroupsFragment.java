/*
 * Manages the user's symbol groups: in normal mode a tap selects a group for the symbol list and
 * closes the screen, a long press opens the group in the editor dialog, and the add button opens
 * the editor on a new group. Edit mode switches the list to single choice and exposes move up,
 * move down and delete for the checked group. Group order is kept in each group's seqNo, and every
 * group's seqNo is rewritten and saved whenever the order changes. The adapter, the click handlers
 * and the reordering code all index the SymbolGroupManager singleton's list by position. The
 * fragment also listens on the EventBus for saved groups and document reloads.
 */
package com.fennevel;

import app.ui.GroupEditorFragment;
import app.ui.GroupEditorHelper;
import app.ui.AlertResIds;
import app.ui.LayoutResources;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import app.billing.ProGateManager;
import app.core.Event;
import app.core.EventBus;
import app.core.IndexPath;
import app.core.Listener;
import app.feed.AppProperties;
import app.feed.SymbolGroup;
import app.feed.SymbolGroupManager;
import app.format.Analytics;

import com.fennevel.custom.BaseFragment;

import java.util.Collections;

public class SymbolGroupsFragment extends BaseFragment {
	
	private ListView listView;
	private BaseAdapter adapter;
	/**
	 * Recreated in each onStart and removed in onStop, so one instance is registered while the
	 * fragment is started.
	 */
	private Listener reloadListener;
	/**
	 * Created once on demand, so the same instance is passed to subscribe and later to
	 * unsubscribe.
	 */
	private Listener saveListener;
	private View rootView;
	/**
	 * True while in edit mode; the adapter's choice mode reads it for every row, and the click
	 * handlers branch on it.
	 */
	private boolean editing;

	private Listener createReloadListener() {
		return new Listener() {
			@Override
			public void onEvent(Event e) {
				// The refresh is posted to the UI thread because list views must be changed there;
				// the event carries nothing used here and only triggers a redraw from the
				// manager's list.
				getActivity().runOnUiThread(new Runnable() {
				     public void run() {
				    	 adapter.notifyDataSetChanged();
				     }
				});
			}
		};
	}
	
	private View.OnClickListener createEditListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditing(true);
			}
		};
	}
	
	private View.OnClickListener createCancelListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditing(false);
			}
		};
	}
	
	private View.OnClickListener createDeleteListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSelectedGroup();
			}
		};
	}
	
	private View.OnClickListener createAddGroupListener() {
		return v -> addGroup(v);
	}
	
	private BaseAdapter createAdapter() {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    	// The choice mode reads editing when each row is built, and the new adapter is also kept
    	// in the field used by the refresh, move and delete code.
    	adapter = new GroupListAdapter(inflater,
				 						new GroupListAdapter.ChoiceMode() {
	 										@Override
	 										public boolean isSingleChoice() {
	 											return editing;
	 										}
				 						});
		return adapter;
	}
	
	private AdapterView.OnItemClickListener createItemClickListener() {
		return new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView parent, View view, int position, long id) {
		    	// In edit mode the ListView has already toggled the check mark on the tapped row,
		    	// so only the button states need refreshing.
		    	if (editing) {
		    		updateActionButtons();
		    	} else {
		    		// The position indexes the manager's list directly, which is the same list the
		    		// adapter's default source displays.
		    		SymbolGroup group = (SymbolGroup) SymbolGroupManager.getInstance().getGroups().get(position);
		    		selectGroup(group);	
		    	}
		    }
		};
	}
	
	private AdapterView.OnItemLongClickListener createItemLongClickListener() {
		return new AdapterView.OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		    	// No editor opens while editing; true is returned either way, so the long press is
		    	// consumed and does not also produce a click.
		    	if (!editing)
		    		viewGroup((SymbolGroup) SymbolGroupManager.getInstance().getGroups().get(position), true);
		    	return true;
		    }
		};
	}
	
	
	/**
	 * A direction of -1 moves the group up and 1 moves it down, as wired in onCreateView.
	 */
	private View.OnClickListener createMoveListener(final int direction) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveGroup(direction);
			}
		};
	}
	
	private View.OnClickListener createClearGroupListener() {
		return new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Passing null clears the group selection in the symbol list.
		    	selectGroup(null);
		    }
		};
	}
	
	private void viewGroup(SymbolGroup group, boolean editable) {
		androidx.fragment.app.FragmentTransaction fm = getParentFragmentManager().beginTransaction();
		GroupEditorFragment groupEditorFragment = new GroupEditorFragment();
		groupEditorFragment.getHelper().setGroup(group);
		// The editor receives the negation of editable. A long press passes true, giving
		// setEditable(false), while addGroup passes false, giving setEditable(true); the save
		// listener later reads that value as a new group to insert.
		groupEditorFragment.getHelper().setEditable(!editable);
		groupEditorFragment.show(fm, "groupdetails");
	}
	
	private void selectGroup(SymbolGroup group) {
		// Without an activity nothing is changed and the back stack is left alone.
		if (getActivity() != null) {
			((MainActivity)getActivity()).setPaneMode(new SymbolListFragment.Callback() {
				@Override
				public void invoke(SymbolListFragment documentHost) {
					documentHost.getGroupListInstance().setSelectedGroup(group);
				}
			});
			getParentFragmentManager().popBackStack();
		}
	}
	
	
	private Listener getSaveListener() {
		if (saveListener == null) {
			saveListener = new Listener() {
				@Override
				public void onEvent(Event e) {
					GroupEditorHelper helper = (GroupEditorHelper)e.getPayload();
					// Events without a helper or a group are ignored, and so are editors closed
					// without saving.
					if (helper != null && helper.getGroup() != null) {
						if (helper.isSaved()) {
							// Within this class, isEditable is true for editors opened from
							// addGroup, so here it marks the saved group as new.
							boolean shouldInsert = helper.isEditable();
						    applySavedGroup(helper, shouldInsert);
						}
					}
				}
			};
		}
		return saveListener;
	}
	
	private void addGroup(View v) {
	    // Check if user can add another group (Pro feature check)
	    int currentGroupCount = SymbolGroupManager.getInstance().getGroups().size();
	    // The limit comes from app properties and defaults to 5; for example, with 5 groups
	    // already present the Pro gate is consulted, and with 4 it is not.
	    int maxFreeGroups = AppProperties.getInt("SymbolGroups.maxNonProGroups", 5);
	    
	    if (currentGroupCount >= maxFreeGroups) {
	    	// If requirePro returns false the method stops here, so no editor opens.
	    	if (!ProGateManager.getInstance().getGate().requirePro("addGroup")) return;
	    }
	    
	    // Show group editor with new group
	    viewGroup(new SymbolGroup(), false);
	}

	
	private void updateActionButtons() {
    	// Checked positions are tracked only once a choice mode is set, which setEditing does
    	// before calling this.
    	boolean hasSelection = listView.getCheckedItemPositions().size() > 0;  
		rootView.findViewById(AlertResIds.move_up_button).setEnabled(hasSelection);
		rootView.findViewById(AlertResIds.move_down_button).setEnabled(hasSelection);
		rootView.findViewById(AlertResIds.delete_button).setEnabled(hasSelection);
	}
	
	// Inflates the groups layout, wires up the list and buttons and listens for saved groups.
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutResources.symbol_groups, container, false);
    	
		listView = (ListView) rootView.findViewById(AlertResIds.group_list);
		listView.setAdapter(this.createAdapter());
		listView.setOnItemClickListener(this.createItemClickListener());
		listView.setOnItemLongClickListener(this.createItemLongClickListener());
		
		((Button)rootView.findViewById(AlertResIds.move_up_button)).setOnClickListener(this.createMoveListener(-1));
		((Button)rootView.findViewById(AlertResIds.move_down_button)).setOnClickListener(this.createMoveListener(1));		
		((Button)rootView.findViewById(AlertResIds.delete_button)).setOnClickListener(this.createDeleteListener());
		
		((Button)rootView.findViewById(AlertResIds.done_button)).setOnClickListener(this.createCancelListener());
		((Button)rootView.findViewById(AlertResIds.edit_button)).setOnClickListener(this.createEditListener());		
		((Button)rootView.findViewById(AlertResIds.clear_group_button)).setOnClickListener(this.createClearGroupListener());
		
		((ImageButton)rootView.findViewById(AlertResIds.add_group_button)).setOnClickListener(this.createAddGroupListener());

        // The subscription is tied to the view and is removed in onDestroyView using the same
        // instance from getSaveListener.
        EventBus.getInstance().subscribe(this.getSaveListener(), "GROUP_SAVED", null);
    	
	     return rootView;
	}
		
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        EventBus.getInstance().unsubscribe(this.getSaveListener(), "GROUP_SAVED", null);
	}
	
	protected void deleteSelectedGroup() {
		// The delete button is enabled only while a row is checked, so a valid position is
		// expected here.
		int position = listView.getCheckedItemPosition();
		SymbolGroup group = (SymbolGroup) SymbolGroupManager.getInstance().getGroups().get(position);
		// The active group is never deleted; the user is told to choose another default first, and
		// nothing changes.
		if (group.isActiveGroup()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setTitle("Default Group").setMessage("Set a new default group before deleting this group.").setPositiveButton("OK", null);
			AlertDialog dialog = builder.create();
			dialog.show();
			return;
		} 
		SymbolGroup.deleteGroups(Collections.singletonList(group));
		// The manager reloads its list after the delete, and clearing the choice leaves no row
		// checked, so updateActionButtons disables the buttons again.
		SymbolGroupManager.getInstance().loadGroups();
		listView.clearChoices();
		adapter.notifyDataSetChanged();
		updateActionButtons();
	}
	
	protected void moveGroup(int direction) { 
		// With a single group there is nowhere to move it.
		if (adapter.getCount() == 1)
			return;
		
		int position = listView.getCheckedItemPosition();
		IndexPath indexPath1 = new IndexPath(position, 0);		
		// The groups are described to IndexPath as one section holding every group in the
		// manager's list.
		IndexPath indexPath2 = indexPath1.next(direction, new IndexPath.SectionSource() {
										@Override
										public int sectionCount() { return 1; }
										@Override
										public int itemCount(int section) { return SymbolGroupManager.getInstance().getGroups().size(); }										
									});

		// The check mark follows the group to the target row, and the list scrolls there, even
		// when no move follows.
		listView.setItemChecked(indexPath1.getItem(), false);
		listView.setItemChecked(indexPath2.getItem(), true);
		listView.setSelection(indexPath2.getItem());
		
		// When the step gives the same position, the order and the stored seqNos are left
		// unchanged.
		if (indexPath1.equals(indexPath2))
			return;

		SymbolGroup group = (SymbolGroup) SymbolGroupManager.getInstance().getGroups().get(indexPath1.getItem());
		// Removing and then inserting at the target index moves the group; for example, with A, B,
		// C and B moving to target 0, the list becomes B, A, C.
		SymbolGroupManager.getInstance().getGroups().remove(indexPath1.getItem());
		SymbolGroupManager.getInstance().getGroups().add(indexPath2.getItem(), group);
		int i = 0;
		// Every group's seqNo is set to its new index and saved, so the stored order matches the
		// list; B, A, C get 0, 1, 2.
		for (SymbolGroup g : (java.util.List<SymbolGroup>) SymbolGroupManager.getInstance().getGroups()) {
			g.setSeqNo(i);
			g.save();
			++i;
		}
		SymbolGroupManager.getInstance().notifyGroupsChanged();
		adapter.notifyDataSetChanged();
	}
	
	public void applySavedGroup(GroupEditorHelper helper, boolean isNewGroup) {
		// The saved group takes seqNo 0 and the groups already listed take 1 upward in list order;
		// for example, three listed groups get 1, 2 and 3.
		helper.getGroup().setSeqNo(0);
		int i = 1;
		for (SymbolGroup g : (java.util.List<SymbolGroup>) SymbolGroupManager.getInstance().getGroups()) {
			g.setSeqNo(i);
			g.save();
			++i;
		}
		
		helper.getGroup().save();
		// A checked helper also makes the saved group the manager's current group.
		if (helper.isChecked()) {
			SymbolGroupManager.getInstance().setCurrentGroup(helper.getGroup());
		}

		// A new group is added to the manager's in-memory list at index 0, matching its seqNo of
		// 0.
		if (isNewGroup) {
			SymbolGroupManager.getInstance().insertGroup(helper.getGroup(), 0);
		}

    	((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
		SymbolGroupManager.getInstance().notifyGroupsChanged();
	}
	
	
	public void setEditing(boolean e) {
		editing = e;
		// Edit mode shows the editing panel and toolbar and turns on single choice with nothing
		// checked, so the action buttons stay disabled until a row is checked.
		if (editing) {
			rootView.findViewById(AlertResIds.editing_panel).setVisibility(View.VISIBLE);
			rootView.findViewById(AlertResIds.editing_toolbar).setVisibility(View.VISIBLE);
			rootView.findViewById(AlertResIds.normal_toolbar).setVisibility(View.GONE);
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.clearChoices();
	    	updateActionButtons();
		} else {
			rootView.findViewById(AlertResIds.editing_panel).setVisibility(View.GONE);
			rootView.findViewById(AlertResIds.editing_toolbar).setVisibility(View.GONE);
			rootView.findViewById(AlertResIds.normal_toolbar).setVisibility(View.VISIBLE);
			listView.setItemsCanFocus(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
    	// A fresh adapter makes the list rebuild every row with the layout for the new mode
    	// instead of reusing rows inflated for the old one; it also replaces the adapter field.
    	listView.setAdapter(this.createAdapter());
	}

	@Override
    public void onResume(){
    	super.onResume();
    	Analytics.trackScreen("Symbol Groups", "SymbolGroupsFragment");
    }
	
	@Override
	public void onStart() {
    	super.onStart();
    	// A new listener is made on each start, and onStop unsubscribes that same instance.
    	reloadListener = this.createReloadListener();
        EventBus.getInstance().subscribe(reloadListener, "SymbolGroupsDocumentReloadedNotification", null);
	}

	@Override
	public void onStop() {
		super.onStop();
        EventBus.getInstance().unsubscribe(reloadListener, "SymbolGroupsDocumentReloadedNotification", null);
	}

}
