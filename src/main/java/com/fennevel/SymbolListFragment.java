/*
 * Shows the user's symbol groups as an expandable list. Each group is a header row with its
 * symbols as child rows, and taps lead to detail, chart, lookup, settings and web screens through
 * fragment transactions on the shared container. A PortfolioModel created in onCreateView feeds
 * the adapter by group and child position. Event bus listeners for prices, trades, ads, purchases,
 * night mode and reloaded groups repaint only the visible rows or headers on the UI thread. Bursts
 * of updates are batched on main-looper handlers, and full refreshes wait while the list scrolls.
 * Edit mode turns child taps into a set of selected IndexPaths that drive the move, copy, delete
 * and sort buttons.
 */
package com.fennevel;

import app.ui.AlertResIds;
import app.ui.ChartHost;
import app.ui.DividerResources;
import app.ui.ExpandableIndexPathProvider;
import app.ui.FacebookBannerAd;
import app.ui.LayoutResources;
import app.ui.NewsStatusController;
import app.ui.NotificationSetup;
import app.ui.SettingsFragment;
import app.ui.SortHandler;
import app.ui.SymbolLookupFragment;
import app.ui.ViewUtils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.RequestConfiguration;
import com.fennevel.ads.AdDisplayChooser;
import com.fennevel.ads.AdHelper;
import com.fennevel.custom.BaseFragment;

import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.DateUtils;
import app.core.Event;
import app.core.EventBus;
import app.core.IndexPath;
import app.core.JsonConverter;
import app.core.Listener;
import app.core.NumberUtils;

import app.feed.AppProperties;
import app.feed.ListEntry;
import app.feed.SelectionHolder;
import app.feed.Symbol;
import app.feed.SymbolGroup;
import app.feed.SymbolGroupManager;
import app.feed.WatchlistStore;

import app.data2.PortfolioModel;
import app.data2.SampleTradeCounter;
import app.data2.SortOrder;
import app.data2.StreamCallback;
import app.data2.SymbolListQuoteFetcher;

import app.format.Analytics;
import app.chart.ui.DensityUtil;
import app.chart.ui.SymbolCellView;
import com.fennevel.ixrora.IxroRaFragment;
import app.widget.ExpandableAdapterBase;
import app.widget.ListViewUtils;
import app.util.FragmentUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Owns the list view, its adapter and the model for each view lifetime. Most methods read
 * rootView, listView or groupList, so they assume onCreateView has already run.
 */
public class SymbolListFragment extends BaseFragment implements ChartHost
{
    /**
     * MainActivity stores this hook as its pane mode, and onStart calls it with this fragment.
     */
    public interface Callback
    {
        void invoke(SymbolListFragment l);
    }
    /**
     * Does nothing. onStart installs it after running the stored callback, so the same callback
     * does not run again on the next start.
     */
    static final Callback noOpCallback = l -> { };

    /**
     * Set false when a transition is prepared and true when it finishes. While it is true,
     * refreshOrDefer queues the full refresh instead of running it.
     */
    private boolean inForeground = false;
    /**
     * Holds the IndexPaths picked in edit mode and runs the copy, delete and move dialogs against
     * this fragment as host.
     */
    private SymbolGroupActions selectionModel;
    private ExpandableListView listView;
    /**
     * Last first-visible position seen by onScroll. Starting at -1 means the first real scroll
     * callback always counts as a change and triggers a preload.
     */
    private int firstVisibleItem = -1;
    /**
     * Last visible-row count seen by onScroll. onScroll compares it with the position above to
     * decide whether to preload.
     */
    private int visibleItemCount = 0;
    /**
     * Non-null while a header refresh is posted. scheduleHeaderRefresh only posts when this is
     * null, and refreshChangedGroupHeaders clears it before doing its work.
     */
    private Handler groupRefreshHandler;
    /**
     * Favicon callback that does nothing. preloadChartAt uses it to start favicon requests without
     * reacting when they finish.
     */
    private final Symbol.FaviconCallback noOpObserver = ()->{};
    /**
     * Receives symbols whose tiny charts finished loading and redraws the matching visible rows in
     * batches.
     */
    private final StreamCallback offscreenChartListener;
    /**
     * Symbols waiting for the next batched chart redraw. Only touched on the main thread, because
     * addSymbol reposts itself there first.
     */
    private final HashSet pendingChartSymbols = new HashSet();
    /**
     * Creation time of the current batching handler. A handler older than one second is treated as
     * stuck and replaced.
     */
    private Date lastCoalesceTime = new Date();
    /**
     * Non-null while a batched chart redraw is posted and not yet run.
     */
    private Handler offscreenChartHandler = null;
    /**
     * Symbol codes, as strings, waiting for the next group header refresh.
     */
    private HashSet pendingHeaderSymbols;
    private boolean editMode;
    /**
     * SortHandler built in setupEditController. Entering edit mode uses it to switch sorting off.
     */
    private SortHandler editController;
    /**
     * Last scroll state reported by the list. It is written by the scroll listener and read by
     * refreshOrDefer, both under this fragment's monitor.
     */
    private int scrollState;
    /**
     * Model behind the adapter. A new one is created in each onCreateView, and onStart hands it to
     * the settings as symbol provider.
     */
    private PortfolioModel groupList;
    /**
     * Refresh runnables held back while the list scrolls or the fragment is in the foreground.
     * Because it is a set, queuing scrollStoppedRunnable many times keeps a single entry, so it
     * runs once when scrolling stops.
     */
    private HashSet deferredRunnables2;
    private View rootView;
    /**
     * One shared instance, which lets the deferred set de-duplicate it.
     */
    private Runnable scrollStoppedRunnable;
    private Button getProButton;
    private Button proUpgradeButton;
    private AdView adView;
    private NewsStatusController helper;
    private Listener tradesLoadedListener;
    private Listener adFilledListener;
    private Listener iapPurchasedListener;
    private Listener pricesListener;
    /**
     * Set by notifyChanged. The next child row built by the adapter posts it once to preload
     * charts around the first viewport, then clears it.
     */
    private Runnable initialLayoutRunnable;
    /**
     * Expansion flags loaded from the activity's extras bundle. refreshListView applies them once
     * when their length equals the group count, then drops them.
     */
    private boolean[] expandedGroups;
    /**
     * Blocks a second details open from quick repeated taps. It is set before opening, and cleared
     * by openGroupDetailsFragment, openGroupChartFragment or a null symbol in openSymbolDetails.
     */
    private boolean openingDetails;
    private BaseExpandableListAdapter adapter;
    private Listener nightModeListener;
    private Listener groupsReloadedListener;


    /**
     * Builds the chart listener, selection model, scroll-stopped runnable and header set before
     * any view exists. The fragment object keeps them across view recreations.
     */
    public SymbolListFragment()
    {
        super();

        offscreenChartListener = new StreamCallback() {
            // Entry point posted from a background thread. By the time it runs, the looper check
            // in addSymbol passes.
            private void addSymbolFromMainThread(Symbol symbol)
            {
                addSymbol(symbol);
            }

            @Override
            public void addSymbol(Symbol candidate)
            {
                // The pending set and handler fields have no locking, so all access is moved onto
                // the main thread.
                if(Looper.myLooper() != Looper.getMainLooper())
                {
                    (new Handler(Looper.getMainLooper())).post(() -> addSymbolFromMainThread(candidate));
                    Log.i("SymLstFrag", "refreshTinyChart: redispatching on main");
                    return;
                }

                // A handler created more than a second ago that never cleared its field is
                // abandoned. Without this, new symbols would wait forever on a redraw that never
                // comes.
                if(offscreenChartHandler != null && lastCoalesceTime.before(DateUtils.secondsFromNow(-1.0)))
                {
                    Log.i("SymLstFrag","offscreenLoadListener: found a rouge coalesce handler which didn't complete");
                    offscreenChartHandler=null;
                }
                // Added before the handler check, so a symbol arriving while a redraw is pending
                // is picked up by that redraw.
                pendingChartSymbols.add(candidate);
                if(offscreenChartHandler!=null)
                {
                    Log.i("SymLstFrag","offscreenLoadListener: refresh tiny offscreen already has a change handler, req:" + candidate + " coalesced:" + pendingChartSymbols + " handler " + System.identityHashCode(offscreenChartHandler));
                    return;
                }

                // startHandler to coalesce them
                lastCoalesceTime = new Date();
                offscreenChartHandler = new Handler(Looper.getMainLooper());
                Log.i("SymLstFrag","offscreenLoadListener: new handler " + System.identityHashCode(offscreenChartHandler) + " req:" + candidate + " coalesced: " + pendingChartSymbols);
                // Delay in milliseconds read from app properties, default 20.
                int delay = AppProperties.getInt("SymList.offscrCoalesceDelay", 20);
                offscreenChartHandler.postDelayed (() -> renderCoalescedUpdates(), delay);
            }

            private void renderCoalescedUpdates()
            {
                HashSet x = new HashSet(pendingChartSymbols);
                Log.i("SymLstFrag","offscreenLoadListener: updating chart for symbols " + x);
                pendingChartSymbols.clear();
                offscreenChartHandler = null;

                // Without a list there are no rows to redraw. The pending symbols have already
                // been cleared and are dropped.
                ListView view = listView;
                if(view==null)
                {
                    return; // detached
                }
                int from = view.getFirstVisiblePosition();
                int to = view.getLastVisiblePosition();
                // Scans flat list positions on screen only. Headers and footers fail the
                // instanceof check and are skipped.
                for(int i = from; i <= to; i++)
                {
                    Object o = view.getItemAtPosition(i);
                    if(o instanceof Symbol)
                    {
                        Symbol n = (Symbol) o;
                        // Compared by symbol code, so a different Symbol object with the same code
                        // still triggers a redraw of the row.
                        boolean found = false;
                        Iterator iterator = x.iterator();
                        while (iterator.hasNext())
                        {
                            Symbol symbol = (Symbol) iterator.next();
                            if(n.getSymbolCode().equals(symbol.getSymbolCode()))
                            {
                                found=true;
                                break;
                            }
                        }
                        if(found)
                        {
                            Log.i("SymLstFrag","offscreenLoadListener: rendering update " + n);
                            // getRowView rebinds the existing child view in place, so its return
                            // value is not needed here.
                            getRowView(view, from, i);
                        }

                    }
                }

            }

            @Override
            public void refresh()
            {
                Log.i("SymLstFrag","offscreenLoadListerner:tinyIntradayChartsLoaded: ");
            }

            @Override
            public boolean accepts(Symbol symbol)
            {
                Log.i("SymLstFrag","offscreenLoadListener:isListenerFor: " + symbol);
                return false;
            }
        };
        selectionModel = new SymbolGroupActions();
        scrollStoppedRunnable = createScrollStoppedRunnable();
        pendingHeaderSymbols = new HashSet();
    }


    /**
     * Looks up the group in getGroups() by the header's group position and opens its group chart
     * screen.
     */
    private void onGroupHeaderClick(int groupPosition, View view)
    {
        SymbolGroup group = (SymbolGroup) groupList.getGroups().get(groupPosition);
        openGroupChartFragment(group);
    }


    /**
     * Ad views are created and attached on the UI thread, so the ad decision is reposted there.
     */
    private void onAdsReady()
    {
        ActivityHolder.getActivity().runOnUiThread(() -> maybeShowAd());
    }


    private Listener createAdFilledListener()
    {
        // Kept in a field so onDestroyView can unsubscribe the same listener instance.
        adFilledListener = this::onAdFilled;
        return adFilledListener;
    }


    /**
     * Hides the pro upgrade container once an ad has filled, but only on tablets. Phones keep the
     * container.
     */
    private void onAdFilled(Event data)
    {
        if (ActivityHolder.getActivity().isTablet())
        {
            rootView.findViewById(AlertResIds.proUpgradeContainer).setVisibility(View.GONE);
        }
    }


    private Listener createDocumentReloadedListener()
    {
        // Refreshes all prices first, then on the UI thread clears the selected group and rebuilds
        // the list.
        groupsReloadedListener =
            event -> {
                StockSpyApp.getInstance().getSettings().refreshAllPrices();
                getActivity().runOnUiThread(() -> resetGroupsAndRefresh());
            };
        return groupsReloadedListener;
    } /* createDocumentReloadedListener */


    /**
     * Night mode changes the row colours, so the whole list is rebuilt on the UI thread.
     */
    private void onNightModeChanged(Event data)
    {

        getMainActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                refreshListViewOnUi();
            }
        });

    }


    /**
     * One factory serves both the Done button (false) and the Edit button (true).
     */
    private View.OnClickListener createModeClickListener(final boolean edit)
    {
        return view -> onEditToggle(edit, view);
    }


    private void onEditToggle(boolean edit, View view)
    {
        setEditMode(edit);

    }

    /**
     * Moves the first selected symbol by offset: -1 for back, +1 for forward. The move buttons are
     * enabled only with exactly one selection, so element 0 is that symbol. When moveTrade reports
     * the new path, the selection follows it.
     */
    private void moveSelectedSymbol(int offset)
    {
        Object[] objects = selectionModel.getSelectedSymbols().toArray();
        if(objects.length> 0)
        {
            IndexPath one = (IndexPath) objects[0];
            IndexPath two = one.next(offset, groupList);

            groupList.moveTrade(one, two, b -> replaceSelection(one, b));
        }

        // Tracked whether or not a symbol was selected.
        Analytics.trackEvent("Symbol List", "SymbolListEdit", "Move");
    }


    /**
     * Swaps the old path for the new one in the selection and repaints. It then scrolls only if
     * the moved row is off screen.
     */
    private void replaceSelection(IndexPath one, IndexPath two)
    {
        selectionModel.getSelectedSymbols().remove(one);
        selectionModel.getSelectedSymbols().add(two);
        refreshListViewOnUi();
        scrollToSelection(two);

    }


    private void refreshListViewOnUi()
    {
        refreshListView();
    }


    /**
     * Rebuilds the model's sections and notifies the adapter. If stored expansion flags match the
     * new group count, each true index is expanded once and the flags are dropped. Otherwise
     * ListViewUtils.refresh runs. Example: 3 flags with 3 groups expand the flagged groups. 3
     * flags with 4 groups take the refresh branch, and the flags stay stored.
     */
    public void refreshListView()
    {
        // Sections must be rebuilt before the notify, so the adapter's group and child counts read
        // the new layout.
        groupList.rebuildSections();
        BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) listView.getExpandableListAdapter();
        adapter.notifyDataSetChanged();

        boolean[] expanded = this.expandedGroups;
        BaseExpandableListAdapter a = adapter;
        if(expanded == null || expanded.length!=a.getGroupCount())
        {
            ListViewUtils.refresh(listView);
        }
        else
        {
            // Cleared before expanding, so the flags are applied only once even if an expand
            // throws.
            expandedGroups=null;
            // An error while expanding is only logged. Groups after the failing index stay
            // collapsed.
            try
            {
                for(int i = 0; i < expanded.length; i++)
                {
                    if(expanded[i])
                    {
                        listView.expandGroup(i);
                    }
                }

            }
            catch (Exception x)
            {
                x.printStackTrace();
            }
        }
    } /* refreshListView */


    /**
     * Opens the lookup screen bound to the current group. List state is saved first so the list
     * can be restored on return.
     */
    private void openGroupDetails(View v)
    {
        SymbolLookupFragment frag = new SymbolLookupFragment();
        frag.setListener(getCurrentGroup());
        saveListState();

        FragmentTransaction trans = getParentFragmentManager().beginTransaction();
        FragmentUtils.prepareTransaction(trans);
        trans.replace(AlertResIds.fragmentContainer, frag);
        trans.addToBackStack("symbolList");
        trans.commitAllowingStateLoss();

    }


    /**
     * Saves the list's scroll state and one expansion flag per group into the activity's extras
     * bundle, under keys onCreateView reads back. It then loads those flags into expandedGroups so
     * the next refreshListView reapplies them.
     */
    private void saveListState()
    {
        if(listView==null)
        {
            return;
        }
        getMainActivity().getExtrasBundle().putParcelable("symbolList", listView.onSaveInstanceState());
        // Flags are indexed by group position, one per adapter group.
        int cnt = adapter.getGroupCount();
        boolean[] exp = new boolean[cnt];
        for(int i=0; i < cnt; i++)
        {
            exp[i] = listView.isGroupExpanded(i);
        }
        getMainActivity().getExtrasBundle().putBooleanArray("symbolList-expanded", exp);

        restoreExpandedState();

    } /* saveListState */


    /**
     * Casts the host activity. Every caller assumes the fragment is attached to a MainActivity.
     */
    private MainActivity getMainActivity()
    {
        return (MainActivity) getActivity();
    }


    private void restoreExpandedState()
    {
        // Stores null when the key is absent. refreshListView then takes the plain refresh path.
        expandedGroups = getMainActivity().getExtrasBundle().getBooleanArray("symbolList-expanded");
    }


    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
    }


    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        saveListState();
    }


    public SymbolGroup getCurrentGroup()
    {
        return groupList.getCurrentGroup();
    }


    /**
     * Opens details for a group's first symbol, but only when nothing is selected yet. It scans
     * groups in order and stops at the first active group with symbols; failing that, it uses the
     * last non-empty group seen. Example: [empty, A(2), B active but empty, C(1)] picks C at index
     * 3. If B had symbols, B would win.
     */
    public void openFirstGroupWithSymbols()
    {
        if(groupList == null || SelectionHolder.getInstance().getSelectedSymbol() != null)
        {
            return;
        }

        ArrayList groups = groupList.getGroups();
        if(groups == null || groups.isEmpty())
        {
            return;
        }

        int count = groups.size();
        int activeIndex = -1;
        int lastNonEmptyIndex = 0;

        for(int i = 0; i < count; ++i)
        {
            SymbolGroup g = (SymbolGroup) groups.get(i);

            if(!g.getSymbols().isEmpty())
            {
                lastNonEmptyIndex = i;
            }

            if(g.isActiveGroup() && !g.getSymbols().isEmpty())
            {
                activeIndex = i;
                break;
            }
        }

        // default to the active group; without a non-empty active group, use the last non-empty one
        int indexToSelect = activeIndex >= 0 ? activeIndex : lastNonEmptyIndex;
        SymbolGroup group = (SymbolGroup) groups.get(indexToSelect);
        // Covers the case where every group is empty, in which the index defaulted to 0.
        if(groupList.itemCount(indexToSelect) == 0)
        {
            return;
        }

        // With animate false the selection and data are updated, but no details fragment is
        // pushed.
        openSymbolDetails(group, groupList.getTradeAt(indexToSelect, 0), false);
    } /* openFirstGroupWithSymbols */


    /**
     * Arms the preload that the adapter posts when it builds its next child row.
     */
    private void setInitialLayoutHandler()
    {
        Log.i("SymLstFrag", "resetInitialLayoutHandler: ");
        initialLayoutRunnable = () -> resetInitialLayout();
    }


    /**
     * Runs after the first child row is built. It returns while positions are invalid or the item
     * count is below the last visible position; otherwise it preloads charts around the viewport.
     * Example: first 0 and last 5 give visible 5, so the trailing preload starts at position 5.
     */
    private void resetInitialLayout()
    {
        ListView view = listView;
        if(view==null)
        {
            return;
        }
        int one = view.getFirstVisiblePosition();
        int two = view.getLastVisiblePosition();
        if(one <  0 || two < 0 || two < one)
        {   // view is not ready
            return;
        }
        int visible = two-one;
        int totalHeight = view.getCount();

        if(totalHeight < two)
        {
            return; // not laid out yet
        }

        Log.i("SymLstFrag", "resetInitialLayoutHandler: loadingOffscreenElements");

        preloadOffscreenCharts(view, one, visible, totalHeight);
    }


    /**
     * The adapter notify always runs on the UI thread, whichever thread runs this runnable. The
     * constructor builds it once, so the deferred set holds at most one copy.
     */
    private Runnable createScrollStoppedRunnable()
    {
        Runnable notify = () -> notifyAdapterChanged();
        return () -> ActivityHolder.getActivity().runOnUiThread(notify);
    }


    /**
     * Logs the full watchlist and notifies the adapter, so every visible row is rebound.
     */
    private void notifyAdapterChanged()
    {
        Log.i("SymLstFrag", "notifyDatasetChanged: scrollStopped " + WatchlistStore.getInstance().getAll());
        adapter.notifyDataSetChanged();
    }


    /**
     * A null payload means the changed symbols are unknown. By default only the visible group
     * headers are rebound; with the property off, a full adapter refresh runs now or after
     * scrolling stops. A non-null payload is a set of changed symbol codes.
     */
    private void onPricesUpdated(Event data)
    {
        if(data.getData() == null)
        {
            if(AppProperties.getBoolean("priceUpdate.refreshAllVisibleJustChangedSymbols", true))
            {
                refreshAllVisibleJustChangedSymbolsOnUi();
            }
            else
            {
                refreshOrDefer();
            }
        }
        else
        {
            onSymbolsChanged((HashSet) data.getData());
        }
    }


    /**
     * Locked on the same monitor as the scroll listener, so a switch to idle cannot fall between
     * the check and the queuing.
     */
    protected void refreshOrDefer()
    {
        synchronized(this)
        {
            if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || inForeground)
            {
                deferredRunnables2.add(scrollStoppedRunnable);
            }
            else
            {
                scrollStoppedRunnable.run();
            }
        }
    } /* refreshOrDefer */


    /**
     * Splits one change into a batched header refresh and an immediate repaint of the matching
     * visible rows, both on the UI thread.
     */
    public void onSymbolsChanged(HashSet symbols)
    {
        scheduleHeaderRefreshOnUi(symbols);
        ActivityHolder.getActivity().runOnUiThread(() -> refreshRowsForSymbols(symbols));
    }


    private void scheduleHeaderRefreshOnUi(HashSet symbols)
    {
        ActivityHolder.getActivity().runOnUiThread(() -> scheduleHeaderRefresh(symbols));
    }


    /**
     * Runs on the UI thread. The first call posts a refresh 100 ms ahead; later calls only add
     * codes, so a burst becomes a single pass.
     */
    private void scheduleHeaderRefresh(HashSet symbols)
    {
        this.pendingHeaderSymbols.addAll(symbols);
        if(groupRefreshHandler != null)
        {
            return;
        }
        groupRefreshHandler = new Handler(Looper.getMainLooper());
        groupRefreshHandler.postDelayed(() -> refreshChangedGroupHeaders(), 100);

    } /* scheduleHeaderRefresh */


    /**
     * For each visible header, rebinds it when a pending code is in that group and the symbol has
     * trades for it. The inner loop stops at the first match, so each header is bound at most once
     * per pass.
     */
    private void refreshChangedGroupHeaders()
    {
        HashSet x = new HashSet();
        x.addAll(pendingHeaderSymbols);
        Log.i("SymLstFrag", "refreshGroupHeaders: updating header for symbols " + x.size());
        pendingHeaderSymbols.clear();
        groupRefreshHandler = null;

        ExpandableListView view = listView;
        int from = view.getFirstVisiblePosition();
        int to = view.getLastVisiblePosition();
        for(int i = from; i <= to; i++)
        {
            Object o = view.getItemAtPosition(i);
            if(o instanceof SymbolGroup)
            {
                View rowView = getRowView(view, from, i);
                SymbolGroup g = (SymbolGroup) o;
                Iterator iterator = x.iterator();
                while(iterator.hasNext())
                {
                    String symbolCode = (String) iterator.next();
                    // Used only after containsSymbol succeeds, because && short-circuits.
                    Symbol symbol = WatchlistStore.getInstance().findSymbol(symbolCode);
                    if(!(g.containsSymbol(symbolCode) && symbol.hasTradesFor(g)))
                    {
                        continue;
                    }

                    Log.i("SymLstFrag",
                          "refreshGroupHeaders: updating header \"" + g.getName() + "\" contains at least one changed symbol " + symbolCode);
                    // The flat position is converted to a packed one to get the group index that
                    // bindGroupHeader wires into the click handler.
                    bindGroupHeader(g, (GroupViewHolder) rowView.getTag(), ExpandableListView.getPackedPositionGroup(this.listView.getExpandableListPosition(i)));
                    break;
                }
            }
        }

    } /* refreshGroupHeaders */


    /**
     * Passes the on-screen child at that flat position as convertView, so the adapter rebinds the
     * row in place. The child index is i minus the first visible position. Example: first visible
     * 12 and position 15 give child 3.
     */
    private View getRowView(ListView view, int from, int i)
    {
        View rowView = view.getChildAt(i-from);
        rowView = view.getAdapter().getView(i, rowView, view);
        return rowView;
    }


    /**
     * The set holds codes, which are matched against each visible symbol row's code. The matching
     * rows are rebound.
     */
    private void refreshRowsForSymbols(HashSet symbols)
    {
        ExpandableListView view = listView;
        int from = view.getFirstVisiblePosition();
        int to = view.getLastVisiblePosition();
        for(int i = from; i <= to; i++)
        {
            Object o = view.getItemAtPosition(i);
            if(o instanceof Symbol)
            {
                Symbol n = (Symbol) o;
                if(symbols.contains(n.getSymbolCode()))
                {
                    getRowView(view, from, i);
                }
            }
        }

    } /* refreshRowsForSymbols */


    /**
     * Requests tiny charts for up to count1 positions above and below the visible window, clamped
     * to 0 and to the item count. Example with the default 10: first visible 25, 6 visible and 40
     * items give positions 15 to 24 and 31 to 39.
     */
    private void preloadOffscreenCharts(AbsListView view, int firstVisibleItem1, int visibleItemCount1, int totalItemCount)
    {
        /*
         ex: lst=0, x=10, y=6
         from = 0, to 16
         */

        Log.i("SymLstFrag", "onScroll: preloading offscreen sym tinycharts");

        int count1 = AppProperties.getInt("SymList.offscrPreloadCnt", 10);

        int a = Math.max(firstVisibleItem1 - count1, 0);
        int b = firstVisibleItem1;

        for(int i = a; i < b; i++)
        {
            preloadChartAt(view, i);
        }

        a = firstVisibleItem1 + visibleItemCount1;
        b = Math.min(a+count1, totalItemCount);

        for(int i = a; i < b; i++)
        {
            preloadChartAt(view, i);
        }

        Log.i("SymLstFrag", "onScroll: Visible items changed! " + firstVisibleItem1 + " count " + visibleItemCount1 + " total count " + totalItemCount);

    } /* preloadOffscreenCharts */


    /**
     * Skips rows that are not symbols and symbols that need no tiny chart. Otherwise it queues a
     * chart request that reports to offscreenChartListener and starts a favicon request.
     */
    private void preloadChartAt(AbsListView view, int index)
    {
        Object o = view.getItemAtPosition(index);
        if(!(o instanceof Symbol))
        {
            return;
        }

        Symbol n = (Symbol) o;
        if(!n.shouldRequestTinyChart())
        {
            return;
        }
        SymbolCellView.getSharedCache().queueChartRequest(n, this.offscreenChartListener);
        Symbol.requestFavicon(noOpObserver, n);

    }


    /**
     * Posts the header rebind to the UI thread, since price events can arrive on any thread.
     */
    public void refreshAllVisibleJustChangedSymbolsOnUi()
    {
        ActivityHolder.getActivity().runOnUiThread(() -> refreshVisibleChangedHeaders());
    }


    /**
     * Rebinds every visible group header, whatever changed. getRowView runs for every visible row
     * before the type checks. Rows whose tag is not a GroupViewHolder are left as rebound.
     */
    private void refreshVisibleChangedHeaders()
    {
        ExpandableListView view = listView;
        final int from = view.getFirstVisiblePosition();
        final int to = view.getLastVisiblePosition();
        for(int i = from; i <= to; i++)
        {
            Object o = view.getItemAtPosition(i);
            View rowView = getRowView(view, from, i);
            if(!(o instanceof Symbol) && rowView.getTag() instanceof GroupViewHolder)
            {
                long packedPosition = listView.getExpandableListPosition(i);
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                Log.i("SymLstFrag", "refreshAllVisibleJustChangedSymbols: updating header at " + groupPosition);
                GroupViewHolder vh = (GroupViewHolder) rowView.getTag();

                SymbolGroup group = groupList.getGroupAt(groupPosition);
                if(group != null)
                {
                    bindGroupHeader(group, vh, groupPosition);
                }

            }
        }

    } /* refreshAllVisibleJustChangedSymbols */


    /**
     * Preloads only when the first visible position or the visible count differs from the last
     * call. Callbacks that repeat the same window do no work.
     */
    void onScroll(AbsListView view, int firstVisibleItem1, int visibleItemCount1, int totalItemCount)
    {
        {
            boolean b = this.visibleItemCount != visibleItemCount1;
            if(b)
            {
                this.visibleItemCount = visibleItemCount1;
            }

            boolean b2 = this.firstVisibleItem != firstVisibleItem1;
            if(b2)
            {
                this.firstVisibleItem = firstVisibleItem1;
            }

            if(b || b2)
            {
                preloadOffscreenCharts(view, firstVisibleItem1, visibleItemCount1, totalItemCount);
            }
        }
    }


    /**
     * Looks for the path among the visible rows. If it is not on screen, setSelectedChild with
     * expand true opens its group and moves the list to it.
     */
    private void scrollToSelection(IndexPath s)
    {
        AdapterView list = listView;
        int one = list.getFirstVisiblePosition();
        int two = list.getLastVisiblePosition();
        boolean found = false;
        for(int i = one; i <= two; i++)
        {
            long packedPosition = listView.getExpandableListPosition(i);
            int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
            int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

            // A header row's packed child is -1, so it never matches a child path.
            if(s.getSection() == groupPosition && s.getItem() == childPosition)
            {
                found = true;
            }
        }
        if(!found)
        {
            listView.setSelectedChild(s.getSection(), s.getItem(), true);
        }

    }


    /**
     * Runs the stored pane-mode callback, sets up sorting and leaves edit mode. It then gives the
     * settings the model and an index-path provider and subscribes the listeners that onStop
     * removes.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        MainActivity act = (MainActivity) getActivity();
        // The stored callback is run, then replaced with the no-op so it is not repeated.
        act.getPaneMode().invoke(this);
        act.setPaneMode(noOpCallback);
        setupEditController();
        // Every start begins outside edit mode with an empty selection.
        setEditMode(false);
        StockSpyApp.getInstance().getSettings().setSymbolProvider(this.groupList);
        StockSpyApp.getInstance().getSettings().setIndexPathProvider(new ExpandableIndexPathProvider(listView, groupList));

        // Recreated on each start. The field keeps the instance that onStop unsubscribes.
        groupsReloadedListener = createDocumentReloadedListener();
        EventBus.getInstance().subscribe(groupsReloadedListener, "SymbolGroupsDocumentReloadedNotification", null);

        iapPurchasedListener = createIapPurchasedListener();
        EventBus.getInstance().subscribe(iapPurchasedListener, "IAPPurchased", null);

        nightModeListener = event -> onNightModeChanged(event);
        EventBus.getInstance().subscribe(nightModeListener, "nightModeChanged", null);
    }


    /**
     * Clearing the selected group before rebuilding lets the list show the reloaded groups without
     * a stale selection.
     */
    private void resetGroupsAndRefresh()
    {
        groupList.setSelectedGroup(null);
        refreshListView();
    }


    /**
     * Takes no action and reports the item as handled only when its id is 1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        item.getMenuInfo();
        return (item.getItemId() == 1);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Wires the sort and reset buttons to a SortHandler and gives it to the model as its sort
     * settings. Saved sort preferences are then loaded.
     */
    private void setupEditController()
    {
        Button sortButton = (Button) rootView.findViewById(AlertResIds.sortOrderButton);
        Button resetButton = (Button) rootView.findViewById(AlertResIds.resetSortButton);
        editController = new SortHandler(sortButton, resetButton, this);
        groupList.setSortSettings(editController);
        editController.loadSortPrefs();

    } /* setupEditController */


    /**
     * Inflates the layout and creates a new model, deferred set and news controller each time the
     * view is built. When no sample is active, it may add a get-pro footer and request ads once
     * the app is ready. It then wires the buttons, list, adapter and the view-lifetime listeners
     * that onDestroyView removes. Finally it restores scroll state and expansion flags from the
     * activity's extras bundle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("SymLstFrag", "SymbolList.onCreateView");

        rootView = inflater.inflate(LayoutResources.symbolList, container, false);

        // A new model per view. The settings provider and index-path provider set in onStart refer
        // to this instance.
        groupList = new PortfolioModel();

        deferredRunnables2 = new HashSet();

        rootView.findViewById(AlertResIds.main_view_panel);
        View newsRow = rootView.findViewById(AlertResIds.newsStatusRow);

        helper = new NewsStatusController();
        helper.bind(newsRow, this);

        boolean isSampleActive = SampleTradeCounter.getInstance().isSampleActive();

        if(!isSampleActive)
        {
            if(AppProperties.getBoolean("showSymbolListGetProButton", false))
            {
                // The footer is added before setAdapter further down, which older ListView
                // versions require for footers.
                View view2 = inflater.inflate(LayoutResources.getProFooter, null, false);
                getProButton = (Button) view2.findViewById(AlertResIds.getProButton);
                getProButton.setOnClickListener(createGetProClickListener("getProSymbolList"));
                String s1 = AppProperties.getStringOrDefault("getStockSpyButton.text", "Get Pro Now!");
                getProButton.setText(s1);
                ((ExpandableListView) rootView.findViewById(AlertResIds.symbolList)).addFooterView(view2, null, true);
            }

            if(AppProperties.getBoolean("showSymbolListAds", true))
            {
                // onAdsReady moves the ad work onto the UI thread.
                StockSpyApp.getInstance().onAppReady(ActivityHolder.getActivity(), () -> onAdsReady());
            }
        }

        // set up buttons
        rootView.findViewById(AlertResIds.sortButton).setOnClickListener(createSortClickListener());
        rootView.findViewById(AlertResIds.copyButton).setOnClickListener(createCopyClickListener());
        rootView.findViewById(AlertResIds.deleteButton).setOnClickListener(createDeleteClickListener());

        rootView.findViewById(AlertResIds.moveBackButton).setOnClickListener(createMoveBackListener());
        rootView.findViewById(AlertResIds.moveForwardButton).setOnClickListener(createMoveForwardListener());
        rootView.findViewById(AlertResIds.addSymbolButton).setOnClickListener(createAddClickListener());
        rootView.findViewById(AlertResIds.symbolGroupsButton).setOnClickListener(createGroupsEditorListener());
        Button groupDetails = (Button) rootView.findViewById(AlertResIds.groupDetailsButton);
        groupDetails.setOnClickListener(createGroupClickListener());
        rootView.findViewById(AlertResIds.doneButton).setOnClickListener(createModeClickListener(false));
        rootView.findViewById(AlertResIds.editButton).setOnClickListener(createModeClickListener(true));

        listView = (ExpandableListView) rootView.findViewById(AlertResIds.symbolList);
        listView.setItemsCanFocus(false);
        listView.setOnChildClickListener(createChildClickListener());

        listView.setGroupIndicator(getActivity().getResources().getDrawable(DividerResources.groupIndicator));
        listView.setOnItemLongClickListener(createItemLongClickListener());
        adapter = createListAdapter();
        listView.setAdapter(adapter);

        // These three subscriptions last for the view's lifetime and are removed in onDestroyView.
        // Each create method stores its listener in a field for that.
        EventBus.getInstance().subscribe(createPricesListener(), "PricesUpdateNotification", SymbolListQuoteFetcher.class);
        EventBus.getInstance().subscribe(createTradesLoadedListener(), "TradesLoadCallback", null);
        EventBus.getInstance().subscribe(createAdFilledListener(), "AdFilled", null);

        // Single-pane layouts are locked to portrait.
        if(!ViewUtils.hasSecondaryPane(getMainActivity()))
        {
            getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        listView.setOnScrollListener(createScrollListener());

        // The key exists only after saveListState has run earlier in this activity.
        if(getMainActivity().getExtrasBundle().containsKey("symbolList"))
        {
            listView.onRestoreInstanceState(getMainActivity().getExtrasBundle().getParcelable("symbolList"));
            // The flags are applied by the next refreshListView, if the group count still matches.
            restoreExpandedState();
        }

        return rootView;
    }


    private ExpandableListView.OnChildClickListener createChildClickListener()
    {
        return (parent, v, groupPosition, childPosition, id) -> onChildClick(parent, v, groupPosition, childPosition, id);
    }


    /**
     * Outside edit mode, opens details unless an open is already in progress. In edit mode,
     * toggles the tapped path in the selection and syncs the row's checked state and the buttons.
     * The click is always consumed.
     */
    private boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        if(openingDetails)
        {
            return true;
        }

        if(!editMode)
        {
            openingDetails = true;
            openSymbolDetails((SymbolGroup) groupList.getGroups().get(groupPosition), groupList.getTradeAt(groupPosition, childPosition), true);
        }
        else
        {
            // IndexPath takes the child index first, then the group index.
            IndexPath option = new IndexPath(childPosition, groupPosition);
            if(!selectionModel.getSelectedSymbols().contains(option))
            {
                selectionModel.getSelectedSymbols().add(option);
            }
            else
            {
                selectionModel.getSelectedSymbols().remove(option);
            }
            if(v instanceof Checkable)
            {
                ((Checkable) v).setChecked(selectionModel.getSelectedSymbols().contains(option));
            }

            updateEditButtons();
        }
        return true;

    } /* onChildClick */


    private View.OnClickListener createCopyClickListener()
    {
        return view -> copySelectedSymbols(view);
    }


    /**
     * The selection model shows the copy dialog with this fragment as host.
     */
    private void copySelectedSymbols(View v)
    {
        selectionModel.showCopyDialog(this);
        Analytics.trackEvent("Symbol List", "SymbolListEdit", "Copy");
    }


    private View.OnClickListener createDeleteClickListener()
    {
        return view -> deleteSelectedSymbols(view);
    }


    /**
     * The delete button goes through the selection model's refreshSymbols, with this fragment as
     * host.
     */
    private void deleteSelectedSymbols(View v)
    {
        selectionModel.refreshSymbols(this);
        Analytics.trackEvent("Symbol List", "SymbolListEdit", "Delete");
    }


    private View.OnClickListener createSortClickListener()
    {
        return view -> onSortClick(view);
    }


    /**
     * The sort button opens the move dialog for the current selection.
     */
    private void onSortClick(View view)
    {
        selectionModel.showMoveDialog(this);
    }


    private View.OnClickListener createMoveBackListener()
    {
        return view -> onMoveBackClick(view);
    }


    /**
     * Back moves the single selected symbol one place earlier.
     */
    private void onMoveBackClick(View view)
    {
        moveSelectedSymbol(-1);
    }


    private android.view.View.OnClickListener createMoveForwardListener()
    {
        return view -> onMoveForwardClick(view);
    }


    /**
     * Forward moves the single selected symbol one place later.
     */
    private void onMoveForwardClick(View view)
    {
        moveSelectedSymbol(1);
    }


    private View.OnClickListener createAddClickListener()
    {
        return view -> openAddSymbolFragment(view);
    }


    private Listener createTradesLoadedListener()
    {
        tradesLoadedListener = this::onSymbolEvent;
        return tradesLoadedListener;
    }


    /**
     * Accepts only a HashMap payload whose "symbol" entry is a Symbol and ignores anything else.
     * The repaint runs on the UI thread.
     */
    private void onSymbolEvent(Event data)
    {
        Object map = data.getData();
        Symbol symbol = null;
        if(map instanceof HashMap)
        {
            Object symbol1 = ((HashMap) map).get("symbol");
            if(symbol1 instanceof Symbol)
            {
                symbol = (Symbol) symbol1;
            }
        }
        if(symbol == null)
        {
            return;
        }

        Symbol finalSymbol = symbol;
        ActivityHolder.getActivity().runOnUiThread(() -> refreshSymbolRow(finalSymbol));
    }


    /**
     * Notifies the whole adapter once if the symbol is among the visible rows. Nothing happens
     * when the symbol is off screen.
     */
    private void refreshSymbolRow(Symbol symbol)
    {
        ListView view = listView;
        int one = view.getFirstVisiblePosition();
        int two = view.getLastVisiblePosition();
        for(int i = one; i <= two; i++)
        {
            Object s1 = view.getItemAtPosition(i);
            if(!(s1 instanceof Symbol) || !s1.equals(symbol))
            {
                continue;
            }
            adapter.notifyDataSetChanged();
            Log.i("SymLstFrag", "createTradesLoadedObserver: Reload/layout for updated trades " + symbol.getSymbolCode());
            break;
        }

    } /* refreshSymbolRow */


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(helper != null)
        {
            helper.detachNewsFeed();
        }
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        helper.unregisterListener();
        EventBus.getInstance().unsubscribe(pricesListener, "PricesUpdateNotification", SymbolListQuoteFetcher.class);
        EventBus.getInstance().unsubscribe(tradesLoadedListener, "TradesLoadCallback", null);
        EventBus.getInstance().unsubscribe(adFilledListener, "AdFilled", null);
        FacebookBannerAd ad = getMainActivity().getSymbolListAdHelper();
        if(ad.hasAdView())
        {
            ad.detachAdView();
        }

        if(adView != null)
        {
            ViewParent prntView = adView.getParent();
            if(prntView != null && AppProperties.getBoolean("adView.removeFromParent", true))
            { ((ViewGroup) prntView).removeView(adView); }

            adView.destroy();
        }
    }


    @Override
    public void onDetach()
    {
        super.onDetach();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onStop()
    {
        super.onStop();
        StockSpyApp.getInstance().getSettings().setIndexPathProvider(null);
        EventBus.getInstance().unsubscribe(nightModeListener, "nightModeChanged", null);
        EventBus.getInstance().unsubscribe(groupsReloadedListener, "SymbolGroupsDocumentReloadedNotification", null);
        EventBus.getInstance().unsubscribe(iapPurchasedListener, "IAPPurchased", null);
    }


    /**
     * Any entry update rebuilds the whole list.
     */
    public void onSymbolUpdated(ListEntry entry)
    {
        refreshListView();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("SymLstFrag", "onResume: ");
        // launchCount is stored as a string. The default "1" means a first launch, which skips
        // notification setup unless another condition holds.
        int launchCount = NumberUtils.parseInt(AppProperties.getStringOrDefault("launchCount", "1"));

        boolean first = AppProperties.getBoolean("SymList.setupFcmFirstLaunch", false) || StockSpyApp.getInstance().isInitStarted() || (launchCount > 1);

        if(first)
        {
            int delay = AppProperties.getInt("fcmChannels.setup.delay", 0);
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(() -> disableFcmSetup(), delay);
        }

        Analytics.trackScreen("Symbol List", "SymbolListFragment");
    }


    private static void disableFcmSetup()
    {
        NotificationSetup.setupNotifications(false);
    }


    /**
     * Gives callers the model currently behind the list.
     */
    public PortfolioModel getGroupListInstance()
    {
        return this.groupList;
    }


    /**
     * Forwards scroll positions to onScroll. On each state change it records the state under the
     * fragment's lock; on idle it takes and clears the deferred runnables and refreshes streams.
     * The taken runnables run after the lock is released.
     */
    private AbsListView.OnScrollListener createScrollListener()
    {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItemIndex, int visibleItemCount, int totalItemCount)
            {
                SymbolListFragment.this.onScroll(view, firstVisibleItemIndex, visibleItemCount, totalItemCount);
            }


            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                HashSet x = null;
                synchronized(SymbolListFragment.this)
                {
                    SymbolListFragment.this.scrollState = scrollState;
                    if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    {
                        // The set is copied and cleared inside the lock, so runnables queued while
                        // these run wait for the next idle.
                        if(!deferredRunnables2.isEmpty())
                        {
                            x = new HashSet(deferredRunnables2);
                            deferredRunnables2.clear();
                        }
                        StockSpyApp.getInstance().getSettings().refreshStreams();
                    }
                }
                if(x != null && !x.isEmpty())
                {
                    Iterator io = x.iterator();
                    while(io.hasNext())
                    {
                        Runnable a = (Runnable) io.next();
                        a.run();
                    }
                }
            }
        };
    } /* createScrollListener */


    /**
     * Reads groups and children from groupList on every call, so the model must be rebuilt with
     * rebuildSections before the adapter is notified.
     */
    private BaseExpandableListAdapter createListAdapter()
    {
        return new ExpandableAdapterBase()
        {
            private LayoutInflater inflater = LayoutInflater.from(getActivity());


            @Override
            public Object getChild(int groupPosition, int childPosition)
            {
                return groupList.getTradeAt(groupPosition, childPosition);
            }


            @Override
            public long getChildId(int groupPosition, int childPosition)
            {
                // Child ids combine both positions. Example: group 2, child 5 gives 2005. Ids
                // differ only while a group has fewer than 1000 children.
                return groupPosition * 1000 + childPosition;
            }


            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
            {
                // The first child row built after notifyChanged posts the preload once. Posting
                // runs it after the current layout pass, when visible positions are known.
                if(initialLayoutRunnable != null)
                {
                    (new Handler(Looper.getMainLooper())).post(initialLayoutRunnable);
                    initialLayoutRunnable = null;
                }

                SymbolCellView price = null;
                // A recycled row is reused only if it is a SymbolCellView; otherwise a new cell is
                // made.
                if(convertView instanceof SymbolCellView)
                {
                    price = (SymbolCellView) convertView;
                }

                if(price == null)
                {
                    price = new SymbolCellView(getActivity());
                }
                Symbol trade = groupList.getTradeAt(groupPosition, childPosition);
                SymbolGroup group = groupList.getGroupAt(groupPosition);
                if(trade != null)
                {
                    // The shared chart cache receives the root width in dp before each bind.
                    SymbolCellView.getSharedCache().updateRotation(DensityUtil.pxToDp(rootView.getWidth()));
                    price.bindSymbol(trade, group);
                }
                // The checked state follows the selection only in edit mode. Otherwise it is
                // cleared, so recycled cells do not keep old checks.
                if(editMode)
                {
                    price.setChecked(selectionModel.getSelectedSymbols().contains(new IndexPath(childPosition, groupPosition)));
                }
                else
                {
                    price.setChecked(false);
                }

                if(helper != null && trade != null)
                {
                    String curSym = trade.getSymbolCode();
                    ListEntry nse = helper.getNewsFor(curSym);
                    // A count of 0 or more shows a badge. A negative count or no entry clears the
                    // badge, which a recycled cell may still show.
                    if(nse != null && nse.getCount() > -1)
                    {
                        price.getPainter().setBadgeText(Integer.toString(nse.getCount()));
                    }
                    else
                    {
                        price.getPainter().setBadgeText(null);
                    }
                }

                return price;
            }


            @Override
            public int getChildrenCount(int groupPosition)
            {
                return groupList.itemCount(groupPosition);
            }


            @Override
            public Object getGroup(int groupPosition)
            {
                // A failure in the model is logged and reported as a null group.
                try
                {
                    return groupList.getGroupAt(groupPosition);
                }
                catch(Exception x)
                {
                    x.printStackTrace();
                    return null;
                }
            }


            @Override
            public int getGroupCount()
            {
                return groupList.sectionCount();
            }


            @Override
            public long getGroupId(int groupPosition)
            {
                return groupPosition;
            }


            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
            {
                // Reuses a recycled header only when its tag holds a GroupViewHolder. Otherwise it
                // inflates a new header and caches its child views in a holder stored as the tag.
                GroupViewHolder holder = null;
                if(convertView != null)
                {
                    holder = (GroupViewHolder) convertView.getTag();
                    if(holder != null)
                    {
                        convertView = holder.root;
                    }
                    else
                    {
                        convertView = null;
                    }
                }
                if(holder == null)
                {
                    holder = new GroupViewHolder();
                    convertView = createGroupView(isExpanded, parent);
                    holder.root = convertView;
                    holder.nameView = ((TextView) convertView.findViewById(AlertResIds.groupName));
                    holder.titleView = ((TextView) convertView.findViewById(AlertResIds.groupTotalChange));
                    holder.subtitleView = ((TextView) convertView.findViewById(AlertResIds.groupChange));
                    holder.valueView = (TextView) convertView.findViewById(AlertResIds.groupChangePercent);
                    holder.detailsRow = convertView.findViewById(AlertResIds.groupDetailsRow);
                    holder.footerRow = convertView.findViewById(AlertResIds.groupFooterRow);
                    holder.actionButton = (Button) convertView.findViewById(AlertResIds.groupActionButton);
                    convertView.setTag(holder);
                }

                SymbolGroup group = groupList.getGroupAt(groupPosition);
                if(group != null)
                {
                    bindGroupHeader(group, holder, groupPosition);
                }
                else
                {
                    // Without a group, the action button is hidden.
                    holder.actionButton.setVisibility(View.GONE);
                }
                return convertView;
            }


            @Override
            public boolean hasStableIds()
            {
                return true;
            }


            @Override
            public boolean isChildSelectable(int arg0, int arg1)
            {
                return true;
            }


            public View createGroupView(boolean isExpanded, ViewGroup parent)
            {
                return inflater.inflate(LayoutResources.groupHeader, parent, false);
            }


        };
    } /* createListAdapter */


    /**
     * Shows the details and footer rows only when the group has a pending alert, filling in
     * totals, change and percent with their colours. Otherwise it clears the title. The active
     * group's name gets a suffix. Example: an active group "Tech" shows "Tech (Default)".
     */
    private void bindGroupHeader(SymbolGroup group, GroupViewHolder holder, int groupPosition)
    {
        boolean visible = group.hasPendingAlert();

        holder.detailsRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        holder.footerRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        {
            if(visible)
            {
                String s1 = group.getTotalChangeText();
                String s2 = group.getChangeText();
                String s3 = group.getChangePercentText();
                holder.titleView.setText(s1);
                holder.valueView.setText(s3);
                holder.valueView.setTextColor(group.getChangeColor());

                holder.subtitleView.setText(s2);
                holder.subtitleView.setTextColor(group.getTotalChangeColor());
                holder.actionButton.setVisibility(View.GONE);
                // The handler captures groupPosition, so the header must be rebound when group
                // positions change.
                holder.actionButton.setOnClickListener(view -> onGroupHeaderClick(groupPosition, view));
            }
            else
            {
                holder.actionButton.setVisibility(View.GONE);
                holder.titleView.setText("");
            }

            String s = group.isActiveGroup() ? String.format("%s (Default)", group.getName()) : group.getName();
            holder.nameView.setText(s);
        }

    }


    private AdapterView.OnItemLongClickListener createItemLongClickListener()
    {
        return (parent, view, position, id) -> handleLongClick(parent, view, position, id);
    }


    /**
     * Outside edit mode, a long press on a symbol row enters edit mode and selects that symbol.
     * Headers, whose child index is -1, and long presses during edit mode are consumed with no
     * action.
     */
    private boolean handleLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        if(editMode)
        {
            return true;
        }

        long packedPosition = listView.getExpandableListPosition(position);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

        if(childPosition < 0)
        {
            return true;
        }
        Symbol candidate = groupList.getTradeAt(groupPosition, childPosition);
        // Selection is posted so it runs after setEditMode, which clears the selection and
        // notifies the adapter.
        setEditMode(true);
        (new Handler(Looper.getMainLooper())).post(() -> selectSymbolInGroup(groupPosition, childPosition, candidate));

        return true;
    } /* handleLongClick */


    /**
     * Finds the symbol again by code within the group, because entering edit mode applies NoSort
     * and the row may have moved. The last matching index wins. The original child position is
     * kept if no code matches.
     */
    private void selectSymbolInGroup(int groupPosition, int childPosition1, Symbol candidate)
    {
        int count = groupList.itemCount(groupPosition);
        for(int i = 0; i < count; i++)
        {
            Symbol ca = groupList.getTradeAt(groupPosition, i);
            if(ca.getSymbolCode().equals(candidate.getSymbolCode()))
            {
                childPosition1 = i;
                continue;
            }
        }
        IndexPath path = new IndexPath(childPosition1, groupPosition);
        selectionModel.getSelectedSymbols().add(path);
        adapter.notifyDataSetChanged();
        scrollToSelection(path);
        updateEditButtons();
    }


    /**
     * Move buttons need exactly one selected symbol. Sort, delete and copy need at least one.
     */
    public void updateEditButtons()
    {
        boolean enabled = !selectionModel.getSelectedSymbols().isEmpty();
        boolean single = selectionModel.getSelectedSymbols().size() == 1;
        rootView.findViewById(AlertResIds.moveBackButton).setEnabled(single);
        rootView.findViewById(AlertResIds.moveForwardButton).setEnabled(single);
        rootView.findViewById(AlertResIds.sortButton).setEnabled(enabled);
        rootView.findViewById(AlertResIds.deleteButton).setEnabled(enabled);
        rootView.findViewById(AlertResIds.copyButton).setEnabled(enabled);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the list so rows are laid out again for the new configuration.
        refreshListView();
    }


    private Listener createIapPurchasedListener()
    {
        iapPurchasedListener = this::onIapPurchased;
        return iapPurchasedListener;
    }


    public void onEmptyUpdate()
    {
    }


    /**
     * Purchase events may arrive off the UI thread, so hiding the ads is reposted there.
     */
    private void onIapPurchased(Event data)
    {
        ActivityHolder.getActivity().runOnUiThread(() -> hideAds());
    }


    /**
     * Entering edit mode clears the selection, binds the selection model to this host, switches
     * sorting to NoSort, and swaps the main and news rows for the buttons and edit rows. Leaving
     * clears the selection and the list's choices and restores the rows. Both paths notify the
     * adapter so cells update their checked state.
     */
    protected void setEditMode(boolean em)
    {
        editMode = em;
        View row1 = rootView.findViewById(AlertResIds.main_view_panel);
        View row2 = rootView.findViewById(AlertResIds.newsStatusRow);
        View row3 = rootView.findViewById(AlertResIds.buttonsRow);
        View row4 = rootView.findViewById(AlertResIds.editRow);

        listView.setItemsCanFocus(em);

        if(em)
        {
            Analytics.trackEvent("Symbol List", "SymbolListEdit", "Start");
            updateEditButtons();
            selectionModel.clearSelection();
            selectionModel.setHost(this);
            editController.setSortOrderAndApply(SortOrder.NoSort);
            rootView.findViewById(AlertResIds.addButton).setVisibility(View.GONE);
            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.VISIBLE);
            row4.setVisibility(View.VISIBLE);
        }
        else
        {
            selectionModel.clearSelection();
            listView.clearChoices();
            rootView.findViewById(AlertResIds.addButton).setVisibility(View.VISIBLE);
            row1.setVisibility(View.VISIBLE);
            row2.setVisibility(View.VISIBLE);
            row3.setVisibility(View.GONE);
            row4.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    } /* setEditMode */


    /**
     * source is passed with the upgrade request so the panel knows which button opened it.
     */
    private View.OnClickListener createGetProClickListener(String source)
    {
        return view -> showProUpgradeHud(source, view);
    }


    private Listener createPricesListener()
    {
        pricesListener = this::onPricesUpdated;
        return pricesListener;
    }


    private View.OnClickListener createGroupsEditorListener()
    {
        return view -> openGroupsEditor(view);
    }


    /**
     * Pushes the groups editor after saving list state, so the list comes back with the same
     * scroll and expansion.
     */
    private void openGroupsEditor(View v)
    {
        SymbolGroupsFragment frag = new SymbolGroupsFragment();
        saveListState();
        FragmentTransaction trans = getParentFragmentManager().beginTransaction();
        FragmentUtils.prepareTransaction(trans);
        trans.replace(AlertResIds.fragmentContainer, frag);
        trans.addToBackStack("symbolList");
        trans.commitAllowingStateLoss();
    }


    private View.OnClickListener createGroupClickListener()
    {
        return view -> openGroupDetails(view);
    }


    /**
     * On tablets with the no-ads property on, the chance is 0; otherwise it is read from
     * properties, default 0.9. A random draw at or below the chance shows an ad, and any other
     * draw shows the upgrade button. Example: chance 0.9 and draw 0.95 show the upgrade button.
     */
    private void maybeShowAd()
    {
        boolean showAds = true;
        if((ActivityHolder.getActivity().isTablet() && AppProperties.getBoolean("tablet.noAdsOnSymbolList", true)))
        {
            showAds = false;
        }
        double chanceOfShowingAds = showAds ? Double.parseDouble(AppProperties.getStringOrDefault("chanceOfShowingAd.symList.v2", "0.9")) : 0.0;

        boolean r = Math.random() <= chanceOfShowingAds;
        if(r)
        {
            // When the banner helper allows ads, the native path is tried first. If it throws, the
            // failure count is reset and the in-list ad is used.
            if(FacebookBannerAd.shouldShowAds())
            {
                try
                {
                    showNativeAd();
                }
                catch(Exception x)
                {
                    FacebookBannerAd.resetFailureCount();
                    showAdInList();
                }
            }
            else
            {
                showAdInList();
            }
        }
        else
        {
            showProUpgradeButton();
        }
    } /* maybeShowAd */


    /**
     * Builds a Google Mobile Ads banner with the configured unit id and keywords parsed from a
     * JSON property. It then loads the banner and appends it at full width to the ad container.
     */
    public void showLegacyAdMobBanner()
    {
        String adUnitId = AppProperties.getStringOrDefault("symbolList.adMobUnitId", "ca-app-pub-0000000000000000/0000000000");

        adView = new AdView(getActivity());
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.BANNER);

        adView.setAdListener(new AdListener() { });

        adView.setVisibility(View.VISIBLE);

        new RequestConfiguration.Builder().build();

        String adKeywordsJson = AppProperties.getStringOrDefault("adKeywords.symList", "[\"stocks\"]");
        AdRequest.Builder builder = new AdRequest.Builder();
        // The property must hold a JSON array of strings. The default is a one-keyword list.
        List<String> keywords = (List<String>) JsonConverter.deserialize(adKeywordsJson);
        for(String nextKeyword : keywords)
        {
            builder.addKeyword(nextKeyword);
        }

        AdRequest request = builder.build();
        adView.loadAd(request);
        LinearLayout ad1 = (LinearLayout) rootView.findViewById(AlertResIds.ad_div);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ad1.addView(adView, p);

    } /* showLegacyAdMobBanner */


    private void showNativeAd()
    {

    } /* showNativeAd */


    /**
     * Opens details for the symbol in the first group that contains it. An extra URL opens at once
     * when no symbol was shown, or 500 ms later when details did open, so the URL screen follows
     * the details screen.
     */
    public void showSymbolForNotification(String symbolCode, String clickextraurl)
    {
        Symbol candidate = WatchlistStore.getInstance().findSymbol(symbolCode);
        if(candidate == null)
        {
            Log.i("SymLstFrag", "showSymbolForNotification: couldn't find symbol for notification");
        }

        boolean loaded = false;

        if(candidate != null)
        {
            List x = SymbolGroupManager.getInstance().getGroupsContaining(candidate);
            if(x == null || x.size() == 0)
            {
                Log.i("SymLstFrag", "showSymbolForNotification: symbol not in any groups");
            }
            else
            {
                Log.i("SymLstFrag", "showSymbolForNotification: Showing symbol for notification");
                SymbolGroup group = (SymbolGroup) x.get(0);
                loaded = true;

                openSymbolDetails(group, candidate, true);
            }
        }

        if(clickextraurl != null)
        {
            String s = clickextraurl;
            if(!loaded)
            {
                openUrl(s);
            }
            else
            {
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(() -> showUrlDeferred(s), 500);
            }
        }
    } /* showSymbolForNotification */


    private void showUrlDeferred(String s)
    {
        openUrl(s);
    }


    /**
     * On single-pane devices where links are not sent to an external browser, pushes an in-app web
     * viewer onto the back stack. Otherwise the activity opens the link. Both paths log the URL's
     * host.
     */
    private void openUrl(String s)
    {
        if(!ViewUtils.hasSecondaryPane(ActivityHolder.getActivity()) && !PhoneWebviewerFragment.shouldOpenInExternalBrowser())
        {
            FragmentTransaction fragTransaction = getParentFragmentManager().beginTransaction();
            FragmentUtils.prepareTransaction(fragTransaction);
            PhoneWebviewerFragment frag = new PhoneWebviewerFragment();
            frag.setSelectedIndex(-1);
            frag.setUrl(s);
            frag.setTitle2(s);
            fragTransaction.replace(AlertResIds.fragmentContainer, frag);
            fragTransaction.addToBackStack("PhoneWebviewer");
            fragTransaction.commitAllowingStateLoss();

            try
            {
                // A malformed URL throws from the URI constructor; only this analytics event is
                // lost.
                Analytics.trackEvent("Symbol List", "ShowUrl", new URI(s).getHost());
            }
            catch(Throwable x)
            {
                x.printStackTrace();
            }
        }
        else
        {
            getMainActivity().openLinkInApp(s);
            try
            {
                Analytics.trackEvent("Symbol List", "ShowUrl", new URI(s).getHost());
            }
            catch(Throwable x)
            {
                x.printStackTrace();
            }
        }
    }


    public void showProUpgradeButton()
    {
        // Keeps the button so hideAds can hide it after a purchase.
        proUpgradeButton = AdHelper.showProUpgradeButton(rootView, "SymbolList", AlertResIds.proUpgradeContainer);
    }


    /**
     * Publishes ShowProIapPanel with a map that carries the hud message and the source tag, for
     * whichever listener shows the panel.
     */
    private static void showProUpgradeHud(String source, View button1)
    {
        String message = "Upgrade to Pro!";
        Map h = CollectionUtils.mapFromPairs(message, "hudMessage", source, "source");
        EventBus.getInstance().publish("ShowProIapPanel", null, h);
    }


    /**
     * Uses the legacy banner when the property is set. Otherwise the chooser's displayer fills the
     * ad container and falls back to the upgrade button through showFallbackAd.
     */
    private void showAdInList()
    {
        boolean legacy = AppProperties.getBoolean("legacyAdmob", false);
        if(legacy)
        {
            showLegacyAdMobBanner();
        }
        else
        {
            LinearLayout container = (LinearLayout) rootView.findViewById(AlertResIds.ad_div);
            AdDisplayChooser.getFactory().createSymbolListDisplayer(() -> showFallbackAd()).displayAd(container);

        }

    }


    /**
     * Hides every ad surface this fragment may have shown: the ad container's children, the
     * get-pro footer button, the detail ad helper's view, the banner and the upgrade button. The
     * null checks cover surfaces that were never created.
     */
    private void hideAds()
    {
        if(rootView != null)
        {
            ViewGroup b = (LinearLayout) rootView.findViewById(AlertResIds.ad_div);
            if(b != null)
            {
                b.removeAllViews();
            }
        }
        if(getProButton != null)
        {
            getProButton.setVisibility(View.GONE);
        }
        FacebookBannerAd ad = getMainActivity().getDetailAdHelper();
        if(ad.hasAdView())
        {
            ad.detachAdView();
        }
        if(this.adView != null)
        {
            this.adView.setVisibility(View.GONE);
        }
        if(this.proUpgradeButton != null)
        {
            this.proUpgradeButton.setVisibility(View.GONE);
        }
    }


    private void showFallbackAd()
    {
        showProUpgradeButton();
    }


    /**
     * Caches a header's child views. It is stored as the header view's tag, which is how the
     * refresh code tells headers from other rows.
     */
    private static class GroupViewHolder
    {
        View root;
        TextView nameView;
        TextView titleView;
        TextView subtitleView;
        TextView valueView;
        View detailsRow;
        View footerRow;
        Button actionButton;
    }
    /**
     * Shows the group in the activity and records the new selection. If the symbol object differs
     * from the old one, it resets the activity's symbol source. It saves list state, pushes the
     * details fragment when animate is true, and asks the activity to load data when the source
     * has no quote. A null new symbol stops early and clears openingDetails.
     */
    public void openSymbolDetails(SymbolGroup group, Symbol symbol, boolean animate)
    {
        getMainActivity().showSymbolGroupDetail(group);

        Symbol oldSymbol = getMainActivity().getSelectedSymbol();
        SelectionHolder.getInstance().setSelection(symbol, group);

        try
        {
            Analytics.trackEvent("Symbol List", "SymbolListOpenDetails", symbol.getSymbolCode());
        }
        catch(Exception x)
        {
           x.printStackTrace();
        }

        // Same object as before, so the source and its quote are kept.
        if(oldSymbol == symbol)
        {
        }
        else
        {
            if(symbol == null)
            {
                Log.i("SymLstFrag", "New symbol is null");
                openingDetails = false;
                return;
            }
            else
            {
                this.getMainActivity().getSymbolSource().reset( );
                // The previous symbol's quote is dropped, so hasQuote() below is false and the
                // source loads the new symbol (LargeChartLoader skips a source that has one).
                this.getMainActivity().getSymbolSource().clearListener();
            }
        }

        saveListState();

        if(getMainActivity().getSymbolSource().hasQuote())
        {
            if(animate)
            {
                openGroupDetailsFragment(group);
            }
        }
        else
        {
            if(animate)
            {
                openGroupDetailsFragment(group);
            }
            // Runs whether or not a details fragment was pushed.
            getMainActivity().refreshSymbolData();
        }


    } /* openSymbolDetails */


    /**
     * Uses the activity's fragment manager rather than the parent one and starts the details
     * fragment hidden with setVisible(false). Clears openingDetails so taps work again.
     */
    private void openGroupDetailsFragment(SymbolGroup c)
    {
        SymbolDetailsFragment detailFragment = new SymbolDetailsFragment();
        FragmentTransaction fragTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        FragmentUtils.prepareTransaction(fragTransaction);
        detailFragment.setVisible(false);
        fragTransaction.replace(AlertResIds.fragmentContainer, detailFragment);
        fragTransaction.addToBackStack("symbolList");
        fragTransaction.commitAllowingStateLoss();

        openingDetails = false;
    }


    /**
     * Passes the group id in the arguments under "groupid". It uses commit, which throws if the
     * activity state is already saved, while the other transactions here allow state loss.
     */
    private void openGroupChartFragment(SymbolGroup c)
    {
        IxroRaFragment detailFragment = new IxroRaFragment();

        Bundle args = new Bundle();
        args.putInt("groupid", c.getGroupId());
        detailFragment.setArguments(args);
        FragmentTransaction fragTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        FragmentUtils.prepareTransaction(fragTransaction);
        fragTransaction.replace(AlertResIds.fragmentContainer, detailFragment);
        fragTransaction.addToBackStack("symbolList");
        fragTransaction.commit();

        openingDetails = false;
    }


    /**
     * The add button pushes SettingsFragment after saving list state.
     */
    private void openAddSymbolFragment(View v)
    {
        saveListState();
        FragmentTransaction fragTransaction = getParentFragmentManager().beginTransaction();
        FragmentUtils.prepareTransaction(fragTransaction);
        fragTransaction.replace(AlertResIds.fragmentContainer, new SettingsFragment());
        fragTransaction.addToBackStack("symbolList");

        fragTransaction.commitAllowingStateLoss();

    }


    /**
     * Arms the initial-layout preload, then rebuilds the list. The preload runs when the next
     * child row is built.
     */
    @Override
    public void notifyChanged()
    {
        setInitialLayoutHandler();
        refreshListView();
    }


    /**
     * Only acts when the upsell is visible: it clears the upsell flag and turns settings updates
     * back on.
     */
    @Override
    protected void onEnterStart()
    {
        super.onEnterStart();
        Log.i("SymLstFrag", "enterAnimationWillBegin: ");
        MainActivity activity = ActivityHolder.getActivity();

        if(!activity.isUpsellVisible())
        {
            return;
        }
        Log.i("SymLstFrag", "enterAnimationWillBegin: needsQuotesForCloudSync");

        activity.resetUpsellFlagPublic();
        StockSpyApp.getInstance().getSettings().setEnabled(true);

    } /* onEnterStart */


    /**
     * Clearing this lets refreshOrDefer refresh immediately again while the list is idle.
     */
    @Override
    protected void onTransitionPrepare()
    {
        inForeground = false;

    }


    /**
     * Turns settings updates off while the exit animation runs. onEnterEnd turns them back on.
     */
    @Override
    protected void onExitStart()
    {
        Log.i("SymLstFrag", "exitAnimationWillBegin: ");
        StockSpyApp.getInstance().getSettings().setEnabled(false);
    }


    /**
     * Updates resume, and the view returned by getView() is detached from its parent when it has one.
     */
    @Override
    protected void onEnterEnd()
    {
        Log.i("SymLstFrag", "exitAnimationFinished");
        StockSpyApp.getInstance().getSettings().setEnabled(true);
        // getView may be null once the view is gone, and its parent may be null if the view is
        // already detached.
        View child = getView();
        if(child != null)
        {
            ViewGroup layout = (ViewGroup) child.getParent();
            if(layout != null)
            {
                layout.removeView(child);
            }
        }
    }


    @Override
    protected void onFadeInEnd()
    {
        super.onFadeInEnd();
        Log.i("SymLstFrag", "enterAnimationFinished: ");
    }


    /**
     * Marks the fragment in the foreground. From here refreshOrDefer queues full refreshes, and
     * the next scroll-idle event runs them.
     */
    @Override
    protected void onTransitionFinish()
    {
        inForeground = true;
    }


} /* SymbolListFragment */
