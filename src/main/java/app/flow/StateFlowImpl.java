package app.flow;

import y9.e0_2;

final class StateFlowImpl extends y9.v_2 implements e0_2 {
   public StateFlowImpl(int initialValue) {
      super(1, Integer.MAX_VALUE, x9.a_2.DROP_OLDEST);
      super.a(initialValue);
   }

   @Override
   public Integer getValue() {
      Integer value;
      // Reads take the same lock as addToValue, so they are ordered with its updates.
      synchronized (this) {
         value = ((Number) super.L()).intValue();
      }

      return value;
   }

   /**
    * The read and the write happen under one lock so that concurrent adds are not lost. Returns
    * a()'s result.
    */
   public final boolean addToValue(int delta) {
      boolean emitted;
      synchronized (this) {
         emitted = this.a(((Number) super.L()).intValue() + delta);
      }

      return emitted;
   }
}
