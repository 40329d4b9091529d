/*
 * Cancellation exception that stops a flow early and records the collector that asked for the
 * stop.
 */
package app.flow;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {
   public final transient kotlinx.coroutines.flow.FlowCollector owner;

   public AbortFlowException(kotlinx.coroutines.flow.FlowCollector owner) {
      super("Flow was aborted, no more elements needed");
      this.owner = owner;
   }

   @Override
   public Throwable fillInStackTrace() {
      // Frames are never captured, which keeps this exception cheap to throw.
      this.setStackTrace(new StackTraceElement[0]);
      return this;
   }
}
