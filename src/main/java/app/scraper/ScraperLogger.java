package app.scraper;

/**
 * Receives the text of each page the scraper loads.
 */
public interface ScraperLogger {
    void log(String text);
}
