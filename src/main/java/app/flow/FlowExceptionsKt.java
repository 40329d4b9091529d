/*
 * Rethrows an abort exception unless the given collector raised it, so only the owning collector
 * swallows its own abort.
 */
package app.flow;

public final class FlowExceptionsKt {
   public static final void checkOwnership(AbortFlowException exception, kotlinx.coroutines.flow.FlowCollector owner) {
      if (exception.owner != owner) {
         throw exception;
      }
   }
}
