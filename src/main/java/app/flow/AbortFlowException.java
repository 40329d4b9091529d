package app.flow;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {
   /**
    * Lets checkOwnership tell this collector's abort apart from one raised by another collector.
    */
   public final transient y9.d_2 owner;

   public AbortFlowException(y9.d_2 owner) {
      super("Flow was aborted, no more elements needed");
      this.owner = owner;
   }

   @Override
   public Throwable fillInStackTrace() {
      this.setStackTrace(new StackTraceElement[0]);
      return this;
   }
}
