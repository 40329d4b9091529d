/*
 * Pairs a throwable with a coroutine context and forwards every context operation to that context,
 * so lookups behave exactly as on the wrapped context.
 */
package app.flow;

public final class ExceptionCoroutineContext implements kotlin.coroutines.CoroutineContext {
   private final kotlin.coroutines.CoroutineContext context;
   /**
    * Callers read this field directly; it affects no context operation.
    */
   public final Throwable exception;

   public ExceptionCoroutineContext(Throwable exception, kotlin.coroutines.CoroutineContext context) {
      this.exception = exception;
      this.context = context;
   }

   @Override
   public Object fold(Object initial, kotlin.jvm.functions.Function2 operation) {
      return this.context.fold(initial, operation);
   }

   @Override
   public kotlin.coroutines.CoroutineContext.Element get(kotlin.coroutines.CoroutineContext.Key key) {
      return this.context.get(key);
   }

   @Override
   public kotlin.coroutines.CoroutineContext minusKey(kotlin.coroutines.CoroutineContext.Key key) {
      return this.context.minusKey(key);
   }

   /**
    * The result is built from the wrapped context alone, so the throwable is not carried into it.
    */
   @Override
   public kotlin.coroutines.CoroutineContext plus(kotlin.coroutines.CoroutineContext other) {
      return this.context.plus(other);
   }
}
