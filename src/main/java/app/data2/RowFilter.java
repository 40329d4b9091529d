/*
 * Predicate deciding whether a symbol's row is kept, with a constant that rejects every symbol.
 */
package app.data2;

import app.feed.Symbol;

public interface RowFilter {
	boolean matches(Symbol symbol);

	/** Filter that matches no symbol. */
	public static final RowFilter REJECT_ALL = new RowFilter() {
		@Override
		public boolean matches(Symbol symbol) {
			return false;
		}
	};
}
