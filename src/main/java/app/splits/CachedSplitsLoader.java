/*
 * Answers from split data already held on the symbol, declining only when that data is marked
 * stale so that the next loader in the order can try.
 */
package app.splits;

import app.feed.Symbol;

public class CachedSplitsLoader extends SplitsLoader {

	@Override
	public String getName() {
		return "CachedSplitsLoader";
	}

	@Override
	public boolean load(Symbol s) {
		if(s.isSplitsStale()) {
			return false;
		}
		
		if(s.getSplitData() == null) {
			s.loadSplits();
		}
		if(s.getSplitData() != null) {
			getCallback().onResult( s.getSplitData(), false );
		}
		// Returns true even when loadSplits leaves no data, so the search stops and the callback
		// never fires.
		return true;
	}

}
