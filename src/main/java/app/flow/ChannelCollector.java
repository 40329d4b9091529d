package app.flow;

import kotlin.Unit;

public final class ChannelCollector implements kotlinx.coroutines.flow.FlowCollector {
   private final kotlinx.coroutines.channels.SendChannel channel;

   public ChannelCollector(kotlinx.coroutines.channels.SendChannel channel) {
      this.channel = channel;
   }

   @Override
   public Object emit(Object value, kotlin.coroutines.Continuation continuation) {
      value = this.channel.send(value, continuation);
      // A result equal to COROUTINE_SUSPENDED is returned as it is. Any other result is replaced by Unit.INSTANCE.
      if (value == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         return value;
      } else {
         return Unit.INSTANCE;
      }
   }
}
