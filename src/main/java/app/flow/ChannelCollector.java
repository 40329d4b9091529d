package app.flow;

import a9.y_2;

public final class ChannelCollector implements y9.d_2 {
   private final x9.t_2 channel;

   public ChannelCollector(x9.t_2 channel) {
      this.channel = channel;
   }

   @Override
   public Object emit(Object value, e9.d_2 continuation) {
      value = this.channel.h(value, continuation);
      // A result equal to f9.b_2.c() is returned as it is. Any other result is replaced by y_2.a.
      if (value == f9.b_2.c()) {
         return value;
      } else {
         return y_2.a;
      }
   }
}
