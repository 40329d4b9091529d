/*
 * Tracks which symbols have notes as a set kept in the AllNotesDocument property as a JSON list
 * and read when the class initializes. loadContents takes a full list from outside, clears notes
 * in the symbol table for symbols not in it, replaces the set, saves and publishes
 * AllNotesDocument.changed. addSymbol and removeSymbol change one entry, save and start a cloud
 * post. Set access runs under the instance lock.
 */
package app.data;

import android.util.Log;

import app.cloudsync.CloudSync;

import app.core.EventBus;
import app.core.JsonConverter;

import app.feed.AppProperties;
import app.feed.DatabaseHolder;
import app.feed.DatabaseProvider;

import db.sqlite.SqliteResultSet;
import db.sqlite.SqliteWrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NotesDocument implements Document {
	/**
	 * Built eagerly, so the saved list is read when the class is first used.
	 */
	private static NotesDocument instance = new NotesDocument();
	private HashSet noteSymbols = new HashSet();

	public NotesDocument() {
		// A missing property reads as "[]", giving an empty set.
		List<String> noteSymbols_ = (List<String>)JsonConverter.deserialize(
        		AppProperties.getStringOrDefault("AllNotesDocument", "[]"));
			// populate the hash set
		noteSymbols.addAll(noteSymbols_);

	}

  	public static NotesDocument getInstance() {
  		return instance;
  	}

	@Override
	public String getContents(String name) {
		synchronized(this) {
			return JsonConverter.serialize(noteSymbols);
		}
	}

	@Override
	public boolean loadContents(String contents, String name) {
		// Load new notes, update database to have correct NULL/not NULL for 'notes' column
		if (contents.length() > 0) {
			List<String> symbolList = (List<String>)JsonConverter.deserialize(contents);
			// Compare to notes currently present in database
			synchronized(DatabaseHolder.getDatabase()) {
				HashSet<String> dbSymbols = new HashSet<String>();
				SqliteResultSet rs_ = DatabaseHolder.getDatabaseWrapper().query(
							"SELECT symbol FROM symbol where notes IS NOT NULL");
				while (rs_.next()) {
					dbSymbols.add(rs_.getString("symbol"));
				}
				rs_.close();
				boolean dbValid = true;
				// Equal size plus every listed symbol being found in the database counts as a
				// match, and the update is skipped.
				if (dbSymbols.size() != symbolList.size())
					dbValid = false;
				if (dbValid) { // Same size, check each symbol
					for (String name_ : symbolList) {
						if (!dbSymbols.contains(name_)) {
							dbValid = false;
							break;
						}
					}
				}
				if (!dbValid) {
					// Clear the notes of symbols which are not in the list
					StringBuilder builder = new StringBuilder();
					// Builds the quoted, comma-separated NOT IN list; for A and O'B it yields
					// 'A','O''B', and every other symbol with notes has them set to NULL.
					for (String name_ : symbolList) {
						if (builder.length() > 0)
							builder.append(",");
						// quotes inside a symbol are doubled for the SQL literal
						builder.append("'").append(String.valueOf(name_).replace("'", "''")).append("'");
					}
					SqliteWrapper _fetchWrapper = DatabaseProvider.getInstance().getSqlDb();
	                String sql = "update symbol set notes = NULL where symbol not in ("+builder.toString()+")";
	                // A failed update is only logged; the set, property and event below still
	                // follow.
	                try {
	                	long updated = _fetchWrapper.executeUpdate(sql);
	                	Log.i("AllNotesDocument", "Removed notes for symbols which have no notes, updated:"+updated);
	                }
	                catch (Exception ex) {
	                	Log.e("AllNotesDocument", "Exception updating symbol to remove notes", ex);
	                }
				}
			}
			// update hash set
			synchronized(this) {
				// Replaced under the instance lock so getContents never serializes a half-filled
				// set.
				noteSymbols.clear();
				noteSymbols.addAll(symbolList);
			}
			// Save document
	        AppProperties.setString("AllNotesDocument", contents);
	        // post event
			EventBus.getInstance().publish("AllNotesDocument"+".changed", null, null);
		}

		return true;
	}

	@Override
	public boolean handleChange(HashMap change) {
		return false;
	}

	public void addSymbol(String symbolName) {
		synchronized(this) {
			// Saves and posts only when membership changes, so a repeated add costs nothing;
			// neither this nor removeSymbol publishes the changed event.
			if (!noteSymbols.contains(symbolName)) {
				noteSymbols.add(symbolName);
				// Save document
	            AppProperties.setString("AllNotesDocument", JsonConverter.serialize(noteSymbols));
	          	CloudSync.getInstance().postNotesAsync();
			}
		}
	}

	public void removeSymbol(String symbolName) {
		synchronized(this) {
			if (noteSymbols.contains(symbolName)) {
				noteSymbols.remove(symbolName);
				// Save document
	            AppProperties.setString("AllNotesDocument", JsonConverter.serialize(noteSymbols));
	          	CloudSync.getInstance().postNotesAsync();
			}
		}
	}

}
