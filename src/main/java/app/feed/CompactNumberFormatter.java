/*
 * Formats numbers in short form with a K, M or B suffix and at most two decimals.
 */
package app.feed;

import java.text.DecimalFormat;

public class CompactNumberFormatter {
  private DecimalFormat formatter;

  public CompactNumberFormatter() {
    setFormatter(new DecimalFormat());
    formatter.setMaximumFractionDigits(2);
  }

  public DecimalFormat getFormatter() {
    return formatter;
  }

  public String formatCompact(double src) {
    double value = Math.abs(src);

    String suffix = "";
    int divisor = 1;

    // Thresholds test the magnitude strictly, but the signed value is divided: -2,500,000 gives
    // "-2.5M", while exactly 1000 stays unscaled without a suffix.
    if (value > 1E09) {
      suffix = "B";
      divisor = 1000000000;
    } else if (value > 1E06) {
      suffix = "M";
      divisor = 1000000;
    } else if (value > 1000.0) {
      suffix = "K";
      divisor = 1000;
    }

    return getFormatter().format(new Double(src / divisor)) + suffix;
  }

  public void setFormatter(DecimalFormat formatter) {
    this.formatter = formatter;
  }
}
