package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fennevel.Idle;
import com.fennevel.MainActivity;
import com.fennevel.NewsScreens;
import com.fennevel.SymbolDetailsFragment;
import com.fennevel.SymbolListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.feed.AppProperties;
import app.feed.DatabaseProvider;
import app.feed.ExchangeRegistry;
import app.feed.FeedNewsItem;
import app.feed.FeedTemplate;
import app.feed.RecentSymbolsStore;
import app.feed.SelectionHolder;
import app.feed.Symbol;
import app.feed.SymbolGroup;
import app.feed.WatchlistStore;
import com.fennevel.LaunchIntents;
import server.StandInServer;

/**
 * The watchlist's lookup: its button opens SymbolLookupFragment, typing searches the stand-in
 * server's /symbollookup, and submitting a symbol validates it against the server's quotes and adds
 * it, priced, to the watchlist's current group. The exchange picked in the lookup decides which
 * listings are searched and the suffix a typed symbol gets; symbols looked at are listed as the
 * lookup's recents; a symbol added gets a feed per feed template, stored, and their news.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolLookupFragmentTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void searchListsTheServersMatchesAndSubmittingASymbolAddsItToTheWatchlistGroup() throws Exception {
        MainActivity activity = start();
        SymbolListFragment watchlist = find(activity, SymbolListFragment.class);
        assertNotNull("the watchlist is shown", watchlist);
        SymbolGroup group = watchlist.getCurrentGroup();
        assertFalse(group.containsSymbol("MSFT"));

        SymbolLookupFragment lookup = openLookup(activity);

        // Type-ahead: "MS" lists MSFT (symbol prefix) then META ("Meta PlatforMS", name match).
        lookup.getSymbolInput().setText("MS");
        ListView results = lookup.getView().findViewById(AlertResIds.symbolList);
        Idle.until(() -> codes(results.getAdapter()).contains("MSFT"));
        assertTrue("search results arrive", codes(results.getAdapter()).contains("MSFT"));
        assertEquals(List.of("MSFT", "META"), codes(results.getAdapter()));

        // Submitting one symbol validates it against the server's quotes and adds it to the group.
        lookup.getSymbolInput().setText("MSFT");
        lookup.getView().findViewById(AlertResIds.searchButton).performClick();
        Idle.until(() -> group.containsSymbol("MSFT"));
        assertTrue("MSFT joins the watchlist's group", group.containsSymbol("MSFT"));
        Symbol added = group.getSymbolAt(group.indexOfSymbol("MSFT"));
        Idle.until(() -> added.getPrice() > 0);
        assertTrue("MSFT has the server's price", added.getPrice() > 0);
        assertFalse(added.hasQuoteFailed());
    }

    @Test
    public void theExchangePickedInTheLookupChangesWhatIsSearchedAndAdded() throws Exception {
        MainActivity activity = start();
        SymbolGroup group = find(activity, SymbolListFragment.class).getCurrentGroup();
        SymbolLookupFragment lookup = openLookup(activity);

        // The default exchange with a US-only watchlist: the search asks for US listings only.
        lookup.getSymbolInput().setText("S");
        Idle.until(() -> codes(results(lookup)).contains("SPY"));
        assertTrue(codes(results(lookup)).contains("SPY"));
        assertFalse(codes(results(lookup)).contains("SHOP"));

        // The exchange button opens the picker; picking TSX (Americas) brings the lookup back.
        SymbolLookupFragment back = pickExchange(activity, lookup, 1, 3);
        assertEquals(" TSX", ((TextView) back.getView().findViewById(AlertResIds.exchangeButton)).getText().toString());

        // Other listings are searched now, and a symbol typed in gets the exchange's suffix.
        back.getSymbolInput().setText("SH");
        Idle.until(() -> codes(results(back)).equals(List.of("SHOP")));
        assertEquals(List.of("SHOP"), codes(results(back)));
        back.getSymbolInput().setText("SHOP");
        back.getView().findViewById(AlertResIds.searchButton).performClick();
        // The server's quote answer holds no SHOP.TO, which the app takes as no failed quote: it is
        // added without the invalid-symbol question.
        Idle.until(() -> group.containsSymbol("SHOP.TO"));
        assertTrue(group.containsSymbol("SHOP.TO"));
        assertFalse(group.containsSymbol("SHOP"));

        // London picked: BARC is BARC.L, quoted like every symbol outside the US from the quote
        // address the call home gave, here the server's: it is added priced, with its name.
        activity.getSupportFragmentManager().popBackStack();
        Idle.forMillis(300);
        SymbolLookupFragment london = pickExchange(activity, openLookup(activity), 2, 0);
        london.getSymbolInput().setText("BARC");
        london.getView().findViewById(AlertResIds.searchButton).performClick();
        Idle.until(() -> group.containsSymbol("BARC.L"));
        Symbol barc = group.getSymbolAt(group.indexOfSymbol("BARC.L"));
        Idle.until(() -> barc.getPrice() > 0);
        assertTrue("BARC.L has the server's price", barc.getPrice() > 0);
        assertEquals("Barclays PLC", barc.getCompanyName());
        assertFalse(barc.hasQuoteFailed());
    }

    @Test
    public void aCommaListWithOneNewSymbolAddsOnlyThatSymbolWhateverTheExchange() throws Exception {
        MainActivity activity = start();
        SymbolGroup group = find(activity, SymbolListFragment.class).getCurrentGroup();
        SymbolLookupFragment tsx = pickExchange(activity, openLookup(activity), 1, 3);
        tsx.getSymbolInput().setText("AAPL,RY");
        tsx.getView().findViewById(AlertResIds.searchButton).performClick();
        Idle.until(() -> find(activity, SymbolDetailsFragment.class) != null);
        assertTrue(group.containsSymbol("RY"));
        assertFalse("no second symbol with the exchange's suffix", group.containsSymbol("RY.TO"));
    }

    @Test
    public void aSymbolLookedAtIsAmongTheLookupsRecentSymbolsAndTappingItOpensIt() throws Exception {
        MainActivity activity = start();
        ExpandableListView watchlist = activity.findViewById(AlertResIds.symbolList);
        NewsScreens.tap(watchlist, NewsScreens.rowOf(watchlist, "SPY"));
        Idle.until(() -> find(activity, SymbolDetailsFragment.class) != null
                && new RecentSymbolsStore().getSymbols().contains("SPY"));
        activity.getSupportFragmentManager().popBackStack();
        Idle.forMillis(300);

        SymbolLookupFragment lookup = openLookup(activity);
        TextView label = lookup.getView().findViewById(AlertResIds.newSymbolsLabel);
        assertEquals("Most Recent Symbols", label.getText().toString());
        assertEquals(List.of("SPY"), codes(results(lookup)));
        // Back from the exchange picker, the recents are listed once, however often it is visited.
        lookup = pickExchange(activity, pickExchange(activity, lookup, 1, 3), 1, 3);
        assertEquals(List.of("SPY"), codes(results(lookup)));

        ListView list = lookup.getView().findViewById(AlertResIds.symbolList);
        list.performItemClick(null, 0, 0);
        Idle.until(() -> find(activity, SymbolDetailsFragment.class) != null);
        assertNotNull("the recent symbol's details open", find(activity, SymbolDetailsFragment.class));
        assertEquals("SPY", SelectionHolder.getInstance().getSelectedSymbol().getSymbolCode());
    }

    @Test
    public void aSymbolAddedThroughTheLookupGetsTheFeedTemplatesFeedsAndTheirNews() throws Exception {
        MainActivity activity = start();
        Idle.until(() -> FeedTemplate.loadTemplates().size() == 2);
        // Another symbol's details seen first: the added symbol's details must not keep its news
        ExpandableListView watchlist = activity.findViewById(AlertResIds.symbolList);
        NewsScreens.tap(watchlist, NewsScreens.rowOf(watchlist, "SPY"));
        NewsScreens.awaitArticles(NewsScreens.pullList(NewsScreens.details(activity, ResourceIds.tabLayout)), 12);
        activity.getSupportFragmentManager().popBackStack();
        Idle.forMillis(300);
        SymbolLookupFragment lookup = openLookup(activity);
        lookup.getSymbolInput().setText("NVDA");
        lookup.getView().findViewById(AlertResIds.searchButton).performClick();
        View details = NewsScreens.details(activity, ResourceIds.tabLayout);

        // One feed per template (the server's RSS and Atom), stored and linked to the new symbol
        Symbol nvda = WatchlistStore.getInstance().findSymbol("NVDA");
        List<String> urls = new ArrayList<>();
        try (Cursor c = DatabaseProvider.getInstance().getDatabase().rawQuery("select feedurl from feed"
                + " join symbolfeed on feed.feedid = symbolfeed.feedid where symbolid=? order by feedurl",
                new String[]{String.valueOf(nvda.getRowId())})) {
            while (c.moveToNext()) {
                urls.add(c.getString(0));
            }
        }
        String server = StandInServer.getUrl();
        assertEquals(List.of(server + "/news/atom?s=NVDA", server + "/news/rss?s=NVDA"), urls);

        // and the details' NEWS lists NVDA's articles from both
        List<FeedNewsItem> items = NewsScreens.awaitArticles(NewsScreens.pullList(details), 12);
        assertEquals(6, NewsScreens.countTitled(items, "NVIDIA Corporation (NVDA) "));
        assertEquals(6, NewsScreens.countTitled(items, "NVIDIA Corporation shares range from"));
    }

    @After
    public void forgetTheExchangePicked() {
        // The registry and the settings are the process's and outlive a test.
        ExchangeRegistry.getInstance().setSelectedExchange("");
        AppProperties.setBoolean("Symbols.hasUSOnly", true);
    }

    /** The app started on the stand-in, past the start's own dialogs (the connectivity check). */
    static MainActivity start() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        Idle.forMillis(1500);
        ShadowAlertDialog.reset();
        return activity;
    }

    static SymbolLookupFragment openLookup(MainActivity activity) throws InterruptedException {
        activity.findViewById(AlertResIds.groupDetailsButton).performClick();
        Idle.forMillis(300);
        SymbolLookupFragment lookup = find(activity, SymbolLookupFragment.class);
        assertNotNull("the watchlist's button opens the lookup", lookup);
        return lookup;
    }

    /** Opens the lookup's exchange picker, picks the group's child and returns the lookup shown again. */
    private static SymbolLookupFragment pickExchange(MainActivity activity, SymbolLookupFragment lookup, int group, int child)
            throws InterruptedException {
        lookup.getView().findViewById(AlertResIds.exchangeButton).performClick();
        Idle.forMillis(300);
        ExchangeSelectFragment picker = find(activity, ExchangeSelectFragment.class);
        assertNotNull("the exchange button opens the picker", picker);
        ExpandableListView exchanges = picker.getView().findViewById(AlertResIds.exchangeList);
        NewsScreens.tap(exchanges, ExpandableListView.getPackedPositionForChild(group, child));
        Idle.forMillis(300);
        SymbolLookupFragment back = find(activity, SymbolLookupFragment.class);
        assertNotNull("the lookup is back", back);
        return back;
    }

    private static ListAdapter results(SymbolLookupFragment lookup) {
        return ((ListView) lookup.getView().findViewById(AlertResIds.symbolList)).getAdapter();
    }

    private static List<String> codes(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((Symbol) adapter.getItem(i)).getSymbolCode());
        }
        return out;
    }

    private static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }
}
