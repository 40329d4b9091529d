/*
 * Supplies, on demand, the symbol codes a fetcher should also track.
 */
package app.data2;

import java.util.List;

public interface SymbolProvider {
    List<String> getSymbols();
}
