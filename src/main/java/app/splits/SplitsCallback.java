/*
 * Receives loaded splits; loaders pass true for fresh network results and false for cached or
 * empty ones.
 */
package app.splits;

public interface SplitsCallback {
    public void onResult(SymbolSplits s, boolean cacheResult);
}
