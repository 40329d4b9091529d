package app.flow;

public interface FusibleFlow extends kotlinx.coroutines.flow.Flow {
   kotlinx.coroutines.flow.Flow fuse(kotlin.coroutines.CoroutineContext context, int capacity, kotlinx.coroutines.channels.BufferOverflow onBufferOverflow);

   public abstract static class Defaults {
      /**
       * Each set mask bit replaces one argument with its default: 1 sets context to kotlin.coroutines.EmptyCoroutineContext.INSTANCE, 2
       * sets capacity to -3, and 4 sets SUSPEND. A non-null handler is rejected.
       */
      public static kotlinx.coroutines.flow.Flow fuse(FusibleFlow flow, kotlin.coroutines.CoroutineContext context, int capacity, kotlinx.coroutines.channels.BufferOverflow onBufferOverflow, int mask, Object handler) {
         if (handler == null) {
            if ((mask & 1) != 0) {
               context = kotlin.coroutines.EmptyCoroutineContext.INSTANCE;
            }

            if ((mask & 2) != 0) {
               capacity = -3;
            }

            if ((mask & 4) != 0) {
               onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.SUSPEND;
            }

            return flow.fuse(context, capacity, onBufferOverflow);
         } else {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
         }
      }
   }
}
