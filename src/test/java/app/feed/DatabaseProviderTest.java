/*
 * Checks the app's SQLite layer through the SqliteWrapper that DatabaseProvider hands out. The
 * first test covers the schema's tables, the row ids and counts that insert and update return, and
 * a setting that disappears from memory when the cache is cleared but returns after loadProperties
 * reloads it. The other tests cover an object setting read back within the same run, and a feed
 * deleted for one symbol while another symbol still links it. Codes and feed URLs carry
 * System.nanoTime(), so they cannot collide with rows from earlier inserts.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.fennevel.StockSpyApp;

import db.sqlite.SqliteResultSet;
import db.sqlite.SqliteWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void createsTablesAndStoresSettings() throws Exception {
        SqliteWrapper db = DatabaseProvider.getInstance().getSqlDb();
        Set<String> tables = new HashSet<String>();
        // sqlite_master lists every schema object, and type 'table' leaves out indexes and views.
        SqliteResultSet rs = db.query("select name from sqlite_master where type=?", "table");
        while (rs.next()) {
            tables.add(rs.getString("name"));
        }
        rs.close();
        // The check is containment, so extra tables do not fail it.
        for (String t : new String[]{"feed", "feedTemplate", "linkTemplate", "link", "feednewsitems",
                "newsitem", "ssProperties", "symbol", "symbolgroup", "symbolfeed", "trade", "symbolpricealert"}) {
            assertTrue(t, tables.contains(t));
        }

        // A failed insert (the symbol is already there) reports a negative row id.
        String code = "TEST" + System.nanoTime();
        assertTrue(db.insert("insert into symbol (symbol) values (?)", code) > 0);
        assertEquals(-1, db.insert("insert into symbol (symbol) values (?)", code));
        // The update must report exactly one affected row, since only the row inserted above has
        // this code.
        assertEquals(1, db.executeUpdate("update symbol set volume=? where symbol=?", 5, code));

        AppProperties.setString("lastSelectedExchange", "NYSE");
        // The second write is expected to win; the reads below look for LSE, not NYSE.
        AppProperties.setString("lastSelectedExchange", "LSE");
        CountDownLatch written = new CountDownLatch(1);
        // The latch task is queued after the two writes, and the await allows at most five seconds
        // before the assertion fails; the cache is not cleared until it returns.
        StockSpyApp.getInstance().executeAsync(written::countDown);
        assertTrue(written.await(5, TimeUnit.SECONDS));

        AppProperties.getCache().clear();
        // With the cache empty, the default "none" shows the value is no longer held in memory.
        assertEquals("none", AppProperties.getStringOrDefault("lastSelectedExchange", "none"));
        // Reloading refills the cache from storage, so both getters below see LSE again.
        AppProperties.loadProperties();
        assertEquals("LSE", AppProperties.getProperty_defaultValue("lastSelectedExchange", "none"));
        assertEquals("LSE", AppProperties.getString("lastSelectedExchange", "none"));
    }

    @Test
    public void objectSettingReadsBackBeforeRestart() {
        Map<String, Object> value = new HashMap<String, Object>();
        value.put("url", "https://example.com/a");
        AppProperties.setObject("test.objLink", value);
        // equals compares maps by their entries, so this passes whether the getter returns the
        // same map or an equal one.
        assertEquals(value, AppProperties.getObject("test.objLink"));
    }

    @Test
    public void deletingSharedFeedForOneSymbolKeepsTheOtherSymbolsFeed() {
        SqliteWrapper db = DatabaseProvider.getInstance().getSqlDb();
        int feedId = (int) db.insert("insert into feed (version,feedurl) values (?,?)", 1,
                "https://example.com/shared" + System.nanoTime());
        // Symbols 9001 and 9002 both link the one feed.
        db.insert("insert into symbolfeed (symbolid,feedid) values (?,?)", 9001, feedId);
        db.insert("insert into symbolfeed (symbolid,feedid) values (?,?)", 9002, feedId);

        new Feed(feedId, "https://example.com/shared", 0).deleteFromDatabase(new Symbol(9001, "AAA", null));

        SqliteResultSet rs = db.query("select symbolid from symbolfeed where feedid=?", feedId);
        // Only the first row is read; it must be 9002, the link of the symbol that was not
        // deleted.
        assertTrue(rs.next());
        assertEquals(9002, rs.getInt("symbolid"));
        rs.close();
        rs = db.query("select feedid from feed where feedid=?", feedId);
        // The feed row itself remains because symbol 9002 still links it.
        assertTrue(rs.next());
        rs.close();
    }
}
