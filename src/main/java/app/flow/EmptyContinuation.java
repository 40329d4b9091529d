/*
 * Holds one shared continuation whose results are discarded, for places that need a continuation
 * but should do nothing when it resumes.
 */
package app.flow;

/**
 * A shared continuation that ignores its result. Its context is always kotlin.coroutines.EmptyCoroutineContext.INSTANCE.
 */
final class EmptyContinuation implements kotlin.coroutines.Continuation {
   public static final EmptyContinuation INSTANCE;
   private static final kotlin.coroutines.CoroutineContext emptyContext;

   static {
      EmptyContinuation continuation = new EmptyContinuation();
      INSTANCE = continuation;
      emptyContext = kotlin.coroutines.EmptyCoroutineContext.INSTANCE;
   }

   private EmptyContinuation() {
   }

   @Override
   public kotlin.coroutines.CoroutineContext getContext() {
      return emptyContext;
   }

   /**
    * Results, including failures, are dropped and never rethrown.
    */
   @Override
   public void resumeWith(Object result) {
   }
}
