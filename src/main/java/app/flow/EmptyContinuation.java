package app.flow;

/**
 * A shared continuation that ignores its result. Its context is always e9.h_2.b.
 */
final class EmptyContinuation implements e9.d_2 {
   public static final EmptyContinuation INSTANCE;
   private static final e9.g_2 emptyContext;

   static {
      EmptyContinuation continuation = new EmptyContinuation();
      INSTANCE = continuation;
      emptyContext = e9.h_2.b;
   }

   private EmptyContinuation() {
   }

   @Override
   public e9.g_2 getContext() {
      return emptyContext;
   }

   @Override
   public void resumeWith(Object result) {
   }
}
