package db.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;

/**
 * Synchronized wrapper around an {@link SQLiteDatabase} with a cache of compiled statements.
 */
public class SqliteWrapper {
	/**
	 * A cache of statements for SQLiteDatabase.
	 */
	private HashMap statementCache;
	private SQLiteDatabase database;
	public SqliteWrapper (SQLiteDatabase database) {
		super();
		this.database = database;
	}

	/**
	 * Bind objects to a {@link SQLiteStatement}.
	 */
	private void bindArguments (SQLiteStatement stmt, Object[] args) {
		// With null args nothing is bound, so every parameter stays NULL after the clear.
		if (args == null) {
			return;
		}

		// Bind indexes are 1-based.
		int index = 0;
		for (Object arg : args) {
			index++;
			if (arg == null) {
				stmt.bindNull(index);
			} else if (arg instanceof String) {
				stmt.bindString(index, (String) arg);
			} else if (arg instanceof Double || arg instanceof Float) {
				stmt.bindDouble(index, ((Number) arg).doubleValue());
			} else if (arg instanceof Integer || arg instanceof Long) {
				stmt.bindLong(index, ((Number) arg).longValue());
			} else if (arg instanceof Date) {
				stmt.bindDouble(index, ((Date) arg).getTime());
			} else {
				// Any other type, Boolean included, is bound as its toString text.
				stmt.bindString(index, arg.toString());
			}
		}
	}

	/**
	 * Prepares a statement for a query, utilizing a cached {@link SQLiteStatement}.
	 */
	private SQLiteStatement prepareStatement (String query, Object... args) {

		// Only called while holding the database lock, which also guards the unsynchronized cache.
		SQLiteStatement stmt;

		HashMap cache = getStatementCache();
		// Keyed by exact query text, so the same SQL reuses one compiled statement.
		stmt = (SQLiteStatement) cache.get(query);

		if (stmt == null) {
			stmt = (SQLiteStatement) database.compileStatement(query);
			cache.put(query, stmt);
		}
		// Reset the statement for clean state, and bind new arguments.
		stmt.clearBindings();
		bindArguments(stmt, args);

		return stmt;
	}

	/**
	 * Get a statement cache for use in {@link #prepareStatement(String, Object...)}.
	 */
	private HashMap getStatementCache () {
		if (statementCache == null) {
			statementCache = new HashMap();
		}
		return statementCache;
	}

	public boolean beginTransaction () {
		// All calls lock the same database object, so they run one at a time.
		synchronized (database) {
			// Deferred means SQLite takes locks only at the first read or write.
			database.execSQL("BEGIN DEFERRED TRANSACTION;");
		}
		return true;
	}

	public boolean commitTransaction () {
		synchronized (database) {
			database.execSQL("COMMIT;");
		}
		return true;
	}

	public long insert (String query, Object... args) {

		long lastInsertRowId = -1;
		synchronized (database) {

			SQLiteStatement stmt = prepareStatement(query, args);

			try {
				// Execute insert statement.
				lastInsertRowId = stmt.executeInsert();
			} catch (Exception e) {

				Log.i("STD", "No Rows inserted", e);
			}

		}
		return lastInsertRowId;
	}

	public long executeInsert (String query, Object... args) {
		return insert(query, args);
	}

	public SqliteResultSet executeQuery (String query, Object... args) {
		return query(query, args);
	}

	/**
	 * Returns the number of rows changed.
	 */
	public long executeUpdate (String query, Object... args) {
		synchronized (database) {
			return prepareStatement(query, args).executeUpdateDelete();
		}
	}

	public boolean execute (String query, Object... args) {
		return execute2(query, args);
	}

	public SqliteResultSet query (String query, Object... args) {

		synchronized (database) {
			final String[] stringArgs = toStringArgs(args);

			// The caller owns the cursor and must close the result set.
			Cursor cursor = database.rawQuery(query, stringArgs);
			return new SqliteResultSet(cursor);
		}
	}

	public boolean execute2 (String query, Object... args) {

		synchronized (database) {
			// Prepare statement.
			SQLiteStatement stmt = prepareStatement(query, args);
			// Execute statement.
			stmt.execute();
		}

		return true;
	}

	public boolean executeRaw (String query, Object... args) {
		synchronized (database) {
			database.execSQL(query, toStringArgs(args));
		}
		return true;
	}

	/**
	 * Args must not be null; a null element becomes an empty string, a Date its epoch millis.
	 */
	public String[] toStringArgs (Object... args) {

		String[] stArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {

			if (args[i] instanceof Date) {
				stArgs[i] = Long.toString(((Date) args[i]).getTime());
			} else if (args[i] instanceof Boolean) {
				stArgs[i] = (Boolean) args[i] ? "TRUE" : "FALSE";
			} else {
				stArgs[i] = args[i] == null ? "" : args[i].toString();
			}
		}
		return stArgs;
	}
	/** Metodos de delegación adicionales No podemos Heredar de SqliteDatabase
	 * porque es final.
	 */

	public boolean isOpen () {
		return true;
	}

	public void setTracing (boolean b) {

	}

	public boolean rollbackTransaction () {
		synchronized (database) {
			database.execSQL("ROLLBACK;");
		}
		return true;

	}
}
