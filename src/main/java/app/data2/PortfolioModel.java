/*
 * Turns symbol groups into sorted sections for a sectioned list and moves symbols between groups.
 * rebuildSections snapshots either the single selected group or every group from
 * SymbolGroupManager into groups. It then builds one SortedIndex per group into sections, using a
 * comparator picked from sortSettings, and the lookup methods read these two parallel lists.
 * setSortSettings must precede rebuildSections, and rebuildSections must run before getTradeAt or
 * itemCount can work. moveTrade edits the groups themselves and asks for confirmation on the UI
 * thread when a merge is needed. After each completed move it saves, notifies the manager and
 * rebuilds the sections before calling the callback.
 */
package app.data2;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.core.ActivityHolder;
import app.core.IndexPath;
import app.feed.SymbolGroupManager;
import app.feed.SortedIndex;
import app.feed.Symbol;
import app.feed.SymbolGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Stores the current portfolio grouping and sorting state.
 */
public class PortfolioModel implements SymbolProvider, IndexPath.SectionSource {

  /**
   * One SortedIndex per entry of groups, in the same order, so section i shows group i.
   */
  private ArrayList sections;
  private ArrayList groups;
  private SortSettings sortSettings;
  /**
   * When set, the model shows only this group as section 0, and getGroupAt, indexOfGroup and
   * getCurrentGroup answer with it.
   */
  private SymbolGroup selectedGroup;

  /**
   * Callback invoked after a symbol move completes.
   */
  public interface PositionCallback {
    /**
     * Receives the index path where the moved symbol ended up, which is one item lower than
     * requested when an existing copy ahead of the target was removed.
     */
    void onPositionChanged(IndexPath newIndexPath);
  }

  /**
   * Creates an empty model.
   */
  public PortfolioModel() {
    super();
  }

  /**
   * Returns the symbol at the given index path.
   */
  public Symbol getTrade(IndexPath rowIndex) {
    return getTradeAt(rowIndex.getSection(), rowIndex.getItem());
  }

  /**
   * Returns the symbol at a section/item pair.
   */
  public Symbol getTradeAt(int groupIndex, int tradeIndex) {
    Symbol out = null;
    ArrayList sections = getSections();
    // An out-of-range section yields null; the item index is passed to SortedIndex unchecked.
    if (groupIndex < sections.size()) {
      SortedIndex si = (SortedIndex) sections.get(groupIndex);
      out = (Symbol) si.getItem(tradeIndex);
    }
    return out;
  }

  /**
   * Returns the group for a section index.
   */
  public SymbolGroup getGroupAt(int groupIndex) {
    // With a selected group every section index maps to it, including indexes other than 0.
    if (getSelectedGroup() != null) {
      return getSelectedGroup();
    }

    // An index outside 0..size-1 returns null, which moveTrade treats as nothing to move.
    if (groupIndex < groups.size() && groupIndex >= 0) {
      return (SymbolGroup) groups.get(groupIndex);
    }

    return null;
  }

  /**
   * Returns a comparator for ascending name sorting.
   */
  public Comparator getNameComparator() {
    return new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        // Both arguments must be Symbols; any other object fails the cast with ClassCastException.
        return compareSymbols((Symbol) o1, (Symbol) o2);
      }

      public int compareSymbols(Symbol t1, Symbol t2) {
        return PortfolioModel.this.compareName(t1, t2);
      }
    };
  }

  /**
   * Returns a comparator for descending name sorting.
   */
  public Comparator getNameComparatorDescending() {
    return new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        return compareSymbols((Symbol) o1, (Symbol) o2);
      }

      public int compareSymbols(Symbol t1, Symbol t2) {
        int nameComp = PortfolioModel.this.compareName(t1, t2);
        // Negating reverses the order: codes "ABC" and "XYZ" compare negative when ascending and
        // positive here.
        return -nameComp;
      }
    };
  }

  /**
   * Returns the symbol count for a section.
   */
  @Override
  public int itemCount(int section) {
    // Reads sections directly, so rebuildSections must have run first; a section index outside the
    // list throws.
    SortedIndex index = (SortedIndex) sections.get(section);
    return index.getItems().size();
  }

  /**
   * Returns the symbol codes represented by the current model snapshot.
   */
  @Override
  public List getSymbols() {
    // Flattens section by section, keeping each section's order; a code held by two groups appears
    // once per group.
    ArrayList symbols = new ArrayList(10);
    if (getSections() != null) {
      for (Iterator it = getSections().iterator(); it.hasNext(); ) {
        SortedIndex sortedIndex = (SortedIndex) it.next();
        int count = sortedIndex.size();
        for (int i = 0; i < count; ++i) {
          Symbol trade = (Symbol) sortedIndex.getItem(i);
          symbols.add(trade.getSymbolCode());
        }
      }
    }

    return symbols;
  }

  /**
   * Returns the number of sections represented by the model.
   */
  @Override
  public int sectionCount() {
    // Counts groups, not sections; the two match after rebuildSections because it adds one section
    // per group.
    return getGroups() == null ? 0 : getGroups().size();
  }

  /**
   * Returns the current symbol group.
   */
  public SymbolGroup getCurrentGroup() {
    // Falls back to the manager's current group only when no group is selected.
    if (getSelectedGroup() != null) {
      return getSelectedGroup();
    }
    SymbolGroupManager groupRepository = SymbolGroupManager.getInstance();
    return groupRepository.getCurrentGroup();
  }

  /**
   * Returns the backing group collection.
   */
  public ArrayList getGroups() {
    return groups;
  }

  /**
   * Returns the selected group filter.
   */
  public SymbolGroup getSelectedGroup() {
    return selectedGroup;
  }

  /**
   * Returns the sectioned symbol collection.
   */
  public ArrayList getSections() {
    return sections;
  }

  /**
   * Moves a trade between sections and persists the resulting order.
   */
  public void moveTrade(IndexPath fromIndexPath, IndexPath toIndexPath, PositionCallback callback) {
    int fromSection = fromIndexPath.getSection();
    int toSection = toIndexPath.getSection();
    SymbolGroup fromObject = getGroupAt(fromSection);
    SymbolGroup toObject = getGroupAt(toSection);
    // A missing source or target group ends the move without invoking the callback.
    if (fromObject == null || toObject == null) return;

    Symbol trade = fromObject.getSymbolAt(fromIndexPath.getItem());
    if (trade == null) return;
    // Removing first lets the same-group branch reinsert at the target index of the shortened
    // group.
    fromObject.removeSymbol(trade.getSymbolCode());
    if (toObject != fromObject) {
      // A merge is needed when the target already holds this code, or when the symbol reports that
      // its trades must be merged across the two groups.
      boolean bMergeRequired = toObject.containsSymbol(trade.getSymbolCode());
      if (!bMergeRequired) {
        if (trade.canMergeGroups(fromObject, toObject)) {
            bMergeRequired = true;
        }
      }
      if (bMergeRequired) {
        final SymbolGroup toGroup = toObject;
        final SymbolGroup fromGroup = fromObject;
        final Symbol movingTrade = trade;
        final IndexPath finalToIndexPath = toIndexPath;
        // Puts the symbol back at its original position, so declining the dialog leaves the source
        // group as it was; applyMove removes it again on Yes.
        fromObject.insertSymbol(trade, fromIndexPath.getItem());
        // The dialog runs on the UI thread and moveTrade returns before any answer, so the
        // callback can only fire later from applyMove.
        ActivityHolder.getActivity().runOnUiThread(
            () -> showMergeConfirmation(fromGroup, toGroup, movingTrade, finalToIndexPath, callback));
        return;
      }
      // moveTradeInGroup may shift the index path, and the callback receives the shifted one.
      toIndexPath = moveTradeInGroup(fromObject, toObject, trade, toIndexPath);
    } else {
      toObject.insertSymbol(trade, toIndexPath.getItem());
    }

    // Saves the source group, which in the same-group case is also the target, then notifies and
    // rebuilds so lookups reflect the move before the callback runs.
    refreshAfterMove(fromObject);

    callback.onPositionChanged(toIndexPath);
  }

  /**
   * Returns a comparator for ascending ratio sorting.
   */
  public Comparator getRatioComparator() {
    return new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        return compareSymbols((Symbol) o1, (Symbol) o2);
      }

      public int compareSymbols(Symbol t1, Symbol t2) {
        return PortfolioModel.this.compareRatio(t1, t2);
      }
    };
  }

  /**
   * Returns a comparator for descending ratio sorting.
   */
  public Comparator getRatioComparatorDescending() {
    return new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        return compareSymbols((Symbol) o1, (Symbol) o2);
      }

      public int compareSymbols(Symbol t1, Symbol t2) {
        int nameComp = PortfolioModel.this.compareRatio(t1, t2);
        return -nameComp;
      }
    };
  }

  /**
   * Rebuilds the cached sections from the currently selected groups and sort mode.
   */
  public void rebuildSections() {
    setSections(new ArrayList(10));
    setGroups(new ArrayList(10));

    if (getSelectedGroup() != null) {
      getGroups().add(getSelectedGroup());
    } else {
      for (Iterator it = SymbolGroupManager.getInstance().getGroups().iterator(); it.hasNext(); ) {
        SymbolGroup g = (SymbolGroup) it.next();
        getGroups().add(g);
      }
    }

    // NoSort builds sections without a comparator. Otherwise isReady picks ratio ordering, and
    // when it is false the code falls back to symbol-code ordering, each ascending or descending
    // by the sort order.
    boolean noSort = sortSettings.getSortOrder() == SortOrder.NoSort;
    if (noSort) {
      for (Iterator it = getGroups().iterator(); it.hasNext(); ) {
        SymbolGroup g = (SymbolGroup) it.next();
        SortedIndex sortedIndex = new SortedIndex();
        sortedIndex.setItems(g.getSymbolObjects());
        sortedIndex.clear();
        getSections().add(sortedIndex);
      }
    } else {
      final Comparator comparator;
      if (sortSettings.isReady()) {
        if (sortSettings.getSortOrder() == SortOrder.Asc) {
            comparator = getRatioComparator();
        } else {
            comparator = getRatioComparatorDescending();
        }
      } else {
        if (sortSettings.getSortOrder() == SortOrder.Asc) {
            comparator = getNameComparator();
        } else {
            comparator = getNameComparatorDescending();
        }
      }

      // Iterates the field directly; it is the same list getGroups filled a few lines above.
      for (Iterator it = groups.iterator(); it.hasNext(); ) {
        SymbolGroup g = (SymbolGroup) it.next();
        SortedIndex sortedIndex = new SortedIndex();
        sortedIndex.setSorted(g.getSymbolObjects(), comparator);
        getSections().add(sortedIndex);
      }
    }
  }

  /**
   * Returns the section index for a group.
   */
  public int indexOfGroup(SymbolGroup group) {
    if (getSelectedGroup() != null) {
      // Compares by reference, so only the selected instance itself yields 0.
      return (getSelectedGroup() != group ? -1 : 0);
    }

    // Returns -1 for a group missing from the snapshot taken by the last rebuildSections.
    return groups.indexOf(group);
  }

  /**
   * Replaces the group collection.
   */
  public void setGroups(ArrayList groups) {
    this.groups = groups;
  }

  /**
   * Limits the model to a single group when provided.
   */
  public void setSelectedGroup(SymbolGroup group) {
    this.selectedGroup = group;
  }

  /**
   * Updates the active sort configuration.
   */
  public void setSortSettings(SortSettings sortSettings) {
    this.sortSettings = sortSettings;
  }

  /**
   * Replaces the cached sectioned rows.
   */
  public void setSections(ArrayList sectionedPositions) {
    this.sections = sectionedPositions;
  }

  /**
   * Compares symbols by change relative to price.
   */
  public int compareRatio(Symbol t1, Symbol t2) {
    // A price of zero or less counts as ratio 0, so there is no division by zero. For example,
    // change 2 at price 50 gives 0.04 and change -1 at price 20 gives -0.05, so the second symbol
    // sorts first ascending.
    double qc1 = 0;
    if (t1.getPrice() > 0) {
      qc1 = t1.getChange() / t1.getPrice();
    }
    double qc2 = 0;
    if (t2.getPrice() > 0) {
      qc2 = t2.getChange() / t2.getPrice();
    }
    if (qc1 < qc2) {
      return -1;
    } else if (qc1 == qc2) {
      return 0;
    } else {
      return 1;
    }
  }

  /**
   * Compares symbols by symbol code.
   */
  public int compareName(Symbol t1, Symbol t2) {
    // Case-insensitive, so "abc" and "ABC" compare equal and their relative order is left to the
    // sort.
    return t1.getSymbolCode().compareToIgnoreCase(t2.getSymbolCode());
  }

  private IndexPath moveTradeInGroup(SymbolGroup fromObject, SymbolGroup toObject, Symbol trade, IndexPath toIndexPath) {
    String symbol = trade.getSymbolCode();
    if (toObject.containsSymbol(symbol)) {
      int existingIndex = toObject.indexOfSymbol(symbol);
      // Removing an existing copy that sits before the target shifts later items up, so the target
      // drops by one; a copy at 2 with target 5 gives target 4.
      if (existingIndex < toIndexPath.getItem()) {
        toIndexPath = new IndexPath(toIndexPath.getItem() - 1, toIndexPath.getSection());
      }
      toObject.removeSymbol(symbol);
    }
    toObject.insertSymbol(trade, toIndexPath.getItem());
    // Only the target is saved here; the caller saves the source through refreshAfterMove.
    trade.moveTradesToGroup(fromObject, toObject);
    toObject.save();
    return toIndexPath;
  }

  private void refreshAfterMove(SymbolGroup fromObject) {
    fromObject.save();
    SymbolGroupManager.getInstance().notifyGroupsChanged();
    rebuildSections();
  }

  private void showMergeConfirmation(
      SymbolGroup fromObject,
      SymbolGroup toObject,
      Symbol trade,
      IndexPath toIndexPath,
      PositionCallback callback
  ) {
    // Yes performs the move. No runs a handler with an empty body, so the move is abandoned and
    // the callback never fires.
    DialogInterface.OnClickListener yesListener = (dialog, which) ->
        applyMove(fromObject, toObject, trade, toIndexPath, callback, dialog, which);
    DialogInterface.OnClickListener noListener = (dialog, which) -> dismissDialog(dialog, which);
    new AlertDialog.Builder(ActivityHolder.getActivity())
        .setTitle("Move Requires Merge")
        .setMessage("Symbol trades exist in both groups. Do you want to continue and merge symbols & trades?")
        .setPositiveButton("Yes", yesListener)
        .setNegativeButton("No", noListener)
        .create()
        .show();
  }

  private void applyMove(
      SymbolGroup fromObject,
      SymbolGroup toObject,
      Symbol trade,
      IndexPath toIndexPath,
      PositionCallback callback,
      DialogInterface dialog,
      int which
  ) {
    // Needed because moveTrade reinserted the symbol into the source before showing the dialog.
    fromObject.removeSymbol(trade.getSymbolCode());
    IndexPath resolvedIndexPath = moveTradeInGroup(fromObject, toObject, trade, toIndexPath);
    refreshAfterMove(fromObject);
    callback.onPositionChanged(resolvedIndexPath);
  }

  private static void dismissDialog(DialogInterface dialog, int which) {

  }
}
