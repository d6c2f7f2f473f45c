/*
 * Callback whose action code chooses its job. Action 0 moves a byte chunk and action 1 a text
 * value onto the live audio plugin's main thread through mainHandler; any other code formats a
 * collection element.
 */
package app.audio2;

import app.network.DispatchRunnable;

public final class ValueSink implements kotlin.jvm.functions.Function1<Object, Object> {
   public final int action;
   public final Object target;

   public ValueSink(Object target, int action) {
      this.action = action;
      this.target = target;
   }

   @Override
   public final Object invoke(Object value) {
      switch (this.action) {
         case 0: {
            LiveAudioPlugin plugin = (LiveAudioPlugin) this.target;
            byte[] bytes = (byte[]) value;
            // ByteWriteTask action 0 forwards the bytes whatever the capture source.
            plugin.mainHandler.post(new ByteWriteTask(plugin, bytes, 0));
            break;
         }
         case 1: {
            LiveAudioPlugin plugin = (LiveAudioPlugin) this.target;
            String text = (String) value;
            plugin.mainHandler.post(new DispatchRunnable(plugin, 12, text));
            break;
         }
         default:
            // Element formatter for a collection's string form
            return value == this.target ? "(this Collection)" : String.valueOf(value);
      }
      // Actions 0 and 1 return Unit; only the formatter returns a string.
      return kotlin.Unit.INSTANCE;
   }
}
