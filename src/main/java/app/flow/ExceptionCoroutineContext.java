package app.flow;

/**
 * Carries an exception next to a context. Every context operation delegates to the wrapped
 * context, so plus() returns a result without the exception.
 */
public final class ExceptionCoroutineContext implements e9.g_2 {
   private final e9.g_2 context;
   public final Throwable exception;

   public ExceptionCoroutineContext(Throwable exception, e9.g_2 context) {
      this.exception = exception;
      this.context = context;
   }

   @Override
   public Object fold(Object initial, m9.p_2 operation) {
      return this.context.fold(initial, operation);
   }

   @Override
   public e9.g_2.b_2 get(e9.g_2.c_2 key) {
      return this.context.get(key);
   }

   @Override
   public e9.g_2 minusKey(e9.g_2.c_2 key) {
      return this.context.minusKey(key);
   }

   @Override
   public e9.g_2 plus(e9.g_2 other) {
      return this.context.plus(other);
   }
}
