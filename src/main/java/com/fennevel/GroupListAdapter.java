/*
 * Adapts the list of symbol groups to a ListView, reading the count and each item through a
 * GroupSource on every call. The default source reads straight from the SymbolGroupManager
 * singleton, so notifyDataSetChanged is enough to show changes made there. The ChoiceMode is asked
 * each time a row is built and picks between a single-choice row and a two-line row that also
 * shows a symbols label.
 */
package com.fennevel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.feed.SymbolGroup;
import app.feed.SymbolGroupManager;

public class GroupListAdapter extends BaseAdapter {
	
	private final LayoutInflater inflater;
	private final ChoiceMode choiceMode;
	private GroupSource source;
	
	public interface ChoiceMode {
		public boolean isSingleChoice();
	}
	
	public interface GroupSource {
		public int count();
		public SymbolGroup get(int position);
	}
	
	public GroupSource getSource() { return source; }
	
	public GroupListAdapter(LayoutInflater inflater, ChoiceMode choiceMode) {
		// Each call goes back to the manager's current list, so no copy is held and there is
		// nothing to keep in sync.
		this(inflater, choiceMode, new GroupSource() {
			@Override
			public int count() { return SymbolGroupManager.getInstance().getGroups().size(); }
			@Override
			public SymbolGroup get(int position) { return (SymbolGroup) SymbolGroupManager.getInstance().getGroups().get(position); }
		});
	}
	
	public GroupListAdapter(LayoutInflater inflater, ChoiceMode choiceMode, GroupSource groups) {
		this.inflater = inflater;
		this.choiceMode = choiceMode;
		this.source = groups;
	}
	
	@Override
	public int getCount() { return this.getSource().count(); }

	@Override
	public Object getItem(int position) { return this.getSource().get(position); }
	
	@Override
	public long getItemId(int position) { return position; }
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {    	 
		// A recycled row keeps the layout it was first inflated with, so a change of choice mode
		// only takes effect on newly inflated rows.
		if (view == null) {
			if (choiceMode.isSingleChoice())
				view = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
			else
				view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		SymbolGroup group = this.getSource().get(position);
		((TextView)view.findViewById(android.R.id.text1)).setText(group.isActiveGroup() ? String.format("%s (Default)", group.getName()) : group.getName());
		// The single-choice row layout has only one text line, so the symbols label is set only in
		// two-line mode.
		if (!choiceMode.isSingleChoice()) {
			((TextView)view.findViewById(android.R.id.text2)).setText(group.getSymbolsLabel());
		}
		return view;
	}

}
