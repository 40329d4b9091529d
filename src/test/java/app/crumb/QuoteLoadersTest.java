package app.crumb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import api.splits.StockSpyApi;
import app.core.JsonConverter;
import app.core.StringLoader;
import app.data.SpotPrices;
import app.data2.RowFilter;
import app.feed.AppProperties;
import app.feed.Symbol;
import server.QuoteRoutes;
import server.StandInServer;

/**
 * The quote chain (app.crumb.SymbolQuoteSync) with each loader first in turn, each against its
 * stand-in route: the own API (/psquotecache), Yahoo v7 (crumb from the quote page, cookies kept by
 * the client's cookie jar, the consent form on the way), the old CSV download and the spot metals
 * page; a failing first loader hands its symbols on; a quote is fetched again once it is older than
 * its expiry.
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteLoadersTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private String base;

    @Before
    public void pointTheLoadersAtTheStandInServer() throws Exception {
        StandInServer.start();
        base = StandInServer.getUrl();
        AppProperties.setString("StockSpyApi.localUrl", base);
        StockSpyApi.enableLocalMode();
        AppProperties.setString("SSApiQuoteSync.syncQuotes.url", base + "/psquotecache?symbols=%s");
        AppProperties.setString("symbolWebsite.v3", base + "/yq/quote/%s/profile");
        AppProperties.setString("yLatestQuote.v7.url", base + "/yq/v7/finance/quote?crumb=%s&symbols=%s");
        AppProperties.setString("yLatestQuote.url", base + "/yq/d/quotes.csv?s=%s&e=.csv&f=snl1c1vxohgd1a2");
        AppProperties.setString("spotprices.site", base + "/spot/hpc/index.html");
    }

    @Test
    public void eachLoaderFirstPutsItsRoutesPricesIntoTheSymbols() throws Exception {
        // Own API first (the default order): prices and names from /psquotecache and /companies
        order("[\"ssAPI\",\"YQuoteSyncV7\",\"SpotPrices\"]");
        Symbol aapl = new Symbol(-1, "AAPL", null);
        SymbolQuoteSync.syncQuotes(List.of(aapl), RowFilter.REJECT_ALL);
        assertQuote("AAPL", aapl);
        assertEquals("Apple Inc.", aapl.getCompanyName());

        // Yahoo v7 first: the crumb comes from the quote page (here behind the consent form), the
        // quote only with the page's cookie
        consentPages();
        AppProperties.setBoolean("YQSync.includeUSMajors", true);
        order("[\"YQuoteSyncV7\",\"ssAPI\"]");
        int pages = QuoteRoutes.hits("page");
        int v7 = QuoteRoutes.hits("v7");
        int consents = QuoteRoutes.hits("consent");
        int unauthorized = QuoteRoutes.hits("unauthorized");
        Symbol msft = new Symbol(-1, "MSFT", null);
        Symbol tsla = new Symbol(-1, "TSLA", null);
        SymbolQuoteSync.syncQuotes(Arrays.asList(msft, tsla), RowFilter.REJECT_ALL);
        assertQuote("MSFT", msft);
        assertQuote("TSLA", tsla);
        assertEquals("Microsoft Corporation", msft.getCompanyName());
        assertEquals(pages + 1, QuoteRoutes.hits("page"));
        assertEquals(consents + 1, QuoteRoutes.hits("consent"));
        assertEquals(v7 + 1, QuoteRoutes.hits("v7"));
        assertEquals(unauthorized, QuoteRoutes.hits("unauthorized"));
        // the crumb is kept for the next sync: no second page
        Symbol nvda = new Symbol(-1, "NVDA", null);
        SymbolQuoteSync.syncQuotes(List.of(nvda), RowFilter.REJECT_ALL);
        assertQuote("NVDA", nvda);
        assertEquals(pages + 1, QuoteRoutes.hits("page"));
        AppProperties.setBoolean("YQSync.includeUSMajors", false);

        // Old CSV quotes first
        order("[\"YQuoteSync\",\"ssAPI\"]");
        int csv = QuoteRoutes.hits("csv");
        Symbol spy = new Symbol(-1, "SPY", null);
        SymbolQuoteSync.syncQuotes(List.of(spy), RowFilter.REJECT_ALL);
        assertQuote("SPY", spy);
        assertEquals("SPDR S&P 500 ETF Trust", spy.getCompanyName());
        assertEquals(csv + 1, QuoteRoutes.hits("csv"));

        // Spot prices first: gold from the metals page, AAPL (no spot) goes on to the own API
        order("[\"SpotPrices\",\"ssAPI\"]");
        Symbol gold = new Symbol(-1, "SPOT:AU", null);
        gold.setSpot(true);
        Symbol apple = new Symbol(-1, "AAPL", null);
        SymbolQuoteSync.syncQuotes(Arrays.asList(gold, apple), RowFilter.REJECT_ALL);
        assertEquals(2044.90, gold.getPrice(), 0.001);
        assertEquals(2027.30, gold.getDayLow(), 0.001);
        assertEquals(2051.20, gold.getHigh(), 0.001);
        // the page's change (today's 2044.90 against 2031.40), not last minus the day's high
        assertEquals(13.50, gold.getChange(), 0.001);
        assertEquals("Gold Spot", gold.getCompanyName());
        assertQuote("AAPL", apple);
    }

    @Test
    public void aFailingFirstLoaderHandsOnAndAnExpiredQuoteIsFetchedAgain() throws Exception {
        // The own API is down and so is the quote page: no loader prices the symbols, and no
        // crumb is kept
        AppProperties.setString("SSApiQuoteSync.syncQuotes.url", base + "/yq/down?symbols=%s");
        AppProperties.setString("symbolWebsite.v3", base + "/yq/down/quote/%s/profile");
        order("[\"ssAPI\",\"YQuoteSyncV7\",\"SpotPrices\"]");
        Symbol aapl = new Symbol(-1, "AAPL", null);
        Symbol msft = new Symbol(-1, "MSFT", null);
        SymbolQuoteSync.syncQuotes(Arrays.asList(aapl, msft), RowFilter.REJECT_ALL);
        assertTrue(QuoteRoutes.hits("down") >= 2);
        assertEquals(0.0, aapl.getPrice(), 0.0);
        assertTrue(aapl.hasQuoteFailed());

        // The page is back: the own API still fails, its symbols go on to Yahoo v7, which now gets
        // a crumb and the prices
        AppProperties.setString("symbolWebsite.v3", base + "/yq/quote/%s/profile");
        int unauthorized = QuoteRoutes.hits("unauthorized");
        SymbolQuoteSync.syncQuotes(Arrays.asList(aapl, msft), RowFilter.REJECT_ALL);
        assertEquals(unauthorized, QuoteRoutes.hits("unauthorized"));
        assertEquals(((Number) quote("AAPL").get("c")).doubleValue(), aapl.getPrice(), 0.001);
        assertEquals(((Number) quote("MSFT").get("c")).doubleValue(), msft.getPrice(), 0.001);
        assertEquals("Apple Inc.", aapl.getCompanyName());

        // A quote is fetched once, kept while fresh, and fetched again once older than its expiry
        // (Symbol.isPriceDataVeryStale, 4 hours)
        order("[\"YQuoteSync\"]");
        Symbol tsla = new Symbol(-1, "TSLA", null);
        int csv = QuoteRoutes.hits("csv");
        SymbolQuoteSync.syncQuotes(List.of(tsla), RowFilter.REJECT_ALL);
        assertQuote("TSLA", tsla);
        assertEquals(csv + 1, QuoteRoutes.hits("csv"));
        SymbolQuoteSync.syncQuotes(List.of(tsla), RowFilter.REJECT_ALL);
        assertEquals("fresh: not fetched again", csv + 1, QuoteRoutes.hits("csv"));
        tsla.setPricesLastUpdated(new Date(System.currentTimeMillis() - 5 * 3600_000L));
        SymbolQuoteSync.syncQuotes(List.of(tsla), RowFilter.REJECT_ALL);
        assertEquals("expired: fetched again", csv + 2, QuoteRoutes.hits("csv"));
        assertQuote("TSLA", tsla);
    }

    @Test
    public void spotSymbolsPassOnWhenNoSpotPricesWereFetched() throws Exception {
        // The metals page cannot be reached and nothing was fetched before: gold gets no price
        // and AAPL still goes on to the own API
        AppProperties.setString("spotprices.site", "http://127.0.0.1:1/spot/hpc/index.html");
        SpotPrices.getInstance().setSpots(null);
        SpotPrices.getInstance().setLastUpdated(null);
        order("[\"SpotPrices\",\"ssAPI\"]");
        Symbol gold = new Symbol(-1, "SPOT:AU", null);
        gold.setSpot(true);
        Symbol apple = new Symbol(-1, "AAPL", null);
        SymbolQuoteSync.syncQuotes(Arrays.asList(gold, apple), RowFilter.REJECT_ALL);
        assertQuote("AAPL", apple);
    }

    private Map quote(String code) throws Exception {
        List<Map> quotes = (List<Map>) JsonConverter.deserialize(
                StringLoader.loadStringWithSslDebug(base + "/psquotecache?symbols=" + code));
        return quotes.get(0);
    }

    /** Quote pages behind the consent form, whose post goes to the stand-in server. */
    private void consentPages() {
        AppProperties.setString("symbolWebsite.v3", base + "/yq/eu/quote/%s/profile");
        AppProperties.setString("yconfrm.varsJson", "{\"url\":\"" + base + "/yq/consent/collectConsent\","
                + "\"vars\":[{\"name\":\"csrfToken\",\"start\":\"name=\\\"csrfToken\\\"\",\"vstart\":\"value=\\\"\",\"vend\":\"\\\"\"},"
                + "{\"name\":\"sessionId\",\"start\":\"name=\\\"sessionId\\\"\",\"vstart\":\"value=\\\"\",\"vend\":\"\\\"\"},"
                + "{\"name\":\"originalDoneUrl\",\"start\":\"name=\\\"originalDoneUrl\\\"\",\"vstart\":\"value=\\\"\",\"vend\":\"\\\"\"},"
                + "{\"name\":\"namespace\",\"start\":\"name=\\\"namespace\\\"\",\"vstart\":\"value=\\\"\",\"vend\":\"\\\"\"}],"
                + "\"defs\":[{\"name\":\"reject\",\"value\":\"reject\"}]}");
    }

    /** The symbol carries the stand-in server's quote for code. */
    private void assertQuote(String code, Symbol symbol) throws Exception {
        Map q = quote(code);
        assertEquals(code + " price", ((Number) q.get("c")).doubleValue(), symbol.getPrice(), 0.001);
        assertEquals(code + " open", ((Number) q.get("o")).doubleValue(), symbol.getOpen(), 0.001);
        assertEquals(code + " high", ((Number) q.get("h")).doubleValue(), symbol.getHigh(), 0.001);
        assertFalse(code, symbol.hasQuoteFailed());
    }

    /**
     * The chain's load order for every symbol. The chain reads its order setting once a process
     * (and caches the orders it built) and keeps its crumb, so each new order starts as a fresh
     * process would.
     */
    private static void order(String loaders) throws Exception {
        AppProperties.setString("SymbolQuote.loadOrders.v3", "{\"CRYPTO,US,DEFAULT\":" + loaders + "}");
        for (String name : new String[]{"orderGroups", "defaultOrderGroup"}) {
            Field f = SymbolQuoteSync.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field crumb = CrumbSource.class.getDeclaredField("crumb");
        crumb.setAccessible(true);
        crumb.set(null, null);
    }
}
