package app.flow;

import aa.h0_2;

/**
 * Three distinct marker instances, labelled by their names.
 */
public abstract class FlowSymbols {
   public static final h0_2 doneSymbol;
   public static final h0_2 nullSymbol;
   public static final h0_2 uninitializedSymbol;

   static {
      nullSymbol = new h0_2("NULL");
      uninitializedSymbol = new h0_2("UNINITIALIZED");
      doneSymbol = new h0_2("DONE");
   }
}
