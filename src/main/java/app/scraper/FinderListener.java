package app.scraper;

import scraper.Finder;

/**
 * Hears each match a Finder makes, with the value container built for it.
 */
public interface FinderListener {
    void onFound(Object context, Finder finder);
}
