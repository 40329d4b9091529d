/*
 * Keeps application settings as string key/value pairs in a static in-memory map mirrored by the
 * SQLite table ssProperties. loadProperties reads every row into the map, and every getter reads
 * only the map, so stored values are visible only after that load has run. Setters and
 * removeProperty change the map at once and hand the matching INSERT or DELETE to the app's async
 * executor. All database work locks the object returned by DatabaseHolder.getDatabase().
 */
package app.feed;

import com.fennevel.StockSpyApp;

import function.Transformer;

import app.core.JsonConverter;

import app.data2.Logger2;

import db.sqlite.SqliteResultSet;

import java.util.HashMap;

public abstract class AppProperties {

  private static Boolean vendorIsAndroid;

  /**
   * Created on first use by getCache; values are strings, with objects kept as JSON text.
   */
  private static HashMap cache;

  public static String getString(String key) {
    return (String) getTransformed(key, null);
  }

  /**
   * Parses the stored JSON text on every call, so each call returns a freshly deserialized object.
   */
  public static Object getObject(String key) {
    return getTransformed(key, new Transformer() {
      @Override
      public Object transform(String o) {
        return parseValue(o);
      }
    });
  }
  

  public static void setString(final String key, final String value) {
    getCache().put(key, value);

    StockSpyApp.getInstance().executeAsync(new Runnable() {
      @Override
      public void run() {
        saveStringProperty(key, value);
      }
    });
  }

  /**
   * The map gets the JSON text at once; the background task serializes value again when it runs,
   * so changes made to value in between reach only the table.
   */
  public static void setObject(final String key, final Object value) {
    getCache().put(key, JsonConverter.serialize(value));

    StockSpyApp.getInstance().executeAsync(new Runnable() {
      @Override
      public void run() {
        saveObjectProperty(value, key);
      }
    });
  }

  /**
   * Only the exact text "true" counts as true; "TRUE" or "1" read as false.
   */
  public static boolean getBoolean(String key, boolean defaultValue) {
    String s = getStringOrDefault(key, defaultValue ? "true" : "false");

    return s.equals("true");
  }

  /**
   * Off Android the stored value is ignored and defaultValue is always returned.
   */
  public static String getStringOrDefault(String key, String defaultValue) {
    if (isAndroid()) {
      String s = getString(key);

      if (s == null) {
        return defaultValue;
      }

      return s;
    }
    else {
      return defaultValue;
    }
  }

  public static String getString(String key, String defaultValue) {
    return getStringOrDefault(key, defaultValue);
  }

  public static String getProperty_defaultValue(String key, String defaultValue) {
    return getStringOrDefault(key, defaultValue);
  }

  public static boolean isAndroid() {
    if (vendorIsAndroid == null) {
      vendorIsAndroid = new Boolean( System.getProperty("java.vendor.url").contains("android"));
    }

    return vendorIsAndroid;
  }

  /**
   * Reads the map directly without the Android check; "42" gives 42, while "4.2" prints a stack
   * trace and yields defaultValue.
   */
  public static int getInt(String key, int defaultValue) {
    String s = getString(key);

    int i = defaultValue;

    if (s != null) {
      try {
        i = Integer.valueOf(s);
      } catch (NumberFormatException ex) {
        ex.printStackTrace();
      }
    }

    return i;
  }

  public static void setBoolean(String key, boolean value)
  {
    setString(key, value ? "true" : "false");
  }

  public static void loadProperties() {
    long t1 = System.currentTimeMillis();

    int totalKeyLen = 0;
    int totalValueLen = 0;

    int count = 0;

    // Holding the database lock for the whole loop keeps the async saves from writing while rows
    // are read.
    synchronized (DatabaseHolder.getDatabase()) {
      SqliteResultSet res = DatabaseHolder.getDatabaseWrapper().query("select name, value from ssProperties");

      try {
        while (res.next()) {
          String k = res.getString("name");
          String v = res.getString("value");

          totalKeyLen += k.length();
          totalValueLen += v.length();

          count++;

          getCache().put(k, v);

          // Pairs whose key or value contains either of two provider names, in any letter case,
          // are still cached but not logged.
          String lk = k.toLowerCase();
          String lv = v.toLowerCase();

          if (!(lk.contains("yahoo") || lv.contains("yahoo") || lk.contains("google") || lv.contains("google"))) {
            Logger2.logInfo("SSprops", "SSPropInit: " + k + ", " + v);
          }
        }
      }
      finally {
        res.close();
      }
    }

    long t2 = System.currentTimeMillis();

    // Elapsed time is reported in seconds, e.g. 250 ms prints as 0.25.
    Logger2.logInfo("SSprops", "Loaded " + count + " keyLen: " + totalKeyLen + " valueLen: " + totalValueLen + " took " + ((t2 - t1) / 1000.0));
  }

  private static void saveObjectProperty(Object v, String k){
    synchronized (DatabaseHolder.getDatabase()) {
      String text = JsonConverter.serialize(v);
      DatabaseHolder.getDatabaseWrapper().execute2("INSERT INTO ssProperties (name,value) VALUES (?,?)", k, text);
    }
  }

  private static void saveStringProperty(String k, String v){
    synchronized (DatabaseHolder.getDatabase()) {
      DatabaseHolder.getDatabaseWrapper().execute2("INSERT INTO ssProperties (name,value) VALUES (?,?)", k, v);
    }
  }

  private static void deleteProperty(String key) {
    synchronized (DatabaseHolder.getDatabase()) {
      DatabaseHolder.getDatabaseWrapper().execute2("DELETE FROM ssProperties WHERE name=?", key);
    }
  }

  /**
   * A missing key returns null without calling the transformer; with a null transformer the raw
   * cached object is returned.
   */
  public static Object getTransformed(String key, Transformer transformer) {
    Object o = getCache().get(key);

    if (o != null) {
      if (transformer != null)
        return transformer.transform(o.toString());
      else
        return o;
    }

    return null;
  }

  private static Object parseValue(String s){
    return JsonConverter.deserialize(s.toString());
  }

  public static HashMap getCache() {
    if (cache == null)
      cache = new HashMap(10);
    return cache;
  }

  /**
   * The key leaves the map immediately, while the row is deleted later on the executor.
   */
  public static void removeProperty(final String s) {
    getCache().remove(s);
    StockSpyApp.getInstance().executeAsync(new Runnable() {
      @Override
      public void run() {
        deleteProperty(s);
      }
    });
  }
}
