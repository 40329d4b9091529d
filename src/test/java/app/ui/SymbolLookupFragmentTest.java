package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fennevel.Idle;
import com.fennevel.MainActivity;
import com.fennevel.SymbolListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.feed.Symbol;
import app.feed.SymbolGroup;
import com.fennevel.LaunchIntents;
import server.StandInServer;

/**
 * The watchlist's lookup: its button opens SymbolLookupFragment, typing searches the stand-in
 * server's /symbollookup, and submitting a symbol validates it against the server's quotes and adds
 * it, priced, to the watchlist's current group.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolLookupFragmentTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void searchListsTheServersMatchesAndSubmittingASymbolAddsItToTheWatchlistGroup() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Idle.forMillis(1500);

        SymbolListFragment watchlist = find(activity, SymbolListFragment.class);
        assertNotNull("the watchlist is shown", watchlist);
        SymbolGroup group = watchlist.getCurrentGroup();
        assertFalse(group.containsSymbol("MSFT"));

        activity.findViewById(AlertResIds.groupDetailsButton).performClick();
        Idle.forMillis(300);
        SymbolLookupFragment lookup = find(activity, SymbolLookupFragment.class);
        assertNotNull("the watchlist's button opens the lookup", lookup);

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
