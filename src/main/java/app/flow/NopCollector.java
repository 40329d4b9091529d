package app.flow;

import kotlin.Unit;

/**
 * A shared collector that discards every value and returns Unit.INSTANCE at once.
 */
public final class NopCollector implements kotlinx.coroutines.flow.FlowCollector {
   public static final NopCollector INSTANCE;

   static {
      NopCollector collector = new NopCollector();
      INSTANCE = collector;
   }

   private NopCollector() {
   }

   @Override
   public Object emit(Object value, kotlin.coroutines.Continuation continuation) {
      return Unit.INSTANCE;
   }
}
