package app.flow;

public interface FusibleFlow extends y9.c_2 {
   y9.c_2 fuse(e9.g_2 context, int capacity, x9.a_2 onBufferOverflow);

   public abstract static class Defaults {
      /**
       * Each set mask bit replaces one argument with its default: 1 sets context to e9.h_2.b, 2
       * sets capacity to -3, and 4 sets SUSPEND. A non-null handler is rejected.
       */
      public static y9.c_2 fuse(FusibleFlow flow, e9.g_2 context, int capacity, x9.a_2 onBufferOverflow, int mask, Object handler) {
         if (handler == null) {
            if ((mask & 1) != 0) {
               context = e9.h_2.b;
            }

            if ((mask & 2) != 0) {
               capacity = -3;
            }

            if ((mask & 4) != 0) {
               onBufferOverflow = x9.a_2.SUSPEND;
            }

            return flow.fuse(context, capacity, onBufferOverflow);
         } else {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
         }
      }
   }
}
