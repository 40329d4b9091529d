/*
 * Wraps an Android Cursor and reads its columns by name through a map from lower-cased column
 * names to indexes, built lazily on the first named read. Each named getter resolves the index
 * with findColumnIndex and returns 0, 0.0 or null when the column is absent. next advances the
 * cursor inside a trace section and logs when run on the main thread. close logs result sets left
 * open over 200 ms, then closes the cursor.
 */
package db.sqlite;

import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.os.Trace;

import app.core.NumberUtils;
import app.data2.Logger2;

import java.util.Date;
import java.util.HashMap;

public class SqliteResultSet {
	private long creationTime;
	private Cursor cursor;
	private boolean columnIndexesLoaded;
	private HashMap columnIndexes;
	public SqliteResultSet (Cursor cursor) {
		super();
		// Start time in milliseconds, compared in close to report result sets held open too long.
		creationTime = System.currentTimeMillis();
		this.cursor = cursor;
	}
	/** 
	 * Reads an integer column as a boolean.
	 * 
	 * @param fieldName
	 * @return {@code true} if the column value is non-zero
	 */
	
	public boolean getBoolean (String fieldName) {
		// A missing column reads as 0 through getInt, so it yields false.
		return getInt(fieldName) != 0;
	}
	
	public void close () {
		long l = System.currentTimeMillis() - creationTime;
		if (l > 200) {
			// Element 1 of a fresh stack trace is the frame that called close, so the log names
			// the caller.
			Logger2.logInfo("FMResultSet", "Result set was opened for a long time " + l + " at " + new RuntimeException().getStackTrace()[1].toString());
		}
		cursor.close();
	}
	public int findColumnIndex (String colName) {
		if (!columnIndexesLoaded) {
			loadColumnIndexes();
		}
		// Keys are stored lower-cased by loadColumnIndexes, so lookups ignore case; "UserId" finds
		// the key "userid".
		colName = colName.toLowerCase();
		Number n = (Number) columnIndexes.get(colName);
		if (n != null) {
			return NumberUtils.toInt(n);
		} else {
			Logger2.logInfo ("StdLog", String.format("Warning: I could not find the column named '%s'.", colName));
		}
		return -1;

	}
	public Date getDate (String colName) {
		if (!columnIndexesLoaded) {
			loadColumnIndexes();
		}
		int columnIdx = findColumnIndex(colName);
		if (columnIdx == -1) {
			return null;
		}
		// The column is read as a long of epoch milliseconds; getLong repeats the name lookup.
		return new Date(getLong(colName));
	}
	public double getDouble (String colName) {
		if (!columnIndexesLoaded) {
			loadColumnIndexes();
		}
		int columnIdx = findColumnIndex(colName);
		if (columnIdx == -1) {
			return 0d;
		}
		return getDoubleAt(columnIdx);
	}
	public double getDoubleAt (int idx) {
		return cursor.getDouble(idx);
	}
	public int getInt (String colName) {
		if (!columnIndexesLoaded) {
			loadColumnIndexes();
		}
		int columnIdx = findColumnIndex(colName);
		if (columnIdx == -1) {
			return 0;
		}

		return getIntAt(columnIdx);
	}
	public int getIntAt (int columnIdx) {
		return cursor.getInt(columnIdx);
	}

	public long getLong (String colName) {
		if (!columnIndexesLoaded) {
			loadColumnIndexes();
		}
		int columnIdx = findColumnIndex(colName);
		if (columnIdx == -1) {
			return 0;
		}

		return getLongAt(columnIdx);
	}
	public long getLongAt (int columnIdx) {
		return cursor.getLong(columnIdx);
	}

	public boolean next () {
		 boolean isMainThread;
		 // Looper.isCurrentThread exists only from API 23; older versions compare the current
		 // thread with the main looper's thread.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			 Looper mainLooper = Looper.getMainLooper();
			 isMainThread = mainLooper.isCurrentThread();
			 
		 }else {
			 isMainThread = Thread.currentThread()==Looper.getMainLooper().getThread();
		 }
		if (isMainThread) {
			Logger2.logInfo ("FMResultSet","WRONG THREAD");
		}	
		try {
			Trace.beginSection("FMResMove");
			// The finally block ends the trace section even when moveToNext throws.
			return cursor.moveToNext();			
		}finally {
			Trace.endSection();
		}
	}
	public void setColumnIndexes (HashMap colIndexes) {
		this.columnIndexes = colIndexes;
	}
	/**
	 * Todo: Address for case the column name is not unique as for example coming from a join, as AS a_dir, as AS b_dir.
	 */
	public void loadColumnIndexes () {
		if (columnIndexes == null) {
			setColumnIndexes(new HashMap());
		}
		int cnt = cursor.getColumnCount();
		for (int i = 0; i < cnt; i++) {
			String columnName = cursor.getColumnName(i);
			// When two columns share a name, the later index overwrites the earlier one.
			columnIndexes.put(columnName.toLowerCase(), new Integer(i));
		}
		columnIndexesLoaded = true;
	}
	public String getString (String colName) {
		if (!columnIndexesLoaded) {
			loadColumnIndexes();
		}
		int columnIdx = findColumnIndex(colName);
		if (columnIdx == -1) {
			return null;
		}
		return getStringAt(columnIdx);
	}
	public String getStringAt (int columnIdx) {
		return cursor.getString(columnIdx);
	}
}
