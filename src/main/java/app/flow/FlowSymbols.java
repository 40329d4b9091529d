/*
 * Holds three distinct marker symbols, named NULL, UNINITIALIZED and DONE, created once when the
 * class loads.
 */
package app.flow;

import kotlinx.coroutines.internal.Symbol;

public abstract class FlowSymbols {
   public static final Symbol doneSymbol;
   public static final Symbol nullSymbol;
   public static final Symbol uninitializedSymbol;

   static {
      nullSymbol = new Symbol("NULL");
      uninitializedSymbol = new Symbol("UNINITIALIZED");
      doneSymbol = new Symbol("DONE");
   }
}
