package app.website;

import app.data.SiteLoader;
import app.feed.Symbol;

/**
 * Last loader in Symbol.loadWebsite: keeps the website already stored on the symbol (read from
 * its row) when no other loader finds one.
 */
public class FallbackWebsiteLoader implements SiteLoader {
    @Override
    public String loadSite(Symbol symbol) {
        return symbol.getWebsite();
    }
}
