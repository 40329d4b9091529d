/*
 * Shows a list of symbol groups under a caller-supplied title and subtitle, and reports the tapped
 * group to a listener before closing itself. The setters must run before the view is created:
 * onCreateView copies title and subtitle into the text views only once, and the item click handler
 * calls selectionListener directly, so it must already be set. Tapping a group and pressing the
 * back button both pop this fragment from the parent fragment manager, but only a tap notifies the
 * listener.
 */
package com.fennevel;

import app.ui.AlertResIds;
import app.ui.LayoutResources;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.feed.SymbolGroup;

import com.fennevel.custom.BaseFragment;

public class GroupChooserFragment extends BaseFragment {

	private ListView listView;
	private View rootView;
	
	/**
	 * Receives the chosen group together with the chooser that produced it, so one listener can
	 * serve several choosers.
	 */
	public interface OnGroupSelectedListener {
		void onGroupSelected(GroupChooserFragment fragment, SymbolGroup group);
	}
	
	private String title;
	private String subtitle;
	private OnGroupSelectedListener selectionListener;
	
	public void setTitle3(String title) {
		this.title = title;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setSelectionListener(OnGroupSelectedListener selectionListener) {
		this.selectionListener = selectionListener;
	}
	
	// Inflates the chooser layout and wires up the group list and back button.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutResources.group_chooser, container, false);
		((TextView)rootView.findViewById(AlertResIds.title_text)).setText(this.title);		
		((TextView)rootView.findViewById(AlertResIds.subtitle_text)).setText(this.subtitle);		
		listView = (ListView) rootView.findViewById(AlertResIds.group_list);
		listView.setAdapter(this.createAdapter(inflater));
		listView.setOnItemClickListener(this.createItemClickListener());		
		((Button)rootView.findViewById(AlertResIds.back_button)).setOnClickListener(this.createBackListener());
		return rootView;
	}
	
	/**
	 * isSingleChoice always returns false here, so the adapter inflates two-line rows showing each
	 * group's name and its symbols label; subclasses can override this to supply another adapter.
	 */
	protected BaseAdapter createAdapter(LayoutInflater inflater) {
		return new GroupListAdapter(inflater, 
					 				new GroupListAdapter.ChoiceMode() {
										@Override
										public boolean isSingleChoice() {
											return false;
										}
					 				});
	}

	private AdapterView.OnItemClickListener createItemClickListener() {
		return new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView parent, View view, int position, long id) {
		    	// The group is read from the adapter, so it is the one drawn at the tapped
		    	// position.
		    	SymbolGroup group = (SymbolGroup)listView.getAdapter().getItem(position);
		    	selectionListener.onGroupSelected(GroupChooserFragment.this, group);
		    	// The listener runs first, while this fragment is still on the back stack, and
		    	// only then is the chooser closed.
		    	getParentFragmentManager().popBackStack();
		    }
		};
	}
	
	private View.OnClickListener createBackListener() {
		return new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Closes the chooser without calling the listener, so no group is reported.
		    	getParentFragmentManager().popBackStack();
		    }
		};
	}
	
}
