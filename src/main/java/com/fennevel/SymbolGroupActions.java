/*
 * Bulk actions on the symbols selected in a grouped symbol list: copy or move them to another
 * group, or remove them from their groups. The selection is a raw set of IndexPath values whose
 * section indexes the host's group list. Copy and move first open a GroupChooserFragment whose
 * listener calls back into copySymbols or moveSymbols. Each action saves the groups it touched,
 * announces the change, refreshes the list and clears the selection.
 */
package com.fennevel;

import app.ui.ViewIds;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.feed.SymbolGroupManager;
import app.feed.Symbol;
import app.feed.WatchlistStore;

import app.ui2.SymbolGroup;

import app.data2.PortfolioModel;

import app.core.ActivityHolder;
import app.core.IndexPath;

import app.util.FragmentUtils;

public class SymbolGroupActions {

	private SymbolListFragment host;
	/**
	 * Raw set of IndexPath. setHost and setSelectedSymbols must both be called before any action,
	 * since every action reads both.
	 */
	private Set selectedSymbols;

	private GroupChooserFragment.OnGroupSelectedListener getCopyListener() {
		return (fragment, group) -> SymbolGroupActions.this.onCopyConfirmed(fragment, group);
	}

	private GroupChooserFragment.OnGroupSelectedListener getMoveListener() {
		return (fragment, group) -> SymbolGroupActions.this.onMoveConfirmed(fragment, group);
	}

	private PortfolioModel getDataSession() {
		return this.host.getGroupListInstance();
	}

	private void onCopyConfirmed(GroupChooserFragment fragment, app.feed.SymbolGroup group) {
		this.copySymbols(group);
	}

	private void onMoveConfirmed(GroupChooserFragment fragment, app.feed.SymbolGroup group) {
		this.moveSymbols(group);
	}

	private void onMergeConfirmed(app.feed.SymbolGroup group, Set indexPaths, DialogInterface dialog, int which) {
		this.mergeAndMove(group, indexPaths);
	}

	private static void onMergeCancelled(DialogInterface dialog, int which) {
	}

	private void showMergeConfirmation(app.feed.SymbolGroup group, Set indexPaths) {
		// "No" leaves the groups and the selection untouched.
		DialogInterface.OnClickListener yes = (dialog, which) -> SymbolGroupActions.this.onMergeConfirmed(group, indexPaths, dialog, which);
		DialogInterface.OnClickListener no = (dialog, which) -> SymbolGroupActions.onMergeCancelled(dialog, which);
		new AlertDialog.Builder(ActivityHolder.getActivity()).setTitle("Move Requires Merge").setMessage("One or more symbols exist in both groups. Do you want to continue and merge symbols & trades?").setPositiveButton("Yes", yes).setNegativeButton("No", no).create().show();
	}

	/**
	 * For each path, the symbol is added to the target only if absent, removed from its source
	 * group, and has its trades moved across. Source groups are collected in a set so each is
	 * saved once, and the target is saved last.
	 */
	private void mergeAndMove(app.feed.SymbolGroup group, Set indexPaths) {
		IndexPath indexPath;
		String symbolName;
		HashSet<app.feed.SymbolGroup> groupsToSave = new HashSet<app.feed.SymbolGroup>();
		for (Object entry : indexPaths) {
			indexPath = (IndexPath) entry;
			app.feed.SymbolGroup fromGroup = this.getDataSession().getGroupAt(indexPath.getSection());
			Symbol symbol = this.getDataSession().getTrade(indexPath);
			symbolName = symbol.getSymbolCode();
			if (!group.containsSymbol(symbolName)) {
				group.addSymbolName(symbolName);
			}
			fromGroup.removeSymbol(symbolName);
			groupsToSave.add(fromGroup);
			symbol.moveTradesToGroup(fromGroup, group);
		}
		for (app.feed.SymbolGroup changedGroup : groupsToSave) {
			changedGroup.save();
		}
		group.save();
		SymbolGroupManager.getInstance().notifyGroupsChanged();
		this.getDataSession().rebuildSections();
		// The selection is replaced rather than cleared in place, so the set passed in by
		// moveSymbols is unaffected.
		this.clearSelection();
		this.getHost().refreshListView();
	}

	public void showCopyDialog(Object sender) {
		GroupChooserFragment fragment;
		// The chooser replaces the container fragment and goes on an unnamed back-stack entry, so
		// Back returns to the list without acting.
		FragmentTransaction trans = this.getHost().getParentFragmentManager().beginTransaction();
		FragmentUtils.prepareTransaction(trans);
		GroupChooserFragment groupChooser = fragment = new GroupChooserFragment();
		groupChooser.setTitle3("Select Group");
		String msg2 = String.format("Copy %s to another group...", this.getSymbolsLabel());
		groupChooser.setSubtitle(msg2);
		groupChooser.setSelectionListener(this.getCopyListener());
		trans.replace(ViewIds.CONTAINER, fragment);
		trans.addToBackStack(null);
		trans.commit();
	}

	public void copySymbols(app.feed.SymbolGroup targetGroup) {
		// The result is -1 when the target is not among the session's sections.
		int targetPortfolioMdIndex = this.getDataSession().indexOfGroup(targetGroup);
		boolean foundDuplicate = false;
		ArrayList<IndexPath> insertedIndexPaths = new ArrayList<IndexPath>();
		Set selSymbols = this.getSelectedSymbols();
		for (Object indexPath : selSymbols) {
			Symbol trade = this.getDataSession().getTrade((IndexPath) indexPath);
			// Symbols already in the target are skipped, and a single dialog reports them after
			// saving.
			if (targetGroup.containsSymbol(trade.getSymbolCode())) {
				foundDuplicate = true;
				continue;
			}
			targetGroup.addSymbolName(trade.getSymbolCode());
			if (targetPortfolioMdIndex == -1) continue;
			insertedIndexPaths.add(IndexPath.of(targetGroup.getSymbolCount() - 1, targetPortfolioMdIndex));
		}
		targetGroup.save();
		SymbolGroupManager.getInstance().notifyGroupsChanged();
		this.getDataSession().rebuildSections();
		new ArrayList<Object>(this.getSelectedSymbols());
		this.clearSelection();
		this.getHost().refreshListView();
		if (foundDuplicate) {
			new AlertDialog.Builder(this.getHost().getActivity()).setTitle("Copy Results").setMessage("Some of the symbols already exist in the destination group and were not copied.").setPositiveButton("OK", null).create().show();
		}
	}

	public void refreshSymbols(Object sender) {
		HashSet<app.feed.SymbolGroup> groups = new HashSet<app.feed.SymbolGroup>(10);
		Set selSymbols = this.getSelectedSymbols();
		// Removes each selected symbol from its own group. If no group holds it anymore, it is
		// dropped from the watchlist store, and trades kept under that group are cleared.
		for (Object indexPath : selSymbols) {
			app.feed.SymbolGroup group = this.getDataSession().getGroupAt(((IndexPath) indexPath).getSection());
			Symbol tl = this.getDataSession().getTrade((IndexPath) indexPath);
			group.removeSymbol(tl.getSymbolCode());
			groups.add(group);
			if (!SymbolGroupManager.getInstance().containsSymbol(tl)) {
				WatchlistStore.getInstance().removeSymbol(tl);
			}
			// Iterates over a snapshot of the symbol's group-trade values; only ui2 SymbolGroup
			// entries with the same group id are cleared.
			for (Object gto : new ArrayList<Object>(tl.getGroupTrades().values())) {
				if (!(gto instanceof SymbolGroup)) continue;
				SymbolGroup sg = (SymbolGroup) gto;
				if (sg.getGroup().getGroupId() != group.getGroupId()) continue;
				sg.clearTrades();
			}
		}
		for (app.feed.SymbolGroup tlg : groups) {
			tlg.save();
		}
		SymbolGroupManager.getInstance().notifyGroupsChanged();
		this.getHost().refreshListView();
		this.clearSelection();
	}

	public Set getSelectedSymbols() {
		return this.selectedSymbols;
	}

	public SymbolListFragment getHost() {
		return this.host;
	}

	public void showMoveDialog(Object sender) {
		GroupChooserFragment fragment;
		FragmentTransaction trans = this.getHost().getParentFragmentManager().beginTransaction();
		FragmentUtils.prepareTransaction(trans);
		GroupChooserFragment groupChooser = fragment = new GroupChooserFragment();
		groupChooser.setTitle3("Select Group");
		String msg2 = String.format("Move %s to another group...", this.getSymbolsLabel());
		groupChooser.setSubtitle(msg2);
		groupChooser.setSelectionListener(this.getMoveListener());
		trans.replace(ViewIds.CONTAINER, fragment);
		trans.addToBackStack(null);
		trans.commit();
	}

	public void moveSymbols(app.feed.SymbolGroup targetGroup) {
		// The selection is copied so the dialog lambda keeps a stable set after clearSelection
		// swaps the field.
		Set indexPaths = new HashSet(this.getSelectedSymbols());
		for (Object entry : indexPaths) {
			IndexPath indexPath = (IndexPath) entry;
			app.feed.SymbolGroup fromGroup = this.getDataSession().getGroupAt(indexPath.getSection());
			// If any selected symbol needs a merge, a confirmation is shown on the UI thread and
			// nothing moves until "Yes" is pressed; otherwise everything moves at once.
			if (!this.getDataSession().getTrade(indexPath).canMergeGroups(fromGroup, targetGroup)) {
				continue;
			}
			ActivityHolder.getActivity().runOnUiThread(() -> SymbolGroupActions.this.showMergeConfirmation(targetGroup, indexPaths));
			return;
		}
		this.mergeAndMove(targetGroup, indexPaths);
	}

	public String getSymbolsLabel() {
		HashSet<String> symbolNameSet = new HashSet<String>(10);
		Set selSymbols = this.getSelectedSymbols();
		for (Object indexPath : selSymbols) {
			Symbol trade = this.getDataSession().getTrade((IndexPath) indexPath);
			symbolNameSet.add(trade.getSymbolCode());
		}
		// One distinct code gives that code itself; for example, two rows of ABC in different
		// groups give "ABC". Otherwise the label is a count such as "3 symbols", or "0 symbols"
		// for an empty selection.
		if (symbolNameSet.size() == 1) {
			return (String) Arrays.asList(symbolNameSet.toArray()).get(0);
		}
		return String.format("%d symbols", symbolNameSet.size());
	}

	public void setSelectedSymbols(Set set) {
		this.selectedSymbols = set;
	}

	public void setHost(SymbolListFragment host) {
		this.host = host;
	}

	public void clearSelection() {
		// Replaces the selection with a fresh set of initial capacity 10.
		this.setSelectedSymbols(new HashSet(10));
	}
}
