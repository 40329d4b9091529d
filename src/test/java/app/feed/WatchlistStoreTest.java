/*
 * Saves two symbols through the shared WatchlistStore, then reads them back through a fresh
 * store's load(). The test checks that adding assigned a row id, that the company name survived
 * the round trip, and that the symbols come back ordered by code. The "WLT" prefix keeps these
 * codes apart from symbols used elsewhere.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchlistStoreTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void loadReadsSavedSymbolsBackFromTheDatabase() {
        WatchlistStore store = WatchlistStore.getInstance();
        Symbol msft = new Symbol(-1, "WLTMSFT", "Microsoft");
        store.addSymbol(msft);
        store.addSymbol(new Symbol(-1, "WLTAAPL", "Apple"));
        // The symbol was built with -1, so a positive row id shows the add wrote it to the
        // database.
        assertTrue(msft.getRowId() > 0);

        // A new store rather than the shared one, so the lookups below see only what load() read
        // back.
        WatchlistStore reloaded = new WatchlistStore();
        reloaded.load();

        Symbol aapl = reloaded.findSymbol("WLTAAPL");
        Symbol loaded = reloaded.findSymbol("WLTMSFT");
        assertNotNull(aapl);
        assertNotNull(loaded);
        assertEquals("Microsoft", loaded.getCompanyName());
        // Symbol.loadAll orders by code
        assertTrue(reloaded.getAll().indexOf(aapl) < reloaded.getAll().indexOf(loaded));
    }
}
