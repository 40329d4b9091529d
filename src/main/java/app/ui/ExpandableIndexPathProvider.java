/*
 * Finds the symbols the portfolio list needs data for, by reading which rows of an expandable list
 * are on screen or close to it. Flat list positions are unpacked into group and child indexes,
 * wrapped as IndexPath values, and resolved to Symbol objects through the portfolio model, with
 * nulls and repeats dropped. getEntries works outward from the visible range, nearest rows first.
 * getHeaders covers the visible rows and adds symbols from on-screen group headers that carry a
 * pending alert. Both read the list view's live scroll state, so each call reflects the current
 * scroll position.
 */
package app.ui;

import android.util.Log;
import android.widget.ExpandableListView;

import app.core.IndexPath;
import app.data2.DataSource;
import app.data2.PortfolioModel;
import app.feed.AppProperties;
import app.feed.Symbol;
import app.feed.SymbolGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ExpandableIndexPathProvider implements DataSource {

    /**
     * Source of flat positions, expansion state and scroll range for every query in this class.
     */
    private ExpandableListView listView;
    /**
     * Resolves an IndexPath to its Symbol and a group position to its SymbolGroup.
     */
    private PortfolioModel dataSource;

    public ExpandableIndexPathProvider(ExpandableListView listView, PortfolioModel dataSource) {
        this.listView = listView;
        this.dataSource = dataSource;
    }
    /**
     * Symbols for expanded child rows just above and below the visible range, ordered by distance
     * from it, and deduplicated by toSymbols.
     */
    @Override
    public List getEntries() {
        List<IndexPath> childIndexPathsOutsideOfViewByDistance = this.collectNearbyChildPaths();
        return toSymbols(childIndexPathsOutsideOfViewByDistance);
    }

    /**
     * Symbols for visible child rows, in screen order, followed by extra symbols from visible
     * group headers whose group has a pending alert.
     */
    @Override
    public List getHeaders() {
        List<IndexPath> indexPathsForVisibleRows = this.collectVisibleChildPaths();
        List<Symbol> symbols = this.toSymbols(indexPathsForVisibleRows);//for rows
        List<Symbol> allSymbols = new ArrayList<>(symbols);
        //for headers. Just look if there are headers and add all their symbols.
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int i = first; i <= last ; i++) {
            long packedPositionForGroup = listView.getExpandableListPosition(i);
            int packedPositionType = ExpandableListView.getPackedPositionType(packedPositionForGroup);
            boolean isHeader = packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP;
            if (isHeader) {
                int groupPos = ExpandableListView.getPackedPositionGroup(packedPositionForGroup);
                Log.i("ExpIndexPathProvider", "indexPathsForVisibleRows: Header Group " + groupPos);
                SymbolGroup group = dataSource.getGroupAt(groupPos);
                // A group position with no group in the model is skipped rather than failing.
                if (group != null && group.hasPendingAlert()) {
                    HashSet<Symbol> symbolsWithOpenLMETrades = group.getSymbolsWithData();
                    Log.i("ExpIndexPathProvider", "symbolsWithOpenTrades for header: " + group.getName() + " " + symbolsWithOpenLMETrades);
                    // Built only from the visible-row symbols, so a header's symbol that is
                    // already shown as a row is not added a second time.
                    HashSet<Symbol> alreadyVisibleSymbols = new HashSet<>(symbols);
                    for (Symbol s : symbolsWithOpenLMETrades) {
                        if (!alreadyVisibleSymbols.contains(s)) {
                            allSymbols.add(s);
                        }
                    }
                }
            }
        }
        return allSymbols;
    }

    /**
     * Adds a path only when the flat position is a child row inside an expanded group; group rows
     * are ignored. IndexPath takes the child index first and then the group index, the same order
     * used throughout this class.
     */
    public void addChildPathIfExpanded(int pointPosition, ArrayList<IndexPath> realResult) {

        long expandablePosition = listView.getExpandableListPosition(pointPosition);

        int packedPositionType = ExpandableListView.getPackedPositionType(expandablePosition);
        int groupIdx = ExpandableListView.getPackedPositionGroup(expandablePosition);
        if (listView.isGroupExpanded(groupIdx) && (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD)) {
            int childIdx = ExpandableListView.getPackedPositionChild(expandablePosition);
            IndexPath path = new IndexPath(childIdx, groupIdx);

            realResult.add(path);

        }
    }


    /**
     * Walks the inclusive range from the first to the last visible flat position and keeps only
     * child rows of expanded groups, top to bottom.
     */
    public List collectVisibleChildPaths() {
        ArrayList<IndexPath> paths = new ArrayList<>();
        //the view is basically recycled, so get the current first and last visible item
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        for (int i = first; i <= last ; i++) {
            long packedPositionForGroup = listView.getExpandableListPosition(i);
            int packedPositionType = ExpandableListView.getPackedPositionType(packedPositionForGroup);
            int groupIdx = ExpandableListView.getPackedPositionGroup(packedPositionForGroup);
            if (listView.isGroupExpanded(groupIdx) && (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD)) {
                int childIdx = ExpandableListView.getPackedPositionChild(packedPositionForGroup);
                IndexPath path = new IndexPath(childIdx, groupIdx);

                paths.add(path);

            }
        }

        return paths;
    }



    /**
     * Starts one row outside each edge of the visible range and steps outward, checking one row
     * above and then one row below on each pass. For example, if rows 5 to 12 are visible, the
     * positions checked are 4, 13, 3, 14 and so on, until both ends leave the list or the cap is
     * reached.
     */
    public List collectNearbyChildPaths() {
        ArrayList<IndexPath> realResult = new ArrayList<>();
        int first = listView.getFirstVisiblePosition()-1;
        int last = listView.getLastVisiblePosition()+1;

        // Defaults to 50. The size is checked only after a pass, and a pass can add two paths, so
        // the result can hold one more than this cap.
        int maxCount = AppProperties.getInt("indexPathsOutsideOfViewByDistance.maxCount",50);

        boolean up = false;
        boolean down = false;

        do {
            up = first>=0;
            if (up) {
                addChildPathIfExpanded(first, realResult);
                first--;
            }
            down = last<listView.getCount();
            if (down) {
                addChildPathIfExpanded(last, realResult);
                last++;
            }
        } while ((up || down) && realResult.size()<maxCount);
        return realResult;
    }

    /**
     * Keeps the first occurrence of each symbol and the order of the paths; paths the model cannot
     * resolve, which return null, are skipped.
     */
    public List toSymbols(List<IndexPath> indexPaths) {
        HashSet<Symbol> seen = new HashSet<>();
        List<Symbol> symbols = new ArrayList<>();
        for (IndexPath indexPath : indexPaths) {
            Symbol symbol = dataSource.getTrade(indexPath);
            if (symbol == null || seen.contains(symbol)) {
                continue;
            } else {
                seen.add(symbol);
                symbols.add(symbol);
            }
        }
        return symbols;
    }
}
