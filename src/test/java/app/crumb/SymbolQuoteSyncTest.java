/*
 * Drives the quote chain against the local StandInServer, with StockSpyApi pointed at the server's
 * URL and switched to local mode before each sync. One test syncs two symbols and checks their
 * prices, opens and names against what the server's /psquotecache route returns. The other caps
 * the request batch at one symbol and checks that the symbols beyond the first come back in the
 * returned set.
 */
package app.crumb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api.splits.StockSpyApi;
import app.core.JsonConverter;
import app.core.StringLoader;
import app.data2.RowFilter;
import app.feed.AppProperties;
import app.feed.Symbol;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SymbolQuoteSyncTest {
    static {
        // Set in the static block, so it is in place when the class loads, before any test runs.
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void quoteChainPutsTheStandInServersPricesAndNamesIntoTheSymbols() throws Exception {
        StandInServer.start();
        // The server's clock is held, so a minute that starts between the sync and the check below
        // doesn't move the price the check reads.
        StandInServer.get().setNow(Instant.now());
        // The finally releases the held clock even when an assertion fails, so later tests see the
        // live clock again.
        try {
            AppProperties.setString("StockSpyApi.localUrl", StandInServer.getUrl());
            StockSpyApi.enableLocalMode();
            Symbol aapl = new Symbol(-1, "AAPL", null);
            Symbol msft = new Symbol(-1, "MSFT", null);

            SymbolQuoteSync.syncQuotes(Arrays.asList(aapl, msft), RowFilter.REJECT_ALL);

            // The expected values are read from the same route after the sync rather than written
            // into the test; they match only because the server's clock is held.
            List<Map> quotes = (List<Map>) JsonConverter.deserialize(
                    StringLoader.loadStringWithSslDebug(StandInServer.getUrl() + "/psquotecache?symbols=AAPL,MSFT"));
            // Index 0 is taken as AAPL and index 1 as MSFT, so this relies on the route answering
            // in the order the symbols were asked for.
            assertEquals(((Number) quotes.get(0).get("c")).doubleValue(), aapl.getPrice(), 0.001);
            assertEquals(((Number) quotes.get(1).get("c")).doubleValue(), msft.getPrice(), 0.001);
            assertEquals(((Number) quotes.get(0).get("o")).doubleValue(), aapl.getOpen(), 0.001);
            assertEquals("Apple Inc.", aapl.getCompanyName());
            assertEquals("Microsoft Corporation", msft.getCompanyName());
            assertFalse(aapl.hasQuoteFailed());
        } finally {
            StandInServer.get().setNow(null);
        }
    }

    @Test
    public void symbolsOverTheBatchLimitAreHandedBackUnfetched() throws Exception {
        StandInServer.start();
        AppProperties.setString("StockSpyApi.localUrl", StandInServer.getUrl());
        StockSpyApi.enableLocalMode();
        // With a limit of one and four symbols, only AAPL fits the first request, and the other
        // three are expected back unfetched.
        AppProperties.setString("Symbol.maxQuoteReqBatchSize", "1");
        try {
            List<Symbol> symbols = Arrays.asList(new Symbol(-1, "AAPL", null), new Symbol(-1, "MSFT", null),
                    new Symbol(-1, "NVDA", null), new Symbol(-1, "TSLA", null));

            // The expiry cutoff is now, and the returned set holds the symbols this call did not
            // fetch.
            Set<Symbol> rest = api.splits.SymbolQuoteSync.syncPriceDataExpiryCutoff(symbols, null, new Date(),
                    RowFilter.REJECT_ALL);

            // subList(1, 4) is MSFT, NVDA and TSLA; containsAll checks only those three, not
            // whether AAPL is absent, and the message prints the set on failure.
            assertTrue(rest.toString(), rest.containsAll(symbols.subList(1, 4)));
        } finally {
            // Removed in the finally so the limit of one cannot leak into later tests.
            AppProperties.removeProperty("Symbol.maxQuoteReqBatchSize");
        }
    }
}
