package scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.core.JsonConverter;
import app.core.JsonNode;
import app.feed.LinkTemplate;
import app.feed.Symbol;
import server.ScraperRoutes;
import server.StandInServer;

/**
 * The scraper (as the news downloader runs it for a template that scrapes) on the stand-in's
 * company page: a delimited finder moves past the page's first list to the heading of the second,
 * and a regex finder beside it collects that list's rows into objects.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectScraperTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void aDelimitedFinderStartsTheNextFinderAfterItsSection() throws Exception {
        StandInServer.start();
        LinkTemplate page = new LinkTemplate();
        page.setName("sessions");
        page.setTemplateText(StandInServer.getUrl() + "/scrape/<SYMBOL>.html");
        page.setActiveExchanges(Collections.emptySet());
        ObjectScraper scraper = new ObjectScraper();
        scraper.configure(new JsonNode(JsonConverter.deserialize("{\"objectScraper\": {"
                + "\"finderType\": \"RegexFinder\", \"pattern\": \"<body>\", \"context\": \"list\", \"finders\": ["
                + "{\"finderType\": \"DelimitedFinder\", \"start\": \"<h2>Latest sessions</h2>\", \"end\": \"<ul>\"},"
                + "{\"finderType\": \"RegexFinder\", \"pattern\": \"<li>([^:<]*): ([^<]*)</li>\", \"context\": \"object\","
                + " \"handlers\": [{\"property\": \"date\", \"key\": \"1\"}, {\"property\": \"close\", \"key\": \"2\"}]}]}}")), page);

        List<Map<String, Object>> rows = (List<Map<String, Object>>) scraper.scrape(new Symbol(-1, "AAPL", null));

        // Only the symbol's sessions, newest first: none of the other companies listed before them.
        assertEquals(String.valueOf(rows), ScraperRoutes.SESSIONS, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            String date = (String) rows.get(i).get("date");
            assertTrue(rows.get(i).toString(), date.matches("\\d{4}-\\d\\d-\\d\\d"));
            assertTrue(rows.get(i).toString(), Double.parseDouble((String) rows.get(i).get("close")) > 0);
            assertTrue(rows.toString(), i == 0 || date.compareTo((String) rows.get(i - 1).get("date")) < 0);
        }
    }
}
