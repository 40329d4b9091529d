/*
 * Receives symbol lookup results; an empty list means no matches.
 */
package app.feed;

import java.util.ArrayList;

public interface LookupListener
{
	public void onResults(ArrayList symbols);
}
