/*
 * Runs a symbol's news list inside a pull-to-refresh expandable list, showing the sections of the
 * data source's MultiFeedNewsList as groups and their articles as rows. setupView must run first:
 * it creates the list view, adapter and listeners that the other methods dereference. Tapping an
 * article opens it through the activity or in a webviewer fragment, then marks it read on a
 * background thread so its title switches to the light font. Scrolling and the chart stay in step
 * in both directions. The top visible article becomes the source's value through setValueAt, and a
 * value change from the source scrolls the list, with the programmaticScroll flag keeping that
 * scroll from writing a value back. Row views can be inflated ahead of time on a background thread
 * into a shared pool.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.fennevel.MainActivity;
import com.fennevel.PhoneWebviewerFragment;
import com.fennevel.StockSpyApp;
import com.fennevel.SymbolDetailsFragment;

import app.chart.AbstractChartListener;
import app.chart.ui.DensityUtil;
import app.core.ActivityHolder;
import app.core.IndexPath;
import app.feed.AppProperties;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.FeedNewsItem;
import app.feed.MultiFeedNewsList;
import app.feed.NewsItem;
import app.feed.Symbol;
import app.format.Analytics;
import app.format.ResourceUtil;
import app.util.FragmentUtils;
import app.util.CalendarHolder;
import app.widget.ExpandableAdapterBase;
import app.widget.ListViewUtils;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsListHelper {

    private PullToRefreshExpandableListView pullToRefresh;
    private BaseExpandableListAdapter adapter;
    /**
     * Width in dp below which datelines use the short source name; set in setupView with a default
     * of 250.
     */
    private float srcWidthCutoff;
    private Typeface mediumTypeface;
    private Typeface lightTypeface;
    /**
     * A single IndexPath reused by saveVisiblePosition to avoid an allocation on each scroll
     * callback.
     */
    private IndexPath scrollPosition = new IndexPath(0, 0);
    private boolean standalone;
    /**
     * True while a scroll started by onValueChanged is running, so saveVisiblePosition does not
     * send that scroll's position back to the source; it is cleared when the user starts a touch
     * scroll.
     */
    private boolean programmaticScroll;
    /**
     * Flat index of the last article opened in the webviewer, passed to the fragment as its
     * selected index.
     */
    protected int lastOpenedPosition;
    private AbstractChartListener newsListener;
    protected boolean loadCompleted = false;
    private SymbolDetailsFragment host;

    /**
     * Filled on a background thread and drained in getChildView on the UI thread, so every access
     * locks on the list itself.
     */
    private final ArrayList preInflatedViews = new ArrayList();

    private ExpandableListView listView;

    public NewsListHelper(SymbolDetailsFragment host) {
        this.host = host;
    }

    /**
     * Row subviews looked up once when a row view is first set up and stored as its tag, so
     * recycled rows skip findViewById.
     */
    private static class ArticleViewHolder {
        View container;
        View indicator;
        TextView titleText;
        TextView sourceText;
    }

    /**
     * Handles only child rows and opens the article URL in an external app through ACTION_VIEW.
     * For group rows it returns false so the long press is not consumed.
     */
    private boolean onArticleLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int groupPosition = ExpandableListView.getPackedPositionGroup(id);
            int childPosition = ExpandableListView.getPackedPositionChild(id);
            FeedNewsItem news = getDataSource().getMultiFeedNewsList().getNewsItemForPath(new IndexPath(childPosition, groupPosition));
            getHostActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(news.getNewsItem().getUrl())));
            return true;
        }
        return false;
    }

    /**
     * Clearing the news list first makes the adapter show zero articles and the "No items" header
     * until the activity's refresh delivers new data.
     */
    private void onPullRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        getDataSource().setMultiFeedNewsList(null);
        getHostActivity().refreshSymbolData();
    }

    /**
     * Inflates 10 rows against the parent only for its layout params, without attaching them, and
     * adds each to the pool under its lock.
     */
    private void preInflateRows(FrameLayout parent) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for(int i = 0; i < 10; i++) {
            View view = inflater.inflate(LayoutResources.newsRow, parent, /*attachToRoot:*/ false);
            synchronized(preInflatedViews) {
                preInflatedViews.add(view);
            }
            Log.i("SymNewsLstHlp",  "Pre-Inflation completed");
        }
    }

    /** Pre-inflates news rows on a background thread */
    private void startPreInflate() {
        // A throwaway parent with MATCH_PARENT width and height, used only so inflated rows get
        // layout params.
        final FrameLayout v = new FrameLayout(getHostActivity());
        v.setLayoutParams(new FrameLayout.LayoutParams(-1,-1,-1));
        Log.i("SymNewsLstHlp",  "Pre-Inflation requested");

        StockSpyApp.getInstance().executeAsync(() -> preInflateRows(v));
    }

    private void refreshAdapter() {
        refreshList();
    }

    /**
     * When current equals max, the last visible position is saved and the refresh spinner stops.
     * Otherwise a percentage is shown: current 3 of max 8 gives 37.5, printed as "Loading (38
     * %)...". The float cast avoids integer division, which would give 0.
     */
    private void updateLoadingLabel(int current, int max) {
        if (max == current) { // loading completed
            saveVisiblePosition();
            this.pullToRefresh.onRefreshComplete();
        } else {
            double percentageDouble = ((float) current/max)*100.0;
            if (standalone) {
                // Standalone mode has no single symbol to name, so the label omits it.
                this.pullToRefresh.setCustomLabel(String.format("Loading (%.0f %%)...", percentageDouble));
            } else {
                String s = getDataSource().getSymbol().getSymbolCode();
                this.pullToRefresh.setCustomLabel(String.format("Loading %s (%.0f %% loaded)...", s, percentageDouble));
            }
        }
    }

    private AdapterView.OnItemLongClickListener createLongClickListener() {
        return (parent, view, position, id) -> onArticleLongClick(parent, view, position, id);
    }

    private BaseExpandableListAdapter createAdapter() {
        return new ExpandableAdapterBase() {
            // Its time zone is reset for every row in getChildView before any row is formatted.
            private SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm aaa z", CalendarHolder.getLocale());
            // Reused by getChild and getChildView for every lookup, so a path is only valid until
            // the next call; this relies on the adapter being used only on the UI thread.
            private IndexPath indexPath = new IndexPath(0, 0);
            private LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Builds a dateline such as "Source • 3:45 PM EST". The short source name is used when
            // the parent's width in dp is under srcWidthCutoff, and with domain display switched
            // off only the bullet and the time remain.
            private SpannableString buildDateline(ViewGroup parent, FeedNewsItem item) {
                String text = dateFormat.format(item.getNewsItem().getPubDate());
                if (AppProperties.getBoolean("SymbolNewsListHelper.displayDomainDateline", true)) {
                    boolean shortDomain = DensityUtil.pxToDp(parent.getWidth()) < srcWidthCutoff;
                    NewsItem newsItem = item.getNewsItem();
                    text = (shortDomain ? newsItem.getShortSourceName() : newsItem.getSourceName()) + " " + "\u2022" + " " + text;
                } else {
                    text = " " + "\u2022"
                            + " " + text;
                }
                return new SpannableString(text);
            }

            public TextView inflateGroupView(boolean isExpanded, ViewGroup parent) {
                return (TextView) inflater.inflate(LayoutResources.newsGroupHeader, parent, false);
            }

            // Checks its cases in order: no symbol or no feeds gives the "Edit Feeds" hint, no
            // sections gives "No items", and otherwise standalone mode uses the group title while
            // symbol mode uses the section title.
            public String groupTitle(int groupPosition) {
                if (getSymbol3() == null || getSymbol3().getTradeList() == null || getSymbol3().getTradeList().size() == 0) {
                    return "No Feeds - Use \"Edit Feeds\""; // Replacement text when no feeds added
                } else if (!(getDataSource() != null && getDataSource().getMultiFeedNewsList() != null && getDataSource().getMultiFeedNewsList().getSectionCount() != 0)) {
                    return "No items";
                } else if (isStandalone()) {
                    return getDataSource().getMultiFeedNewsList().getGroupTitle(groupPosition);
                } else {
                    return getDataSource().getMultiFeedNewsList().getTitle(groupPosition);
                }
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                indexPath.setItem(childPosition);
                indexPath.setSection(groupPosition);
                return getDataSource().getMultiFeedNewsList().getNewsItemForPath(indexPath);
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            // A recycled view keeps its holder. A new row first takes the last view from the
            // pre-inflated pool and inflates on the UI thread only when the pool is empty.
            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                ArticleViewHolder holder;
                if (convertView == null) {
                    synchronized(preInflatedViews) {
                        if (preInflatedViews.size() > 0) {
                            convertView = (View) preInflatedViews.remove(preInflatedViews.size() - 1);
                            Log.i("SymNewsLstHlp", "USING PRE-inflated");
                        }
                    }

                    if (convertView == null) {
                        convertView = inflater.inflate(LayoutResources.newsRow, parent, false);
                        Log.i("SymNewsLstHlp", "Inflation on main REQUIRED... COULDN'T USE PREINFLATE");
                    }


                    holder = new ArticleViewHolder();
                    holder.container = convertView.findViewById(AlertResIds.newsRowContainer);
                    holder.indicator = convertView.findViewById(AlertResIds.newsIndicator);
                    holder.titleText = convertView.findViewById(AlertResIds.newsTitle);
                    holder.sourceText = convertView.findViewById(AlertResIds.newsSource);
                    convertView.setTag(holder);
                } else {
                    holder = (ArticleViewHolder) convertView.getTag();
                }

                {
                    indexPath.setItem(childPosition);
                    indexPath.setSection(groupPosition);
                    FeedNewsItem item = getDataSource().getMultiFeedNewsList().getNewsItemForPath(indexPath);
                    boolean newAltItem = false;
                    // An article is highlighted when it falls between the two index bars around
                    // the current position, with next before current and current not later than
                    // previous. For example, with previous at 10:00 and next at 9:30, an article
                    // at 9:45 is highlighted, while one at exactly 9:30 is not.
                    if (getDataSource().getPriceNewsIndex() != null) {
                        FeedNewsItem previous = getDataSource().getPriceNewsIndex().getBarAt(getDataSource().getLastIndex());
                        FeedNewsItem next = getDataSource().getPriceNewsIndex().getBarAt(getDataSource().getLastIndex() + 1);
                        if (previous != null && next != null) {
                            Date prevDate = previous.getNewsItem().getPubDate();
                            Date nextDate = next.getNewsItem().getPubDate();
                            Date currDate = item.getNewsItem().getPubDate();
                            boolean notLock = nextDate == null || (nextDate.before(currDate) && !currDate.equals(nextDate));
                            newAltItem = currDate.equals(prevDate) || prevDate.after(currDate);
                            newAltItem &= notLock;
                        }
                    }

                    holder.titleText.setText(item.getNewsItem().getTitle());
                    Typeface typeface;
                    // Read articles use the light font and unread ones the medium font; the child
                    // click listener flips this by marking the item read.
                    if (item.getNewsItem().isRead()) {
                        typeface = lightTypeface;
                        Log.i("SymNewsLstHlp", "Article is read " + item.getNewsItem().getTitle());
                    } else {
                        typeface = mediumTypeface;
                    }
                    holder.titleText.setTypeface(typeface);
                    // Must come before buildDateline so times are shown in the symbol's
                    // market-session time zone.
                    dateFormat.setTimeZone(getDataSource().getSymbol().getMarketSession().getTimeZone());
                    CharSequence text = buildDateline(parent, item);
                    holder.sourceText.setText(text);
                    int color = item.getFeed().getColor();
                    holder.container.setBackgroundColor(color);
                    // When not highlighted, the indicator takes the feed colour and blends into
                    // the row background; when highlighted, it takes the theme's primary text
                    // colour.
                    holder.indicator.setBackgroundColor(newAltItem ? ResourceUtil.resolveColorAttr(android.R.attr.textColorPrimary) : color);
                    return convertView;
                }
            }

            // Returns 0 when there is no news list or no sections, which matches the single
            // placeholder group reported by getGroupCount.
            @Override
            public int getChildrenCount(int groupPosition) {
                MultiFeedNewsList newsList = getDataSource().getMultiFeedNewsList();
                if (newsList != null && newsList.getSectionCount() != 0) {
                    int sectionSize = newsList.getSectionSize(groupPosition);
                    if (sectionSize > 0) {
                        Log.i("SymNewsLstHlp", "Some news items exist");
                    }
                    return sectionSize;
                } else {
                    return 0;
                }
            }

            @Override
            public Object getGroup(int groupPosition) {
                return getDataSource().getMultiFeedNewsList().getTitle(groupPosition);
            }

            // Never returns 0, so the header can always show the "No Feeds" or "No items" text
            // from groupTitle.
            @Override
            public int getGroupCount() {
                MultiFeedNewsList renderer = getDataSource().getMultiFeedNewsList();
                int count = renderer == null ? 0 : getDataSource().getMultiFeedNewsList().getSectionCount();
                if (count == 0) {
                    count = 1; //Always show a single header in case there are no items.
                }
                return count;
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            // Group rows keep their TextView in a ChildViewHolder tag, and their text is set from
            // groupTitle on every bind.
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                TextView view;
                if (convertView == null) {
                    view = this.inflateGroupView(isExpanded, parent);
                    ChildViewHolder itemHolder = new ChildViewHolder();
                    itemHolder.titleView = view;
                    view.setTag(itemHolder);
                } else {
                    ChildViewHolder itemHolder = (ChildViewHolder) convertView.getTag();
                    view = itemHolder.titleView;
                }
                view.setText(groupTitle(groupPosition));
                return view;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }

            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
            }
        };
    }

    private PullToRefreshBase.OnRefreshListener<ExpandableListView> createRefreshListener() {
        return refreshView -> onPullRefresh(refreshView);
    }

    /**
     * Handles a tap on an article row. It opens the article, logs the URL's host for analytics,
     * and then marks the article read.
     */
    private ExpandableListView.OnChildClickListener createChildClickListener() {
        return new ExpandableListView.OnChildClickListener() {

            private void notifyAdapter() {
                adapter.notifyDataSetChanged();
            }

            // Runs on its own thread at background priority. After setting the read flag it posts
            // the adapter notification to the UI thread, because adapters must be notified there.
            private void markReadAndNotify(FeedNewsItem item) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                item.getNewsItem().setRead(true);

                getHostActivity().runOnUiThread(() -> notifyAdapter()); // Try to manually update news list
            }

            public void markReadInBackground(FeedNewsItem item) {
                new Thread(() -> markReadAndNotify(item)).start(); // Background mark read
            }

            public void openInWebviewer(FeedNewsItem item, PhoneWebviewerFragment webviewer) {
                webviewer.setUrl(item.getNewsItem().getUrl());
                webviewer.setTitle2(item.getNewsItem().getTitle());
            }

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                IndexPath key = new IndexPath(childPosition, groupPosition);
                FeedNewsItem item = getDataSource().getMultiFeedNewsList().getNewsItemForPath(key);
                // With a secondary pane, or when articles should open in an external browser, the
                // link goes to the activity. Otherwise a webviewer fragment replaces the master
                // container.
                if (ViewUtils.hasSecondaryPane(getActivity()) || PhoneWebviewerFragment.shouldOpenInExternalBrowser()) {
                    getHostActivity().openLinkInApp(item.getNewsItem().getUrl());
                    // Analytics failures, including a URL that cannot be parsed as a URI, are
                    // caught and printed so they never block opening the article.
                    try {
                        Analytics.logEvent("Symbol Details", "SymDetailsOpenArticleExt",
                                (new URI(item.getNewsItem().getUrl())).getHost());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else {
                    // Recorded before the fragment is built so the webviewer starts on this
                    // article's flat index.
                    lastOpenedPosition = getDataSource().getMultiFeedNewsList().toFlatIndex(key);
                    FragmentTransaction transaction = host.getParentFragmentManager().beginTransaction();
                    FragmentUtils.prepareTransaction(transaction);
                    PhoneWebviewerFragment webviewer = new PhoneWebviewerFragment();
                    webviewer.setSelectedIndex(lastOpenedPosition);
                    openInWebviewer(item, webviewer);
                    transaction.replace(AlertResIds.masterContainer, webviewer);
                    transaction.addToBackStack("PhoneWebviewer");
                    // Does not throw if the activity has already saved its state; the cost is that
                    // the transaction can be lost if that state is later restored.
                    transaction.commitAllowingStateLoss();
                    try {
                        Analytics.logEvent("Symbol Details", "SymDetailsOpenArticle",
                                (new URI(item.getNewsItem().getUrl())).getHost());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                }

                // Runs on both paths and returns true, so the list's default child-click handling
                // is skipped.
                markReadInBackground(item);
                return true;
            }
        };
    }

    private AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Each scroll callback tries to sync the chart, and saveVisiblePosition returns
                // early while a programmatic scroll is running.
                saveVisiblePosition();
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A user's touch ends programmatic mode, so scrolls driven by the user sync to the
                // chart again.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && isProgrammaticScroll()) {
                    setProgrammaticScroll(false);
                }
            }
        };
    }

    /**
     * Resolved through the current activity on every call and never cached, so after a recreation
     * these calls reach the new activity's source.
     */
    private ChartSource getDataSource() {
        return getHostActivity().getSymbolSource();
    }

    private MainActivity getActivity() {
        return getHostActivity();
    }

    private MainActivity getHostActivity() {
        return ActivityHolder.getActivity();
    }

    public PullToRefreshExpandableListView getPullToRefresh() {
        return pullToRefresh;
    }

    protected Symbol getSymbol3() {
        return getDataSource().getSymbol();
    }

    public boolean isProgrammaticScroll() {
        return programmaticScroll;
    }

    public boolean isStandalone() {
        return standalone;
    }

    public void restoreState(Bundle savedInstanceState) {
        // Expects a non-null bundle; a missing key passes null to the list view.
        listView.onRestoreInstanceState(savedInstanceState.getParcelable("newsList"));
    }

    public void saveState(Bundle outState) {
        outState.putParcelable("newsList", listView.onSaveInstanceState());
    }


    /**
     * Maps the top visible row to a news flat index and then to a price index, and pushes that
     * index to the source only when it differs from getLastIndex. Passing this as the sender keeps
     * onValueChanged from scrolling the list in response.
     */
    public void saveVisiblePosition() {
        if (isProgrammaticScroll()) { return;}

        int top = listView.getScrollY();
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        IndexPath indexPath = null;
        if (firstVisiblePosition > 0) {

            int flatPos = firstVisiblePosition;
            // Skips a top row whose bottom edge is under 30, as long as a next row exists. For
            // example, if flat row 4 is group 1's header with its bottom at 20, row 5 is used,
            // which is child 0 of group 1.
            if (listView.getChildAt(0).getBottom() < 30) { // 30 pt threshold - if top row is small (group row), consider it gone
                if (listView.getCount() > flatPos + 1) {
                    // There are next rows
                    flatPos+=1;
                }
            }
            long pos = listView.getExpandableListPosition(flatPos);
            int type = ExpandableListView.getPackedPositionType(pos);
            int group;
            int child;
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                group = ExpandableListView.getPackedPositionGroup(pos);
                child = ExpandableListView.getPackedPositionChild(pos);
            } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                group = ExpandableListView.getPackedPositionGroup(pos);
                child = 0;
            } else {
                group = 0;
                child = 0;
            }
            scrollPosition.setItem(child);
            scrollPosition.setSection(group);
            indexPath = scrollPosition;
        } else {
            // At the very top of the list, the source is reset to index 0 if there are news items
            // and it is not already at 0.
            if (getDataSource().getMultiFeedNewsList() != null && getDataSource().getMultiFeedNewsList().getNewsCount() > 0 && getDataSource().getLastIndex() != 0) {
                getDataSource().setValueAt(0, this);
            }
            indexPath = null;
        }

        try {
            if (indexPath != null && getDataSource().getMultiFeedNewsList() != null && getDataSource().getPriceNewsIndex() != null) {
                int index = getDataSource().getMultiFeedNewsList().getFlatIndex(indexPath);
                int newTop = getDataSource().getPriceNewsIndex().findPriceIndex(index);
                if (newTop != getDataSource().getLastIndex()) {
                    getDataSource().setValueAt(newTop, this);
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
        ListViewUtils.refresh(listView);
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    public void setProgrammaticScroll(boolean programmaticScroll) {
        this.programmaticScroll = programmaticScroll;
    }

    /**
     * Order matters here. Fonts and the cutoff must exist before rows bind, and the adapter is
     * created before it is set. Saved state is restored only after the first refresh, and the news
     * listener is registered before the spinner is shown for feeds that are still loading.
     * Pre-inflation starts last, on a background thread.
     */
    public void setupView(View view, Bundle savedInstanceState) {
        mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        srcWidthCutoff = AppProperties.getInt("NewsList.srcWidthCutoff", 250);

        pullToRefresh = view.findViewById(AlertResIds.newsList);
        pullToRefresh.setOnRefreshListener(createRefreshListener());
        listView = pullToRefresh.getRefreshableView();
        adapter = createAdapter();
        listView.setGroupIndicator(getActivity().getResources().getDrawable(DividerResources.groupIndicator));
        listView.requestFocus();
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(createChildClickListener());
        // Long-press opening is registered only in the layout with a secondary pane.
        if (ViewUtils.hasSecondaryPane(getHostActivity())) {
            listView.setOnItemLongClickListener(createLongClickListener());
        }
        listView.setOnScrollListener(createScrollListener());

        refreshList();

        if (savedInstanceState != null && savedInstanceState.containsKey("newsList")) {
            listView.onRestoreInstanceState(savedInstanceState.getParcelable("newsList"));
        }

        getDataSource().addListener(createNewsListener());
        if (!pullToRefresh.isRefreshing() && getDataSource().getMultiFeedNewsList() != null
                && !getDataSource().getMultiFeedNewsList().allFeedsLoaded()) {
            pullToRefresh.setRefreshing();
        }

        if (AppProperties.getBoolean("SymbolNewsListHelper.preInflate", true)) {
            startPreInflate();
        }
    }


    /**
     * Stores the new listener in newsListener, replacing any earlier one, so onVisibleChange can
     * remove only the listener created most recently.
     */
    public AbstractChartListener createNewsListener() {
        return newsListener = new AbstractChartListener() {
            private void updateLabel(int current, int max) { updateLoadingLabel(current, max); }
            private void updateLabelOnUi(int current, int max) { getHostActivity().runOnUiThread(() -> updateLabel(current, max)); }
            private void refreshAdapterNow() { refreshAdapter(); }
            private void postRefreshAdapter() {
                // Called from runOnUiThread, so the Handler uses the main looper. The post delays
                // the refresh until the current message, including any scroll it started, has
                // finished.
                new Handler().post(() -> refreshAdapterNow());
            }
            private void saveVisiblePositionNow() { saveVisiblePosition(); }

            @Override
            public void onNewsLoaded() {
                Log.i("SymNewsLstHlp", "News Loaded");
                // The renderer's sections were just replaced: the adapter hears of it in the same
                // pass, before a layout can find its count changed.
                getHostActivity().runOnUiThread(() -> refreshAdapterNow());
                getHostActivity().runOnUiThread(() -> saveVisiblePositionNow());
            }

            @Override
            public void onListRefresh() {
                refreshList();
            }

            @Override
            public void onValueChanged(int value, Object sender) {
                try {
                    if (sender == getDataSource()) {
                        int index = getDataSource().getPriceNewsIndex().findNewsIndex(value);
                        IndexPath indexPath = getDataSource().getMultiFeedNewsList().getIndexPath(index);
                        if (indexPath != null) {
                            // Set before scrolling so the onScroll callbacks this scroll triggers
                            // do not send a position back to the source.
                            setProgrammaticScroll(true);
                            long pos = ExpandableListView.getPackedPositionForChild(indexPath.getSection(), indexPath.getItem());
                            int flat = listView.getFlatListPosition(pos);
                            // Scrolls without animation, with duration 0, and leaves an offset of
                            // 30 from the top.
                            listView.smoothScrollToPositionFromTop(flat, 30, 0); // scroll with a 30 pt offset from the top
                        }
                    }
                    getHostActivity().runOnUiThread(() -> postRefreshAdapter());
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onDrawn(Feed feed, Symbol symbol, int current, int max) {
                // Once drawing completes, the URLs of at most the first 20 articles are
                // prefetched; subList is a view, so the list is not copied.
                if (current == max) {
                    MultiFeedNewsList newslist = getDataSource().getMultiFeedNewsList();
                    if (newslist != null) {
                        List<FeedNewsItem> news = newslist.getNewsList();
                        if (news != null && news.size() > 0) {
                            if (news.size() > 20) {
                                news = news.subList(0, 20);
                            }
                            CustomTabsHelper.instance.prefetchUrls(news);
                        }
                    }
                }
                if (getDataSource() == null || getDataSource().getMultiFeedNewsList() == null) {
                    return;
                }
                // The label is updated only when the news list has a listener, and the update is
                // deferred by the host until any transition finishes, then run on the UI thread.
                if (!getDataSource().getMultiFeedNewsList().isListenerNull()) {
                    host.runOrDeferAfterTransition(() -> updateLabelOnUi(current, max));
                }
            }

        };
    }

    /**
     * Unregisters the listener stored by the most recent createNewsListener call, so no more news
     * callbacks reach this helper.
     */
    public void onVisibleChange() {
        getDataSource().removeListener(newsListener);
    }

    public BaseExpandableListAdapter getAdapter() {
        return adapter;
    }

}
