/*
 * Opens the app's single SQLite database through an SQLiteOpenHelper and hands out both the raw
 * SQLiteDatabase and an SqliteWrapper around it. getInstance builds one shared instance on first
 * use, opens the database through initialize, and then turns on tracing in the wrapper. Getting
 * the helper's writable database is the step that runs the nested helper's onCreate for a new file
 * or onUpgrade for an older schema version. So the schema is in place before any caller receives
 * the wrapper.
 */
package app.feed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fennevel.StockSpyApp;

import db.sqlite.SqliteWrapper;

public class DatabaseProvider
{
	/**
	 * Shared instance, created and opened lazily in getInstance under the class lock.
	 */
	private static DatabaseProvider instance;
	/**
	 * Wrapper returned by openDatabase; it stays null until initialize has run.
	 */
	private SqliteWrapper sqlDb;
	private DatabaseHelper helper;
	/**
	 * Raw handle from the helper; the wrapper in sqlDb is built around this same object.
	 */
	private SQLiteDatabase database;

	/**
	 * Creates the schema for a new database file and migrates older files, driven by the version
	 * number passed to the superclass.
	 */
	private static class DatabaseHelper
		extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			// 22000 is the schema version: a file stored with a lower version goes through
			// onUpgrade, and a file with no stored version goes through onCreate.
			super(context, "stockspydb.sqlite", null, 22000);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE feed (" + "   feedid INTEGER PRIMARY KEY AUTOINCREMENT," + "   version int(10) NOT NULL default '0'," + "   createdtime INTEGER," + "   lastUpdated INTEGER," + "   feedTemplateId INTEGER," + "   name varchar(100)," + "   pubDate INTEGER," + "   color INTEGER default '0'," + "   feedurl text NOT NULL," + "   feedImageUrl text" + " )");
			db.execSQL("CREATE TABLE IF NOT EXISTS feedTemplate (" + "  feedTemplateId INTEGER PRIMARY KEY AUTOINCREMENT," + "   template," + "  activeExchanges NOT NULL default ''," + "  name NOT NULL default '0'," + "  color INTEGER default '0'," + " dynamic, templateCode, templateVersion, purgeOldVersionItems," + "  autoSync NOT NULL default 1);");
			db.execSQL("CREATE TABLE IF NOT EXISTS linkTemplate (" + "  linkTemplateId INTEGER PRIMARY KEY AUTOINCREMENT," + "   ordinal INTEGER," + "   template," + "  activeExchanges NOT NULL default ''," + "  name NOT NULL default '0');");
			db.execSQL("CREATE TABLE IF NOT EXISTS link (" + " linkId INTEGER PRIMARY KEY AUTOINCREMENT," + "  ordinal INTEGER," + "  symbolId INTEGER," + "  name," + " url );");
			db.execSQL("CREATE TABLE feednewsitems (" + "   feednewsid INTEGER PRIMARY KEY AUTOINCREMENT," + "    feedid int(11) NOT NULL default '0'," + "   version int(10) NOT NULL default '0'," + "   newsitemid int(11) NOT NULL default '0'," + "   duplicateid int(11) NOT NULL default '0'" + " )");
			db.execSQL("CREATE TABLE newsitem (" + "   newsItemId INTEGER PRIMARY KEY AUTOINCREMENT," + "   newsdesc text," + "   title varchar(255) NOT NULL default ''," + "   pubdate INTEGER NOT NULL," + "   url text NOT NULL," + "   read BOOL default FALSE" + " )");
			// The unique name with ON CONFLICT REPLACE makes this a name/value store, so inserting
			// a name that already exists replaces its row instead of failing.
			db.execSQL("CREATE TABLE ssProperties (" + "  name varchar(255) NOT NULL default '' " + "CONSTRAINT ssProperties_name_unique UNIQUE ON CONFLICT REPLACE," + "  value varchar(255) NOT NULL default ''" + ");");
			db.execSQL("CREATE TABLE symbol (" + "   symbolid INTEGER PRIMARY KEY AUTOINCREMENT," + "   symbol varchar(100) NOT NULL default ''," + "   companyname varchar(100) default ''," + "   exchangeName varchar(100) default ''," + "   price REAL," + "   change REAL," + "   volume INTEGER," + "   avgVolume INTEGER," + "   lastUpdated INTEGER," + "   open REAL," + "   high REAL," + "   low REAL," + "   notes," + "   lastTradeDate INTEGER " + ", companyWebsite varchar(100)" + ")");
			db.execSQL("CREATE TABLE IF NOT EXISTS symbolgroup (" + "  groupid INTEGER PRIMARY KEY AUTOINCREMENT," + "   name NOT NULL default ''," + "   symbolorder," + "  seqno INTEGER);");
			db.execSQL("CREATE TABLE symbolfeed (" + "   symbolid int(11) NOT NULL default '0'," + "   feedid int(11) NOT NULL default '0'" + " )");
			// These unique indexes on feed url, news url, symbol code and the feed/news and
			// symbol/feed pairs make a second row with the same key violate a constraint.
			db.execSQL("CREATE UNIQUE INDEX feed_feedurl ON feed (feedurl)");
			db.execSQL("CREATE INDEX feedidIndex ON feednewsitems (feedid)");
			db.execSQL("CREATE UNIQUE INDEX feednewsitems_compkey ON feednewsitems (feedid,newsitemid)");
			db.execSQL("CREATE UNIQUE INDEX newsitem_urlindex ON newsitem (url)");
			db.execSQL("CREATE INDEX newsitemidIndex ON feednewsitems (newsitemid)");
			db.execSQL("CREATE UNIQUE INDEX symbol_key ON symbol (symbol)");
			db.execSQL("CREATE UNIQUE INDEX symbolfeed_key ON symbolfeed (symbolid,feedid)");
			db.execSQL("CREATE INDEX symbolfeed_newsitemid ON symbolfeed (feedid)");
			db.execSQL("CREATE INDEX symbolfeed_version ON symbolfeed (symbolid)");
			db.execSQL("CREATE INDEX versionIndex ON feednewsitems (version)");
			db.execSQL("CREATE TABLE IF NOT EXISTS trade (" + "  tradeid INTEGER PRIMARY KEY AUTOINCREMENT," + "   groupid INTEGER ," + "   symbolid INTEGER ''," + "   date INTEGER," + "   type," + "  quantity," + "  price," + "  commission," + "  notes);");
			db.execSQL("CREATE INDEX IF NOT EXISTS groupidIndex ON trade (groupid);");
			db.execSQL("CREATE INDEX IF NOT EXISTS symbolidIndex ON trade (symbolid);");
			// New databases get the same trade, splits and alert changes that onUpgrade applies to
			// older files, so both paths end with these tables and columns.
			db.execSQL("ALTER TABLE symbol ADD COLUMN splits;");
			db.execSQL("ALTER TABLE symbol ADD COLUMN splitscachetime;");
			db.execSQL("CREATE TABLE IF NOT EXISTS symbolpricealert (" + "  alertKey PRIMARY KEY," + "  objectid," + "  type," + "  symbol," + "  arg," + "  ref," + "  createdTime INTEGER," + "   triggeredTime INTEGER " + ");");
			db.execSQL("CREATE INDEX IF NOT EXISTS symbolpricealertSymbol ON symbolpricealert (symbol);");
			db.execSQL("CREATE INDEX IF NOT EXISTS symbolpricealertObjectid ON symbolpricealert (objectid);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w("STD", "Upgrading database from version " + oldVersion + " to " + newVersion + " path " + db.getPath());
			// Each block is tested on its own, so an older file runs every later block in order;
			// for example, oldVersion 19500 skips this block and runs the 20000, 21001 and 22000
			// blocks.
			if (oldVersion<19000)
			{
				db.execSQL("CREATE TABLE IF NOT EXISTS trade (" + "  tradeid INTEGER PRIMARY KEY AUTOINCREMENT," + "   groupid INTEGER ," + "   symbolid INTEGER ''," + "   date INTEGER," + "   type," + "  quantity," + "  price," + "  commission," + "  notes);");
				db.execSQL("CREATE INDEX IF NOT EXISTS groupidIndex ON trade (groupid);");
				db.execSQL("CREATE INDEX IF NOT EXISTS symbolidIndex ON trade (symbolid);");
				db.execSQL("ALTER TABLE symbol ADD COLUMN splits;");
				db.execSQL("ALTER TABLE symbol ADD COLUMN splitscachetime;");
			}
			if (oldVersion<20000)
			{
				db.execSQL("ALTER TABLE feedTemplate ADD COLUMN dynamic;");
				db.execSQL("ALTER TABLE feedTemplate ADD COLUMN templateCode;");
				db.execSQL("ALTER TABLE feedTemplate ADD COLUMN templateVersion;");
				db.execSQL("ALTER TABLE feedTemplate ADD COLUMN purgeOldVersionItems;");
				db.execSQL("ALTER TABLE feedTemplate ADD COLUMN autoSync NOT NULL default 1;");
			}
			if (oldVersion<21001)
			{
				db.execSQL("CREATE TABLE IF NOT EXISTS symbolpricealert (" + "  alertKey PRIMARY KEY," + "  objectid," + "  type," + "  symbol," + "  arg," + "  ref," + "  createdTime INTEGER," + "   triggeredTime INTEGER " + ");");
				db.execSQL("CREATE INDEX IF NOT EXISTS symbolpricealertSymbol ON symbolpricealert (symbol);");
				db.execSQL("CREATE INDEX IF NOT EXISTS symbolpricealertObjectid ON symbolpricealert (objectid);");
			}
			if (oldVersion<22000)
			{
				db.execSQL("ALTER TABLE symbol ADD COLUMN notes;");
			}
		}
	}

	/**
	 * The class lock is held for the whole check-and-create, so concurrent first callers get one
	 * instance that has already been opened.
	 */
	public static DatabaseProvider getInstance()
	{
		synchronized (DatabaseProvider.class)
		{
			if (instance==null)
			{
				instance = new DatabaseProvider();
				instance.initialize();
				// This runs after initialize because getSqlDb returns null until openDatabase has
				// returned.
				instance.getSqlDb().setTracing(true);
			}
		}
		return instance;
	}

	public DatabaseProvider()
	{

	}

	/**
	 * Each call builds a new helper on the application instance and replaces the helper and
	 * database fields; getWritableDatabase is the call that triggers onCreate or onUpgrade.
	 */
	public SqliteWrapper openDatabase() 
	{
		
		helper = new DatabaseHelper(StockSpyApp.getInstance());
		database = helper.getWritableDatabase();
		Log.w("SSDatabase", "Opened database at path " + database.getPath());
		database.execSQL("PRAGMA synchronous = OFF;");  // no fsync()
		database.getPath();
	
		return new SqliteWrapper(database);
	}

	/**
	 * Initializes the database. 
	 */
	public void initialize()
	{
		sqlDb = openDatabase();
		// A closed wrapper is only logged and sqlDb still keeps it, so callers must check isOpen
		// themselves.
		if (!getSqlDb().isOpen())
		{
			Log.i("StdLog","Could not open db.");
		}
	}

	/**
	 * Raw handle from the latest openDatabase call; null before initialize.
	 */
	public SQLiteDatabase getDatabase()
	{
		return database;
	}

	public SqliteWrapper getSqlDb()
	{
		return sqlDb;
	}
}
