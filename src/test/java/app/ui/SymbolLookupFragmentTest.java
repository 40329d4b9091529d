package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fennevel.MainActivity;
import com.fennevel.SymbolListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        idleFor(1500);

        SymbolListFragment watchlist = find(activity, SymbolListFragment.class);
        assertNotNull("the watchlist is shown", watchlist);
        SymbolGroup group = watchlist.getCurrentGroup();
        assertFalse(group.containsSymbol("MSFT"));

        activity.findViewById(AlertResIds.groupDetailsButton).performClick();
        idleFor(300);
        SymbolLookupFragment lookup = find(activity, SymbolLookupFragment.class);
        assertNotNull("the watchlist's button opens the lookup", lookup);

        // Type-ahead: "MS" lists MSFT (symbol prefix) then META ("Meta PlatforMS", name match).
        lookup.getSymbolInput().setText("MS");
        ListView results = lookup.getView().findViewById(AlertResIds.symbolList);
        assertTrue("search results arrive", idleUntil(() -> codes(results.getAdapter()).contains("MSFT")));
        assertEquals(List.of("MSFT", "META"), codes(results.getAdapter()));

        // Submitting one symbol validates it against the server's quotes and adds it to the group.
        lookup.getSymbolInput().setText("MSFT");
        lookup.getView().findViewById(AlertResIds.searchButton).performClick();
        assertTrue("MSFT joins the watchlist's group", idleUntil(() -> group.containsSymbol("MSFT")));
        Symbol added = group.getSymbolAt(group.indexOfSymbol("MSFT"));
        assertTrue("MSFT has the server's price", idleUntil(() -> added.getPrice() > 0));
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

    private static void idleFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper with short sleeps until the condition holds, at most ~8 s. */
    private static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 160; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
