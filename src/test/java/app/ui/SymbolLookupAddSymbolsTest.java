/*
 * Drives the lookup screen of a running MainActivity to check how submitted symbol text changes
 * the watchlist's current group. Each test first calls start(), which fills the shared activity
 * field that openLookup() and shown() read. submit() types into the lookup and presses search.
 * Results are then awaited by polling the group, the WatchlistStore singleton, toasts, dialogs and
 * the fragment container.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import com.fennevel.Idle;
import com.fennevel.MainActivity;
import com.fennevel.SymbolDetailsFragment;
import com.fennevel.WatchlistScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.feed.Symbol;
import app.feed.SymbolGroup;
import app.feed.WatchlistStore;

/**
 * Adding symbols through the watchlist's lookup: a comma list adds each new symbol to the
 * watchlist's group with the stand-in server's price; an unknown symbol and a
 * symbol with a space are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolLookupAddSymbolsTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    /**
     * Set by start() at the top of each test; the helpers below assume it is already set.
     */
    private MainActivity activity;

    @Test
    public void aCommaListAddsEachNewSymbolToTheGroupWithItsPrice() throws Exception {
        SymbolGroup group = start();
        assertTrue(group.containsSymbol("AAPL"));
        assertFalse(group.containsSymbol("MSFT"));

        // Several new symbols: each joins the group, the one already there is only reported
        SymbolLookupFragment lookup = openLookup();
        // Three entries with AAPL already present give the toast's count of 2, and AAPL is named
        // separately.
        submit(lookup, "NVDA, AAPL, TSLA2");
        Idle.until(() -> group.containsSymbol("NVDA") && group.containsSymbol("TSLA2"));
        assertEquals("Added 2 to default group.\nAAPL already added.", ShadowToast.getTextOfLatestToast());
        assertTrue(group.containsSymbol("NVDA"));
        assertTrue(group.containsSymbol("TSLA2"));
        // Membership and price arrive separately, so the price is polled on its own after the
        // symbol is found.
        Symbol nvda = WatchlistStore.getInstance().findSymbol("NVDA");
        Idle.until(() -> nvda.getPrice() > 0);
        assertTrue("NVDA has the server's price", nvda.getPrice() > 0);

        // One new symbol in the list: MSFT joins the group and its details open
        lookup = openLookup();
        submit(lookup, "AAPL,MSFT");
        // With only one new symbol in the list, its details screen opens, which the three-symbol
        // submit did not do.
        Idle.until(() -> group.containsSymbol("MSFT") && shown() instanceof SymbolDetailsFragment);
        assertTrue(group.containsSymbol("AAPL"));
        assertTrue(group.containsSymbol("MSFT"));
        assertTrue(String.valueOf(shown()), shown() instanceof SymbolDetailsFragment);
        // Null holds because start() reset the shadow's dialog record and no dialog has been
        // raised since.
        assertNull("no invalid-symbol question", ShadowAlertDialog.getLatestAlertDialog());
        Symbol msft = WatchlistStore.getInstance().findSymbol("MSFT");
        Idle.until(() -> msft.getPrice() > 0);
        assertTrue("MSFT has the server's price", msft.getPrice() > 0);
        // Returns to the watchlist, whose rows prices() reads, keyed as group name + "/" + symbol
        // code.
        activity.getSupportFragmentManager().popBackStack();

        // Back on the watchlist, the group's rows show both with their prices
        String name = group.getName();
        Idle.until(() -> WatchlistScreens.prices(activity).containsKey(name + "/MSFT")
                && WatchlistScreens.prices(activity).containsKey(name + "/NVDA"));
        assertEquals(msft.getPriceText(), WatchlistScreens.prices(activity).get(name + "/MSFT"));
        assertEquals(nvda.getPriceText(), WatchlistScreens.prices(activity).get(name + "/NVDA"));
    }

    @Test
    public void anUnknownSymbolOrOneWithASpaceIsRefused() throws Exception {
        SymbolGroup group = start();

        SymbolLookupFragment lookup = openLookup();
        submit(lookup, "ZZZZ");
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the lookup asks about the invalid symbol", ask);
        assertEquals("Add Invalid Symbol", shadowTitle(ask));
        // Declining the question must leave ZZZZ out of both the group and the store.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Idle.forMillis(300);
        assertFalse(group.containsSymbol("ZZZZ"));
        assertNull(WatchlistStore.getInstance().findSymbol("ZZZZ"));

        // The reset lets the next read see only the spaced symbol's dialog; it is read without
        // polling, so it must appear within submit's 200 ms pause.
        ShadowAlertDialog.reset();
        submit(lookup, "AB CD");
        AlertDialog spaces = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(spaces);
        assertEquals("Invalid Symbol", shadowTitle(spaces));
        assertFalse(group.containsSymbol("AB CD"));
    }

    /**
     * The shared start waits 1.5 s and clears dialogs raised during launch.
     */
    private SymbolGroup start() throws Exception {
        activity = SymbolLookupFragmentTest.start();
        return WatchlistScreens.listFragment(activity).getCurrentGroup();
    }

    private SymbolLookupFragment openLookup() throws InterruptedException {
        return SymbolLookupFragmentTest.openLookup(activity);
    }

    /**
     * Uses a fixed 200 ms wait rather than a condition, so callers poll for slower effects.
     */
    private static void submit(SymbolLookupFragment lookup, String text) throws InterruptedException {
        lookup.getSymbolInput().setText(text);
        lookup.getView().findViewById(AlertResIds.searchButton).performClick();
        Idle.forMillis(200);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
    }

    /**
     * String.valueOf turns a missing title into "null", so the assertion fails instead of
     * throwing.
     */
    private static String shadowTitle(AlertDialog dialog) {
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle());
    }
}
