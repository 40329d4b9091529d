package app.data;

import app.feed.Symbol;

/**
 * Finds the company website of a symbol; returns null when it has none.
 */
public interface SiteLoader {
    String loadSite(Symbol symbol);
}
