package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.fennevel.MainActivity;

import com.fennevel.LaunchIntents;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SymbolGroupManagerTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void seedsDefaultGroupsThenKeepsRenameAndDelete() throws Exception {
        // The app runs with MainActivity up (ActivityHolder.getActivity()), which a Symbol's
        // deletion reaches through FaviconLoader; its loaders talk to the stand-in server.
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        Robolectric.buildActivity(MainActivity.class, intent).setup();

        SymbolGroupManager manager = SymbolGroupManager.getInstance();
        // First start: the two default groups are seeded and the last one is current
        assertEquals(2, manager.getGroups().size());
        SymbolGroup def = manager.getCurrentGroup();
        assertEquals("Default Group", def.getName());
        assertTrue(def.getGroupId() > 0);
        assertTrue(def.containsSymbol("AAPL"));
        assertTrue(def.containsSymbol("TSLA"));
        assertNotNull(WatchlistStore.getInstance().findSymbol("AAPL"));

        // Rename AAPL to AAPL2 in its groups and the watchlist, as a symbol migration does
        Symbol aapl = WatchlistStore.getInstance().findSymbol("AAPL");
        List<SymbolGroup> groups = manager.getGroupsContaining(aapl);
        for (SymbolGroup g : groups) {
            g.replaceSymbol("AAPL", "AAPL2");
            g.save();
        }
        aapl.renameSymbol("AAPL2");
        WatchlistStore.getInstance().renameSymbol(aapl, "AAPL");

        // Delete TSLA from the group and the watchlist
        Symbol tsla = WatchlistStore.getInstance().findSymbol("TSLA");
        def.removeSymbol("TSLA");
        def.save();
        WatchlistStore.getInstance().removeSymbol(tsla);

        // Reloading from the database shows both edits
        SymbolGroupManager reloaded = new SymbolGroupManager();
        reloaded.loadGroups();
        assertEquals(2, reloaded.getGroups().size());
        SymbolGroup again = reloaded.findGroupById(def.getGroupId());
        assertEquals("Default Group", again.getName());
        assertTrue(again.containsSymbol("AAPL2"));
        assertFalse(again.containsSymbol("AAPL"));
        assertFalse(again.containsSymbol("TSLA"));

        WatchlistStore store = new WatchlistStore();
        store.load();
        assertNotNull(store.findSymbol("AAPL2"));
        assertNull(store.findSymbol("AAPL"));
        assertNull(store.findSymbol("TSLA"));
    }
}
