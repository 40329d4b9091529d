/*
 * Models one price alert on a symbol, maps it to and from rows of the symbolpricealert SQLite
 * table, and tests live prices against it. The constructor derives an upper and a lower trigger
 * price from the type, the threshold string arg and the reference-price string ref, which
 * isTriggeredBy then compares with a price. Rows are addressed by buildKey, a string made from
 * symbol, arg, type and, for relative types, ref; lookup, save, delete, markTriggered and
 * setObjectId all use that key. Every database method synchronizes on
 * DatabaseHolder.getDatabase(), and each SQL statement can be overridden through AppProperties,
 * with the inline text as the default.
 */
package alerts;

import android.util.Log;

import db.sqlite.SqliteResultSet;

import com.fennevel.StockSpyApp;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.feed.AppProperties;
import app.feed.DatabaseHolder;
import app.feed.DatabaseProvider;

import app.util.CalendarHolder;

/**
 * Raw Comparable: compareTo casts its argument, so comparing with a non-PriceAlert throws
 * ClassCastException.
 */
public class PriceAlert implements Comparable {    
    public static String triggeredNotificationChannel = "PriceAlertsTriggeredNotification";
    /**
     * Event name that AlertFragment publishes new alerts under.
     */
    public static String alertAddedAction = "AlertAdded";


    /**
     * Uses the app locale and the default NumberFormat rules, so 12.34567 becomes "12.346" (at
     * most three fraction digits), with grouping separators in large values.
     */
    public static String formatNumber(double s) {
        NumberFormat format = NumberFormat.getInstance(CalendarHolder.getLocale());
        return format.format(s);
    }

    /**
     * Declaration order is the primary sort order in compareByTypeAndValue, and fromCursor maps
     * the stored type column back with valueOf, so renaming a constant makes existing rows fail to
     * load.
     */
    public enum AlertType {
        PERCENT,
        PERCENT_UP,
        PERCENT_DOWN,
        ABOVE,
        BELOW,
        CHANGE
    }


    /**
     * A triggeredTime of 0, which saveToDatabase writes, becomes a null triggered date; an unknown
     * type string makes valueOf throw, which the callers' catch blocks absorb.
     */
    private static PriceAlert fromCursor(SqliteResultSet rs) {
        String objid = rs.getString("objectid");
        String type = rs.getString("type");
        String symbol = rs.getString("symbol");
        String arg = rs.getString("arg");
        String ref = rs.getString("ref");
        long created = rs.getLong("createdTime");
        long triggered = rs.getLong("triggeredTime");

        Date triggeredDate = null;
        if (triggered != 0) {
            triggeredDate = new Date(triggered);
        }
        return new PriceAlert(symbol, arg, ref, PriceAlert.AlertType.valueOf(type), new Date(created), triggeredDate, objid);
    }

    /**
     * Returns null both when no row has the key and when the query fails.
     */
    public static PriceAlert findByKey(String alertKey) {
        PriceAlert alert = null;
        synchronized(DatabaseHolder.getDatabase()) {
            try {
                String sql = AppProperties.getStringOrDefault(
                        "PriceAlert.loadAlertForKeySql",
                        "SELECT alertKey,objectid,type,symbol,arg,ref,createdTime,triggeredTime FROM " +
                                "symbolpricealert WHERE alertKey=? ORDER BY createdTime DESC");

                SqliteResultSet rs = DatabaseHolder.getDatabaseWrapper().query(sql, alertKey);
                try {
                    // Only the first row is read, which with the descending order is the newest
                    // one for the key.
                    if (rs.next()) {
                        alert = PriceAlert.fromCursor( rs );
                    }
                } finally {
                    // Closed in finally so the cursor is released even if fromCursor throws.
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return alert;
        }
    }
    /**
     * Returns only the untriggered alerts, newest first; the triggered ones are loaded and then
     * discarded.
     */
    public static List loadAlertsForSymbol(String symbol)  {
        List<PriceAlert> list = new ArrayList<PriceAlert>();
        List<PriceAlert> triggered = new ArrayList<PriceAlert>();
        PriceAlert.loadAlertsInto(symbol, list, triggered);
        return list;
    }

    /**
     * Appends to the caller's lists without clearing them: rows with a triggered date go to
     * triggered, the rest to list. On an exception, rows read before the failure stay in the
     * lists.
     */
    public static void loadAlertsInto(String symbol, List<PriceAlert> list, List<PriceAlert> triggered)  {
        synchronized(DatabaseHolder.getDatabase()) {
            try {
                String sql = AppProperties.getStringOrDefault(
                        "PriceAlert.loadAlertsSql",
                        "SELECT alertKey,objectid,type,symbol,arg,ref,createdTime,triggeredTime FROM " +
                        "symbolpricealert WHERE symbol=? ORDER BY createdTime DESC");

                SqliteResultSet rs = DatabaseHolder.getDatabaseWrapper().query(sql, symbol);
                try {
                    while (rs.next()) {
                        PriceAlert alert = PriceAlert.fromCursor( rs );
                        if (alert.getTriggeredDate() != null) {
                            triggered.add(alert);
                        } else {
                            list.add(alert);
                        }
                    }
                } finally {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * arg is the threshold as entered (a percent, a change amount or a price) and ref is the
     * reference price; the Double fields cache their lazily parsed values.
     */
    final String arg;
    Double argNumber;
    final String ref;
    Double refNumber;
    final String symbol;
    final AlertType type;

    private Date createdDate;
    private Date triggeredDate;

    /**
     * Filled once by the constructor; null means the alert has no bound on that side.
     */
    Double upperTrigger = null;
    Double lowerTrigger = null;

    private String objectId;

    // objectId is not part of the alert key, so it does not decide whether two alerts are equal.
    public PriceAlert(String symbol, String arg, String ref, AlertType type, Date created, Date triggered, String objectId) {
        this.symbol = symbol;
        this.arg = arg;
        this.ref = ref;
        this.type = type;
        this.createdDate = created;
        this.triggeredDate = triggered;
        this.objectId = objectId;
        // Computing the triggers here parses arg and ref immediately, so their cached numbers are
        // set when construction finishes.
        upperTrigger = computeUpperTrigger();
        lowerTrigger = computeLowerTrigger();
    }

    private Double percentAboveValue() {
        // For arg 5 and ref 200: (5 + 100) / 100 = 1.05, times 200 gives 210.
        double a = (getArgNumber() + 100) / 100;
        return a * getRefNumber();
    }

    private Double percentBelowValue() {
        // For arg 5 and ref 200: 0.95 × 200 = 190; an arg above 100 gives a negative price.
        double a = (100.0 - getArgNumber()) / 100;
        return a * getRefNumber();
    }

    /**
     * PERCENT_DOWN and BELOW have no upper bound and get null.
     */
    public Double computeUpperTrigger() {
        switch( type ) {
            case PERCENT:
            case PERCENT_UP:
                return percentAboveValue();

            case CHANGE:
                // For ref 200 and arg 3 the upper bound is 203, and computeLowerTrigger gives 197.
                return getRefNumber() + getArgNumber();

            case ABOVE:
                return getArgNumber();
        }
        return null;
    }

    /**
     * PERCENT_UP and ABOVE have no lower bound and get null.
     */
    public Double computeLowerTrigger() {
        switch( type ) {
            case PERCENT:
            case PERCENT_DOWN:
                return percentBelowValue();

            case CHANGE:
                return getRefNumber() - getArgNumber();

            case BELOW:
                return getArgNumber();
        }
        return null;
    }

    @Override
    public int compareTo(Object other) {
        return compareByTypeAndValue((PriceAlert)other);
    }

    /**
     * Sorts first by enum position, then within a type: relative types by ref and then arg,
     * absolute types by arg alone; two CHANGE alerts with ref 200 and args 3 and 5 compare as -1.
     */
    public int compareByTypeAndValue(PriceAlert other) {
        if (type.ordinal() < other.type.ordinal()) return -1;
        if (type.ordinal() > other.type.ordinal()) return 1;
        if (type.ordinal() == other.type.ordinal()) {
            switch (type) {
                case PERCENT:
                case PERCENT_UP:
                case PERCENT_DOWN:
                case CHANGE:
                    int v = getRefNumber().compareTo(other.getRefNumber());
                    if (v == 0) {
                        v = getArgNumber().compareTo(other.getArgNumber());
                    }
                    return v;

                case ABOVE:
                case BELOW:
                    // If the alerts are the same type, then compare on the Arg value, smallest to largest
                    return getArgNumber().compareTo(other.getArgNumber());
            }
        }
        return 0;
    }

    /**
     * True only when at least one row with this alert's key was removed; zero rows or an exception
     * give false.
     */
    public boolean deleteFromDatabase() {
        synchronized(DatabaseHolder.getDatabase()) {
            boolean deletedSuc = false;
            try {
                String sql = AppProperties.getStringOrDefault(
                        "PriceAlert.deleteSql",
                        "DELETE FROM symbolpricealert WHERE alertKey=?");

                long rowCount = DatabaseProvider.getInstance().getSqlDb().executeUpdate(sql, buildKey());

                if (rowCount == 0) {
                    Log.i("PriceAlert", "FAILED, No alerts deleted. Duplicate key?");
                } else {
                    Log.i("PriceAlert", "Success, deleted alert count " + rowCount);
                    deletedSuc = true;
                }
            } catch (Exception ex) {
                Log.e("PriceAlert", "Failied saveAlert with exception", ex);
            }
            return deletedSuc;
        }
    }

    /**
     * Built from the stored strings, so numbers appear exactly as saved rather than re-parsed.
     */
    public String describe() {
        switch( type ) {
            case PERCENT:
                return "Over ± " + arg + "% price change from " + ref;

            case PERCENT_UP:
                return "Over " + arg + "% price increase from " + ref;

            case PERCENT_DOWN:
                return "Over " + arg + "% price decrease from " + ref;

            case ABOVE:
                return "Trade above " + arg;

            case BELOW:
                return "Trade Below " + arg;

            case CHANGE:
                return "± Price Change " + arg + " from " + ref;
        }
        return "";
    }

    /**
     * Symbol "XYZ", arg "5", ref "200" and PERCENT give "XYZ:5:200:PERCENT", while ABOVE with arg
     * "210" gives "XYZ:210:ABOVE"; ref is left out for ABOVE and BELOW, so those collide whenever
     * symbol, arg and type match.
     */
    public String buildKey() {
        switch( type ) {
            case PERCENT:
            case PERCENT_UP:
            case PERCENT_DOWN:
            case CHANGE:
                return symbol +":"+ arg +":"+ ref +":"+ type.toString();

            case ABOVE:
            case BELOW:
                return symbol +":"+ arg +":"+ type.toString();
        }
        return null;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * Parsed on first use and cached; a null ref yields 0.0.
     */
    public Double getRefNumber() {
        if (refNumber == null) {
            refNumber = parseNumber(ref);
        }
        return refNumber;
    }


    // Create a HashMap with the alert fields
    public HashMap toNoteData() {
        // The map always carries symbol, noteType, token, above, below and arg; objid is added
        // whenever objectId is non-null, including the empty string AlertFragment uses.
        HashMap fields = new HashMap();
        fields.put("symbol", symbol);
        if (objectId != null) {
            fields.put("objid", objectId);
        }
        fields.put("noteType", getTypeName());
        fields.put("token", StockSpyApp.getInstance().getFcmToken());

        // Preset to empty strings so every key is present even for types that fill only some of
        // them.
        fields.put("above", "");
        fields.put("below", "");
        fields.put("arg", "");

        switch (type) {
            case PERCENT:
                fields.put("above", formatNumber(percentAboveValue()));
                fields.put("below", formatNumber(percentBelowValue()));
                fields.put("arg", getArg());
                break;

            case PERCENT_UP:
                fields.put("above", formatNumber(percentAboveValue()));
                fields.put("arg", getArg());
                break;

            case PERCENT_DOWN:
                fields.put("below", formatNumber(percentBelowValue()));
                fields.put("arg", getArg());
                break;

            case CHANGE:
                fields.put("above", formatNumber(getRefNumber() + getArgNumber()));
                fields.put("below", formatNumber(getRefNumber() - getArgNumber()));
                fields.put("arg", getArg());
                break;

            case ABOVE:
                // ABOVE and BELOW send the stored arg string unchanged as the bound and leave
                // "arg" empty.
                fields.put("above", getArg());
                break;

            case BELOW:
                fields.put("below", getArg());
                break;
        }
        return fields;
    }

    public Date getTriggeredDate() {
        return triggeredDate;
    }

    public String getTypeName() {
        return type.name();
    }

    public Double getArgNumber() {
        if (argNumber == null) {
            argNumber = parseNumber(arg);
        }
        return argNumber;
    }

    public String getArg() {
        return arg;
    }

    // Test the alert values to see if this alert has been triggered.
    public boolean isTriggeredBy(double symbolPrice) {
        // Both bounds are inclusive: for PERCENT with ref 200 and arg 5, prices of 210 or more and
        // 190 or less trigger, while 200 does not.
        if (upperTrigger != null && symbolPrice >= upperTrigger) {
            return true;
        } else {
            if (lowerTrigger != null && symbolPrice <= lowerTrigger) {
                return true;
            }
        }
        return false;
    }

    // Save an Alert record to the database.
    // Before saving, lookup the alert in the database. If present, return an error message.
    public String saveToDatabase() {
        // Returns null on success and otherwise a user-facing message.
        String errorMsg = null;
        // A duplicate key is reported before any insert is attempted.
        PriceAlert existingAlert = findByKey(buildKey());
        if (existingAlert != null) {
            Log.i("PriceAlert", "FAILED, Alert already exists!");
            return "Alert already exists";
        }
        synchronized(DatabaseHolder.getDatabase()) {
            try {
                // endTransaction in the finally block closes the transaction on every path;
                // setTransactionSuccessful is reached only when executeUpdate does not throw.
                DatabaseProvider.getInstance().getDatabase().beginTransaction();

                String sql = AppProperties.getStringOrDefault(
                        "PriceAlert.insertSql",
                        "insert into symbolpricealert " +
                                "(alertKey,type,symbol,arg,ref,createdTime,triggeredTime,objectid) " +
                                "values (?,?,?,?,?,?,?,?)");

                long rowCount = DatabaseProvider.getInstance().getSqlDb().executeUpdate(sql,
                        buildKey(), type.name(), symbol, arg, ref, createdDate.getTime(),  0, objectId);

                if (rowCount == 0) {
                    Log.i("PriceAlert", "FAILED, No alerts inserted. Duplicate key?");
                    errorMsg = "Failed to save alert";

                } else {
                    Log.i("PriceAlert", "Success, Inserted alert count " + rowCount);
                }
                DatabaseProvider.getInstance().getDatabase().setTransactionSuccessful();
            } catch (Exception ex) {
                Log.e("PriceAlert", "Failied saveAlert with exception", ex);
                errorMsg = "An error occurred while saving the alert";
            } finally {
                DatabaseProvider.getInstance().getDatabase().endTransaction();
            }
            return errorMsg;
        }
    }

    public boolean markTriggeredNow() {
        return markTriggered(new Date());
    }

    /**
     * Writes the time in milliseconds to the row with this key; this object's triggeredDate field
     * is not changed.
     */
    public boolean markTriggered(Date triggered) {
        synchronized(DatabaseHolder.getDatabase()) {
            boolean changedRowCount = false;
            try {
                String sql = AppProperties.getStringOrDefault(
                        "PriceAlert.saveTriggeredSql",
                        "UPDATE symbolpricealert set triggeredTime=? WHERE alertKey=?");                

                changedRowCount = DatabaseProvider.getInstance().getSqlDb().execute(sql,
                        triggered.getTime(), buildKey());
            } catch (Exception ex) {
                Log.e("PriceAlert", "Failied saveAlert with exception", ex);
            }
            return changedRowCount;
        }
    }
    /**
     * The field is assigned before the update runs, so it keeps the new id even if the database
     * write fails.
     */
    public boolean setObjectId(String objectId) {
        this.objectId = objectId;
        synchronized(DatabaseHolder.getDatabase()) {
            boolean changedRowCount = false;
            try {
                String sql = AppProperties.getStringOrDefault(
                        "PriceAlert.updateObjIDSql",
                        "UPDATE symbolpricealert set objectid=? WHERE alertKey=?");                

                changedRowCount = DatabaseProvider.getInstance().getSqlDb().execute(sql,
                        objectId, buildKey());
            } catch (Exception ex) {
                Log.e("PriceAlert", "Failied saveAlert with exception", ex);
            }
            return changedRowCount;
        }
    }

    /**
     * Parses with the app locale, so "2,5" is 2.5 where a comma is the decimal separator;
     * NumberFormat.parse reads only a leading number, so "12abc" gives 12, and null or unparseable
     * text gives 0.0.
     */
    public Double parseNumber(String s) {
        if (s == null) {
            return new Double(0.0);
        }
        try {
            NumberFormat format = NumberFormat.getInstance(CalendarHolder.getLocale());
            Number number = format.parse(s);
            return number.doubleValue();

        } catch (NumberFormatException ex) {
        } catch (ParseException ex) { }
        return new Double(0.0);
    }
}
