package app.flow;

import a9.y_2;

/**
 * A shared collector that discards every value and returns y_2.a at once.
 */
public final class NopCollector implements y9.d_2 {
   public static final NopCollector INSTANCE;

   static {
      NopCollector collector = new NopCollector();
      INSTANCE = collector;
   }

   private NopCollector() {
   }

   @Override
   public Object emit(Object value, e9.d_2 continuation) {
      return y_2.a;
   }
}
