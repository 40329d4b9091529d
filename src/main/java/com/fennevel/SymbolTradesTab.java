/*
 * Shows and edits the trades that the current symbol holds in its current group, as a one-section
 * expandable list plus summary text views. Trades are reloaded when the symbol's trade data
 * reports back, when a price update names the symbol, after a group is picked, and after an add or
 * delete; each reload resolves the group through getCurrentGroup, applies it, and fills the list
 * and text on the UI thread. Adds and deletes are first tried on a scratch copy of the group's
 * trades, and only when applyTrades returns no error is the real group changed and
 * TradesChangedNotification published. The observers subscribed in onViewInflated are kept in
 * fields so onRelease can unsubscribe the same instances.
 */
package com.fennevel;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.chart.AbstractChartListener;
import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.Event;
import app.core.EventBus;
import app.core.IndexPath;
import app.core.Listener;
import app.data2.SampleTradeCounter;
import app.data2.SymbolListQuoteFetcher;
import app.feed.ChartSource;
import app.feed.AppProperties;
import app.feed.SymbolGroupManager;
import app.feed.Symbol;
import app.feed.WatchlistStore;
import app.format.Analytics;
import app.ui.AlertResIds;
import app.ui.ChildViewHolder;
import app.ui.DividerResources;
import app.ui.InflatableView;
import app.ui.LayoutResources;
import app.ui.TradeEntryFragment;
import app.ui2.SymbolGroup;
import app.ui2.Trade;
import app.util.FragmentUtils;
import app.widget.ListViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SymbolTradesTab extends InflatableView {

    private MainActivity activity;
    private Button groupButton;
    private AbstractChartListener symbolListener;
    private SymbolDetailsFragment parentFragment;
    private boolean sectionVisible;
    private ExpandableListView tradeListView;
    private Button deleteButton;
    private Button addButton;
    private View sectionView;
    /**
     * Keys of selected trade rows; toggleSelection keeps at most one entry. Created in
     * onViewInflated, so null before inflation.
     */
    private HashSet selectedKeys;
    /**
     * Local copy of the group's trades that the adapter reads; refilled by populateTrades.
     */
    private ArrayList<Trade> trades;
    private BaseExpandableListAdapter tradesAdapter;
    private View rootView;
    /**
     * One IndexPath reused for every row the adapter binds, overwritten in getChildView before
     * each selection check.
     */
    private IndexPath selectedKey;
    private TextView summaryView;
    private TextView detailView;
    private TextView statsView;
    private TextView costView;
    private TextView profitView;
    private TextView shareView;
    /**
     * Filled by loadGroups with every group that contains the symbol.
     */
    private ArrayList<app.feed.SymbolGroup> groupList;
    /**
     * Held so onRelease can pass the same listener instance to unsubscribe.
     */
    private Listener pricesObserver;
    private Listener tradeAddedObserver;
    private boolean editMode;

    /**
     * HashSet.contains goes through IndexPath's equals and hashCode, since the stored keys are
     * separate objects built in onChildClicked.
     */
    private void bindRowColor(ChildViewHolder holder, IndexPath key) {
        if (selectedKeys.contains(key)) {
            holder.row.setBackgroundColor(ListViewUtils.getSelectedRowColor());
        } else {
            holder.row.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void applyTextColor(Symbol symbol, TextView textView, int color) {
        textView.setTextColor(color);
        textView.setShadowLayer(1, 0, 1, Color.LTGRAY);
    }

    private View.OnClickListener createDeleteClickListener() {
        return view -> deleteSelectedTrade(view);
    }

    private GroupChooserFragment.OnGroupSelectedListener createGroupSelectedListener() {
        return (fragment, group) -> onGroupSelected(fragment, group);
    }

    /**
     * Stored in a field as well as returned, so onRelease can unsubscribe it.
     */
    private Listener createPricesObserver() {
        pricesObserver = event -> onPricesUpdated(event);
        return pricesObserver;
    }

    private ExpandableListView.OnChildClickListener createChildClickListener() {
        return (parent, view, groupPosition, childPosition, id) -> onChildClicked(parent, view, groupPosition, childPosition, id);
    }

    private Listener createTradeAddedObserver() {
        tradeAddedObserver = event -> onTradeAdded(event);
        return tradeAddedObserver;
    }

    /**
     * One fixed section whose children are the trades list; the section header switches to the
     * empty hint when there are no trades.
     */
    private BaseExpandableListAdapter createTradesAdapter() {
        selectedKey = new IndexPath(0, 0);

        return new BaseExpandableListAdapter() {
            @Override
            public int getGroupCount() {
                return 1;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                ArrayList<Trade> trades = getTrades();

                if (trades == null) {
                    return 0;
                } else {
                    return trades.size();
                }
            }

            @Override
            public Object getGroup(int groupPosition) {
                if (getTrades() == null || getTrades().isEmpty())
                    return "No Trades (Tap 'ADD TRADE')";
                else
                    return "Trades";
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return getTrades().get(childPosition);
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                // Child ids combine both positions; with a single group, group 0 child 5 gets id
                // 5. Ids stay distinct while a group has fewer than 1000 children.
                return groupPosition * 1000 + childPosition;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getGroupView(int group, boolean expanded, View view, ViewGroup viewGroup) {
                TextView row = ListViewUtils.getGroupHeaderView(
                        group, expanded, view, viewGroup);

                row.setText(getGroup(group).toString());

                return row;
            }

            @Override
            public View getChildView(int group, int item, boolean lastChild, View view, ViewGroup viewGroup) {

                // The shared key is set to this row's position before bindRowColor checks it
                // against the selection.
                selectedKey.setItem(item);
                selectedKey.setSection(group);

                ChildViewHolder holder = ListViewUtils.getChildViewHolder(view, viewGroup, android.R.layout.simple_list_item_1, "TRADE");
                Trade trade = (Trade) getTrades().get(item);
                holder.titleView.setText(trade.getDisplayText());
                bindRowColor(holder, selectedKey);
                return holder.row;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }
        };
    }

    private void openTradeEntry() {

        // getParentFragmentManager throws while the fragment is not attached; the nullable
        // getFragmentManager check keeps that call from running then.
        if (parentFragment.getFragmentManager() != null) {
            final FragmentTransaction fragmentManager = parentFragment.getParentFragmentManager().beginTransaction();

            TradeEntryFragment tradeEntryFragment = new TradeEntryFragment();
            tradeEntryFragment.show(fragmentManager, "tradeEntryFragment");
            Analytics.trackEvent("Symbol Trades", "Add");
        }
    }

    /**
     * The summary text views and group button are looked up in the passed root rather than this
     * tab's own layout; the list, buttons and section come later in onViewInflated.
     */
    public SymbolTradesTab(MainActivity activity, SymbolDetailsFragment parent, View root) {
        super(activity, LayoutResources.symbolTrades);
        this.activity = activity;
        parentFragment = parent;
        rootView = root;
        groupButton = (Button) root.findViewById(AlertResIds.groupButton);
        summaryView = (TextView) rootView.findViewById(AlertResIds.summaryText);
        detailView = (TextView) rootView.findViewById(AlertResIds.detailText);
        statsView = (TextView) rootView.findViewById(AlertResIds.statsText);
        costView = (TextView) rootView.findViewById(AlertResIds.costText);
        profitView = (TextView) rootView.findViewById(AlertResIds.profitText);
        shareView = (TextView) rootView.findViewById(AlertResIds.shareText);
        groupList = new ArrayList();
        trades = new ArrayList();

    }

    private TextView getSummaryView() {
        return summaryView;
    }

    private TextView getDetailView() {
        return detailView;
    }

    private TextView getStatsView() {
        return statsView;
    }

    private TextView getCostView() {
        return costView;
    }

    private TextView getProfitView() {
        return profitView;
    }

    private TextView getShareView() {
        return shareView;
    }

    private void addTrade() {
        openTradeEntry();
    }

    /**
     * Publishes ShowProIapPanel with a map built from the trade-limit message and its source, for
     * whatever listens on the event bus.
     */
    private static void showProUpsell() {

        EventBus.getInstance().publish("ShowProIapPanel",
                null, CollectionUtils.mapFromPairs("Non-Pro trade limit reached!", "hudMessage",
                        "tradeLimitReached", "source"));
    }

    private void setGroupLabel(String value) {
        groupButton.setText(value);
    }

    private void deleteSelectedTrade(View view) {

        // Only the first key is read; toggleSelection keeps the set to one entry.
        IndexPath indexPath = (IndexPath) selectedKeys.toArray()[0];
        // A selection left over from a longer list can point past the end after a reload; such a
        // delete is ignored.
        if (indexPath.getItem() >= getTrades().size())
            return;

        Trade trade = (Trade) getTrades().get(indexPath.getItem());
        app.feed.SymbolGroup group = getCurrentGroup();
        if (group != null) {
            // Dry run: the group's trades are copied into a scratch group with this trade removed,
            // then sorted and applied. A non-null string means the remaining trades do not apply,
            // so the error is shown and the real group stays untouched.
            SymbolGroup symbolGroupTrades = getSymbol().getOrCreateGroupTrades(group);
            SymbolGroup temp = new SymbolGroup();
            //noinspection unchecked
            temp.getTrades().addAll(symbolGroupTrades.getTrades());
            temp.getTrades().remove(trade);
            temp.sortTrades();
            String error = temp.applyTrades();
            if (error != null) {
                new AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage(error)
                        .setPositiveButton("OK", null)
                        .create().show();
            } else {
                symbolGroupTrades.removeTrade(trade);
                this.reloadTrades(getSymbol());
                EventBus.getInstance().publish("TradesChangedNotification", Trade.class, null);
            }
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle("Error")
                    .setMessage("Could not delete trade. Please check group exists for symbol.")
                    .setPositiveButton("OK", null)
                    .create().show();
        }

        // Counted on every path past the index check, including failed deletes.
        Analytics.trackEvent("Symbol Trades", "Delete");
    }

    /**
     * Re-running registerSymbolListener asks the symbol to reload its trades, whose callback
     * refreshes the groups and the list for the newly picked group.
     */
    private void onGroupSelected(GroupChooserFragment fragment, app.feed.SymbolGroup group) {
        activity.showSymbolGroupDetail(group);

        updateGroupLabel(group);
        this.registerSymbolListener();
    }

    /**
     * A null payload reloads unconditionally; otherwise the payload is a set of symbol codes and
     * the display reloads only when it contains the current code. For example, an update naming X
     * and Y reloads while Y is shown, but not while Z is shown.
     */
    private void onPricesUpdated(Event event) {

        Symbol symbol = this.getSymbol();
        if (symbol == null) {
            return;
        }
        if (event.getPayload() == null) {
            Log.i("SymDTradesTab", "createPricesUpdatedObserver: updating trades display based on unknown symbol change");
            this.reloadTrades(symbol);
        } else if (((HashSet) event.getPayload()).contains(symbol.getSymbolCode())) {
            Log.i("SymDTradesTab", "createPricesUpdatedObserver: reloadTradesDisplayModel based on " + symbol.getSymbolCode());
            this.reloadTrades(symbol);
        }
    }

    /**
     * Returning false reports the click as not handled to the list view.
     */
    private boolean onChildClicked(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

        toggleSelection(new IndexPath(childPosition, groupPosition));
        return false;
    }

    /**
     * The payload must be a Trade. Same dry run as delete, with the trade added: only when the
     * scratch group applies cleanly is it added to the real group, the list reloaded,
     * TradeAddSuccess and TradesChangedNotification published and the sample trade count raised.
     */
    private void onTradeAdded(Event event) {

        Trade trade = (Trade) event.getPayload();
        SymbolGroup tempTrades = new SymbolGroup();
        tempTrades.setSymbol(this.getSymbol());
        // The trade gets the symbol before the group checks, so it is already tagged even when an
        // error dialog ends the method.
        trade.setSymbol(this.getSymbol());
        app.feed.SymbolGroup group = getCurrentGroup();
        if (group == null) {
            new AlertDialog.Builder(activity)
                    .setTitle("Error")
                    .setMessage("Could not add trade. Please check group exists for symbol.")
                    .setPositiveButton("OK", null)
                    .create().show();
            return;
        }
        SymbolGroup symbolGroupTrades = this.getSymbol().getOrCreateGroupTrades(group);
        if (symbolGroupTrades == null) {
            new AlertDialog.Builder(activity)
                    .setTitle("Error")
                    .setMessage("Could not add trade. Symbol trades for group is null.")
                    .setPositiveButton("OK", null)
                    .create().show();
            return;
        }
        //noinspection unchecked
        ArrayList<Trade> temp = symbolGroupTrades.getTrades();
        tempTrades.getTrades().addAll(temp);
        tempTrades.getTrades().add(trade);
        tempTrades.sortTrades();
        String error = tempTrades.applyTrades();
        if (error != null) {
            new AlertDialog.Builder(activity)
                    .setTitle("Error")
                    .setMessage(error)
                    .setPositiveButton("OK", null)
                    .create().show();
        } else {
            symbolGroupTrades.addTrade(trade);
            this.reloadTrades(this.getSymbol());
            EventBus.getInstance().publish("TradeAddSuccess", null);
            EventBus.getInstance().publish("TradesChangedNotification", Trade.class, null);
            SampleTradeCounter.getInstance().incrementSampleTradeCount();
        }

    }

    private void onAddClicked(View view) {
        onAddTradeRequested();
    }

    /**
     * Callback from Symbol.reloadTrades set up in registerSymbolListener; isActive is not read.
     * Groups are reloaded first so the label is set before the trade list fills.
     */
    private void onTradesReloaded(Symbol symbol, boolean isActive) {
        this.loadGroups(symbol);
        this.reloadTrades(symbol);
    }

    private void showReloadError() {
        new AlertDialog.Builder(activity)
                .setTitle("Error")
                .setMessage("Could reload trades. Please check group exists for symbol.")
                .setPositiveButton("OK", null)
                .create().show();
    }

    private void showLoadingError() {
        new AlertDialog.Builder(activity)
                .setTitle("Error")
                .setMessage("Still loading symbol trade group info.")
                .setPositiveButton("OK", null)
                .create().show();
    }

    /**
     * Copies rather than aliases the group's trades, then sets six text views and colours three of
     * them; reached only through runOnUiThread in reloadTrades.
     */
    private void populateTrades(SymbolGroup symbolGroupTrades, Symbol symbol) {

        trades.clear();
        //noinspection unchecked
        for (Trade trade : (ArrayList<Trade>) symbolGroupTrades.getTrades()) {
            trades.add(trade);
        }
        tradesAdapter.notifyDataSetChanged();
        getProfitView().setText(symbolGroupTrades.getTotalReturnText());
        getShareView().setText(symbolGroupTrades.getShareText());
        getCostView().setText(symbolGroupTrades.getRealizedReturnText());
        getStatsView().setText(symbolGroupTrades.getPositionSummary());
        getSummaryView().setText(symbolGroupTrades.getMarketValueText());
        getDetailView().setText(symbolGroupTrades.getTotalPlText());
        applyTextColor(symbol, getShareView(), symbolGroupTrades.getPlAtPriceColor());
        applyTextColor(symbol, getProfitView(), symbolGroupTrades.getTotalPlColor());
        applyTextColor(symbol, getCostView(), symbolGroupTrades.getRealizedColor());
    }

    /**
     * Rebuilds groupList from SymbolGroupManager, then updates the button label.
     */
    public void loadGroups(Symbol symbol) {

        groupList.clear();

        //noinspection unchecked
        for (app.feed.SymbolGroup group : (List<app.feed.SymbolGroup>) SymbolGroupManager.getInstance().getGroupsContaining(symbol)) {
            groupList.add(group);
        }

        updateGroupLabel(getCurrentGroup());
    }

    /**
     * The label text is the name returned by getCurrentGroup; it is posted through runOnUiThread
     * so this can be called from any thread.
     */
    public void updateGroupLabel(app.feed.SymbolGroup group) {
        final app.feed.SymbolGroup currentGroup = getCurrentGroup();

        if (currentGroup != null) {
            final String label = currentGroup.getName();
            ActivityHolder.getActivity().runOnUiThread(() -> setGroupLabel(label));
        }
    }

    public AbstractChartListener createTradeListener() {
        return new AbstractChartListener() {
            @Override
            public void onDataChanged(Symbol symbol, ChartSource chartSource) {
            }
        };
    }

    /**
     * Ignored before inflation, while sectionView is still null; sectionVisible then stays false.
     */
    public void setSectionVisible(boolean visible) {
        if (sectionView != null) {
            sectionView.setVisibility(visible ? View.VISIBLE : View.GONE);
            sectionVisible = visible;
        }
    }

    /**
     * Resolution order: the activity's selected group, else the first group containing the symbol,
     * else the manager's current group. A fallback found here is passed to
     * activity.showSymbolGroupDetail, so this getter has a side effect each time it falls back.
     * Returns null when there is no symbol or nothing resolves.
     */
    public app.feed.SymbolGroup getCurrentGroup() {
        app.feed.SymbolGroup group = activity.getSelectedGroup();
        if (group == null) {
            Symbol symbol = getSymbol();
            if (symbol != null) {
                List<app.feed.SymbolGroup> groups = SymbolGroupManager.getInstance().getGroupsContaining(symbol);
                if (groups.size() > 0) {
                    group = groups.get(0);
                } else {
                    group = SymbolGroupManager.getInstance().getCurrentGroup();
                }
            }
            if (group != null) {
                activity.showSymbolGroupDetail(group);
            }
        }
        return group;
    }

    protected Symbol getSymbol() {
        return activity.getSymbolSource().getSymbol();
    }

    protected ArrayList getTrades() {
        return trades;
    }

    public boolean isSectionVisible() {
        return sectionVisible;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View view) {
        selectedKeys = new HashSet<>();
        tradeListView = (ExpandableListView) view.findViewById(AlertResIds.tradeList);
        deleteButton = (Button) view.findViewById(AlertResIds.deleteButton);
        addButton = (Button) view.findViewById(AlertResIds.addButton);
        sectionView = view.findViewById(AlertResIds.tradesSection);
        deleteButton.setOnClickListener(createDeleteClickListener());
        addButton.setOnClickListener(v -> onAddClicked(v));
        tradeListView.setGroupIndicator(getContext().getResources().getDrawable(DividerResources.groupIndicator));
        // The adapter is created before registerSymbolListener runs, because that reload ends in
        // populateTrades calling notifyDataSetChanged on it.
        tradesAdapter = createTradesAdapter();

        tradeListView.setAdapter(tradesAdapter);
        tradeListView.setOnChildClickListener(createChildClickListener());
        ListViewUtils.configureListView(tradeListView);
        // This chart listener does nothing in onDataChanged; it is registered on the symbol source
        // and removed again in onRelease.
        symbolListener = createTradeListener();
        activity.getSymbolSource().addListener(symbolListener);
        this.registerSymbolListener();

        EventBus.getInstance().subscribe(this.createTradeAddedObserver(), "TradeAdded", null);
        EventBus.getInstance().subscribe(createPricesObserver(), "PricesUpdateNotification", SymbolListQuoteFetcher.class);

        // sectionVisible can only be true if setSectionVisible(true) ran while a section view
        // existed, so this only hides a section shown earlier.
        this.collapseSectionIfVisible();
    }

    private void registerSymbolListener() {
        this.getSymbol().reloadTrades((symbol, isActive) -> onTradesReloaded(symbol, isActive));
    }

    /**
     * The group's trades are applied before populateTrades reads its totals; both error dialogs
     * and the fill are posted to the UI thread.
     */
    private void reloadTrades(Symbol symbol) {
        app.feed.SymbolGroup group = getCurrentGroup();
        if (group == null) {
            ActivityHolder.getActivity().runOnUiThread(()-> showReloadError());
            return;
        }
        SymbolGroup symbolGroupTrades = symbol.getOrCreateGroupTrades(group);
        if (symbolGroupTrades == null) {
            ActivityHolder.getActivity().runOnUiThread(() -> showLoadingError());
            return;
        }
        symbolGroupTrades.applyTrades();
        ActivityHolder.getActivity().runOnUiThread(() -> populateTrades(symbolGroupTrades, symbol));
    }

    /**
     * Undoes the three registrations made in onViewInflated, using the stored listener instances.
     */
    @Override
    public void onRelease() {
        activity.getSymbolSource().removeListener(symbolListener);
        EventBus.getInstance().unsubscribe(tradeAddedObserver, "TradeAdded", null);
        EventBus.getInstance().unsubscribe(pricesObserver, "PricesUpdateNotification", SymbolListQuoteFetcher.class);
    }

    /**
     * Single selection: tapping the selected row clears it, tapping another replaces it. Rows are
     * then rebound for the highlight, and the delete button is enabled only while a row is
     * selected.
     */
    private void toggleSelection(IndexPath key) {
        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key);
        } else {
            selectedKeys.clear();
            selectedKeys.add(key);
        }
        tradesAdapter.notifyDataSetChanged();
        updateDeleteButton();
    }

    private void updateDeleteButton() {
        deleteButton.setEnabled(!selectedKeys.isEmpty());
    }

    public boolean isInEditMode() {
        return editMode;
    }

    /**
     * Only sets the flag; unlike exitEditMode it touches no selection.
     */
    public void enterEditMode() {
        editMode = true;
    }

    /**
     * Leaving edit mode drops the trade selection; before inflation there is none to drop.
     */
    public void exitEditMode() {
        editMode = false;
        if (selectedKeys != null) {
            selectedKeys.clear();
            tradesAdapter.notifyDataSetChanged();
            updateDeleteButton();
        }
    }

    public void close() {
        exitEditMode();
    }

    /**
     * With nonProTradesLimited off (its default) the trade entry opens at once. Otherwise
     * SampleTradeCounter decides between the entry and the Pro upsell, and a toast such as "Enter
     * 5 trades without Pro subscription" appears when the limit is under 100, no sample is active
     * and no sample trade has been counted yet.
     */
    public void onAddTradeRequested() {
        Runnable callback = () -> addTrade();

        if (!AppProperties.getBoolean("nonProTradesLimited", false)) {
            callback.run();
        } else {
            Runnable onFailure = () -> showProUpsell();
            SampleTradeCounter.getInstance().runIfAllowed(callback, onFailure);
            if (SampleTradeCounter.getInstance().getMaxSampleTradeCount() < 100 && !SampleTradeCounter.getInstance().isSampleActive()
                    && SampleTradeCounter.getInstance().getSampleTradeCount() == 0) {
                String toastText = "Enter " + SampleTradeCounter.getInstance().getMaxSampleTradeCount() +
                        " trades without Pro subscription";
                Toast.makeText(getContext(), toastText, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces the content of fragmentContainer through the parent fragment's parent manager and
     * adds the change to the back stack, so back returns to the trades; the picker reports its
     * choice through onGroupSelected.
     */
    public void showGroupPicker() {
        final FragmentTransaction fragmentManager = parentFragment.getParentFragmentManager().beginTransaction();

        FragmentUtils.prepareTransaction(fragmentManager);

        GroupPickerFragment fragment = new GroupPickerFragment();
        fragment.setSymbol(getSymbol());
        fragment.setTitle3("Select Group");
        fragment.setSubtitle(String.format("Display %s trades for group", getSymbol().getSymbolCode()));
        fragment.setSelectionListener(createGroupSelectedListener());

        fragmentManager.replace(AlertResIds.fragmentContainer, fragment);
        fragmentManager.addToBackStack(null);
        fragmentManager.commit();
    }

    /**
     * Picker for one symbol that lists only the groups containing it.
     */
    public static class GroupPickerFragment extends GroupChooserFragment {

        private List groups = new ArrayList();
        private Symbol selectedSymbol;

        /**
         * setSymbol supplies the symbol before showing; after the fragment is recreated that field
         * is null, so the code saved in onSaveInstanceState is looked up in WatchlistStore. The
         * group list is rebuilt on each call before the base view is created.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (selectedSymbol == null) {
                if (savedInstanceState != null) {
                    String symbolCode = savedInstanceState.getString("symbol");
                    selectedSymbol = WatchlistStore.getInstance().findSymbol(symbolCode);
                }
            }
            groups.clear();
            //noinspection unchecked
            for (app.feed.SymbolGroup group : (List<app.feed.SymbolGroup>) SymbolGroupManager.getInstance().getGroupsContaining(selectedSymbol)) {
                groups.add(group);
            }

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        protected GroupListAdapter createAdapter(LayoutInflater inflater) {
            // Answers true for every query.
            GroupListAdapter.ChoiceMode choiceMode = () -> alwaysEnabled();

            // Reads getGroups on each call, so count and items follow the list refilled in
            // onCreateView.
            GroupListAdapter.GroupSource groupSource = new GroupListAdapter.GroupSource() {
                @Override
                public int count() {
                    return getGroups().size();
                }

                @Override
                public app.feed.SymbolGroup get(int i) {
                    return (app.feed.SymbolGroup) getGroups().get(i);
                }
            };
            return new GroupListAdapter(inflater, choiceMode, groupSource);
        }


        public void setSymbol(Symbol symbol) {
            this.selectedSymbol = symbol;
        }

        private static boolean alwaysEnabled() {
            return true;
        }

        List getGroups() {
            return groups;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (selectedSymbol != null) {
                outState.putString("symbol", selectedSymbol.getSymbolCode());
            }
        }
    }

    public void showSection() {
        setSectionVisible(true);
    }

    public void collapseSectionIfVisible() {
        if (isSectionVisible()) {
            this.setSectionVisible(false);
        }
    }
}
