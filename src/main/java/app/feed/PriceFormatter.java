/*
 * Turns prices, price changes and percentages into display strings using DecimalFormat instances
 * with fixed precisions from 1 to 6 fraction digits. Each precision has its own ThreadLocal, so
 * every thread lazily gets private formatters. getFormatterFor chooses the precision for a price
 * from the symbol's forex flag and the value's size. Percent parts use the two-digit formatter.
 * Whether grouping separators are used is read from the "PriceFormatter.groupingUsed" property
 * when a thread first creates each formatter.
 */
package app.feed;

import java.text.DecimalFormat;

public class PriceFormatter {
   /**
    * Shared entry point; the private constructor prevents other instances, and all formatter state
    * is static.
    */
   public static final PriceFormatter instance = new PriceFormatter();
   private static ThreadLocal formatter6;
   private static ThreadLocal formatter5;
   private static ThreadLocal formatter4;
   private static ThreadLocal formatter3;
   private static ThreadLocal formatter2;
   private static ThreadLocal formatter1;

   static {
      // initialValue runs on a thread's first get(), so each thread builds its own DecimalFormat
      // per precision and never shares one.
      formatter6 = new ThreadLocal() {
         @Override
         protected DecimalFormat initialValue() {
            return PriceFormatter.newFormatter(6);
         }
      };
      formatter5 = new ThreadLocal() {
         @Override
         protected DecimalFormat initialValue() {
            return PriceFormatter.newFormatter(5);
         }
      };
      formatter4 = new ThreadLocal() {
         @Override
         protected DecimalFormat initialValue() {
            return PriceFormatter.newFormatter(4);
         }
      };
      formatter3 = new ThreadLocal() {
         @Override
         protected DecimalFormat initialValue() {
            return PriceFormatter.newFormatter(3);
         }
      };
      formatter2 = new ThreadLocal() {
         @Override
         protected DecimalFormat initialValue() {
            return PriceFormatter.newFormatter(2);
         }
      };
      formatter1 = new ThreadLocal() {
         @Override
         protected DecimalFormat initialValue() {
            return PriceFormatter.newFormatter(1);
         }
      };
   }

   static DecimalFormat newFormatter(int prec) {
      return createFormatter(prec);
   }

   private PriceFormatter() {
   }

   private static DecimalFormat createFormatter(int prec) {
      // The no-argument DecimalFormat takes its symbols and pattern from the default locale.
      DecimalFormat formatter = new DecimalFormat();
      formatter.setGroupingUsed(AppProperties.getBoolean("PriceFormatter.groupingUsed", true));
      // Setting the minimum and maximum to the same value pads and rounds to exactly prec digits,
      // so with prec 2, 1.5 prints as "1.50" and 1.234 as "1.23".
      formatter.setMaximumFractionDigits(prec);
      formatter.setMinimumFractionDigits(prec);
      return formatter;
   }

   public String formatChangeWithPercent(Symbol symbol, double oldval, double newval) {
      // The precision comes from newval, but the percent is relative to oldval. For a non-forex
      // symbol going from 50 to 55: 55 is at least 10, so two digits are used, giving "+5.00
      // (10.00%)". A zero change gets no sign, and negatives get "-" from the formatter.
      double dchange = newval - oldval;
      boolean positive = dchange > 0.0;
      DecimalFormat formatter = this.getFormatterFor(newval, symbol);
      return (positive ? "+" : "") + formatter.format(dchange) + " (" + ((DecimalFormat)formatter2.get()).format(dchange / oldval * 100.0) + "%)";
   }

   public String formatChangeForSymbol(Symbol symbol) {
      // The previous price is taken as price minus change. With price 110 and change 10, that
      // gives 10/100 = 0.1, shown as "10.00%". The ratio is narrowed to float before scaling.
      float pchange = (float)(symbol.getChange() / (symbol.getPrice() - symbol.getChange()));
      boolean positive = symbol.getChange() > 0.0;
      DecimalFormat formatter = this.getFormatterFor(symbol.getPrice(), symbol);
      return (positive ? "+" : "") + formatter.format(symbol.getChange()) + " (" + ((DecimalFormat)formatter2.get()).format(pchange * 100.0F) + "%)";
   }

   public String formatPrice(double dval, Symbol symbol) {
      DecimalFormat formatter = this.getFormatterFor(dval, symbol);
      return formatter.format(dval);
   }

   public String formatPercent(Symbol symbol) {
      // Same previous-price ratio as formatChangeForSymbol, without the absolute change.
      float pchange = (float)(symbol.getChange() / (symbol.getPrice() - symbol.getChange()));
      return ((DecimalFormat)formatter2.get()).format(pchange * 100.0F) + "%";
   }

   public String formatLastPrice(Symbol symbol) {
      DecimalFormat formatter = this.getFormatterFor(symbol.getPrice(), symbol);
      return formatter.format(symbol.getPrice());
   }

   public String formatPercentValue(Symbol symbol, double pchange) {
      // pchange is a fraction: 0.05 becomes "5.00%".
      return ((DecimalFormat)formatter2.get()).format(pchange * 100.0) + "%";
   }

   /**
    * Returns a String.format pattern instead of a formatter. Forex symbols use 2 digits for JPY
    * pairs and 4 otherwise. Other symbols use the same magnitude thresholds as the non-forex
    * branch of getFormatterFor.
    */
   public String getPricePattern(double val, Symbol symbol) {
      if (symbol.isForex()) {
         return symbol.isJpyPair() ? "%.2f" : "%.4f";
      }

      double absval = Math.abs(val);
      if (absval < 0.01) {
         return "%.6f";
      } else if (absval < 0.1) {
         return "%.5f";
      } else if (absval < 1.0) {
         return "%.4f";
      } else if (absval < 10.0) {
         return "%.3f";
      } else {
         return "%.2f";
      }
   }

   // Forex symbols get fewer fraction digits as the value grows; others by magnitude of the value.
   public DecimalFormat getFormatterFor(double dval, Symbol symbol) {
      // This branch tests dval itself, not its absolute value, so negative forex values reach the
      // 6-digit case. Values of 100000 or more get 1 digit, 10000 or more 2, 1000 or more 3, 100
      // or more 4, 10 or more 5, and anything lower 6; for example, 1.2345 prints as "1.234500".
      if (symbol.isForex()) {
         if (dval >= 1000000.0) {
            return (DecimalFormat)formatter1.get();
         } else if (dval >= 100000.0) {
            return (DecimalFormat)formatter1.get();
         } else if (dval >= 10000.0) {
            return (DecimalFormat)formatter2.get();
         } else if (dval >= 1000.0) {
            return (DecimalFormat)formatter3.get();
         } else if (dval >= 100.0) {
            return (DecimalFormat)formatter4.get();
         } else if (dval >= 10.0) {
            return (DecimalFormat)formatter5.get();
         } else {
            return dval >= 1.0 ? (DecimalFormat)formatter6.get() : (DecimalFormat)formatter6.get();
         }
      }

      // Non-forex precision grows as the magnitude shrinks: 0.005 gets 6 digits, 0.05 gets 5, 0.5
      // gets 4, 5 gets 3, and 123.456 gets 2 ("123.46").
      double absval = Math.abs(dval);
      if (absval < 0.01) {
         return (DecimalFormat)formatter6.get();
      } else if (absval < 0.1) {
         return (DecimalFormat)formatter5.get();
      } else if (absval < 1.0) {
         return (DecimalFormat)formatter4.get();
      } else if (absval < 10.0) {
         return (DecimalFormat)formatter3.get();
      } else {
         return (DecimalFormat)formatter2.get();
      }
   }
}
