/*
 * Declares what a symbol stream consumer offers: acceptance, addition and refresh.
 */
package app.data2;

import app.feed.Symbol;

public interface StreamCallback {
    void addSymbol(Symbol sym);
    boolean accepts(Symbol sym);
    void refresh();
}
