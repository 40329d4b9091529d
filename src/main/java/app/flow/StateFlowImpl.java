/*
 * Integer state holder built on a shared flow that replays one value; getValue reads the latest
 * replayed value, and addToValue emits that value plus a delta.
 */
package app.flow;

import kotlinx.coroutines.flow.SharedFlowImpl;
import kotlinx.coroutines.flow.StateFlow;

final class StateFlowImpl extends SharedFlowImpl implements StateFlow {
   public StateFlowImpl(int initialValue) {
      super(1, Integer.MAX_VALUE, kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST);
      super.tryEmit(initialValue);
   }

   @Override
   public Integer getValue() {
      Integer value;
      synchronized (this) {
         value = ((Number) super.getLastReplayedLocked()).intValue();
      }

      return value;
   }

   public final boolean addToValue(int delta) {
      boolean emitted;
      // The lock is held across the read and the emit, so two concurrent adds cannot both read the
      // same base; for example, 5 with delta 3 emits 8.
      synchronized (this) {
         emitted = this.tryEmit(((Number) super.getLastReplayedLocked()).intValue() + delta);
      }

      return emitted;
   }
}
