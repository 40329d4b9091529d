/*
 * Contract for documents exported and replaced as strings, or changed incrementally.
 */
package app.data;

import java.util.HashMap;

public interface Document {
	public String getContents(String identifier);
	public boolean loadContents(String json, String identifier);
	public boolean handleChange(HashMap change);

}
