package app.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formats with US symbols, so text reads the same whatever the device locale is. Each call
 * returns a new format, which the caller may change.
 */
public final class NumberFormats {

    private NumberFormats() {
    }

    /** Grouped, up to two decimals: 1234.5 gives "1,234.5". */
    public static DecimalFormat createDecimalFormat() {
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));
    }

    public static DecimalFormat createFormat() {
        return createDecimalFormat();
    }

    /** For a value already in percent: 12.3456 gives "12.35". */
    public static DecimalFormat getPercentFormat() {
        return createDecimalFormat();
    }
}
