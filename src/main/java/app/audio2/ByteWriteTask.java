/*
 * Main-thread runnable that passes one chunk of bytes to the live audio plugin's event sink.
 * Action 0 forwards whenever a sink exists, and any other action forwards only while the capture
 * source is INTERNAL. ValueSink posts action 0 through the plugin's main handler.
 */
package app.audio2;

public final class ByteWriteTask implements Runnable {
   public final int action;
   public final LiveAudioPlugin service;
   public final byte[] bytes;

   public ByteWriteTask(LiveAudioPlugin service, byte[] bytes, int action) {
      this.action = action;
      this.service = service;
      this.bytes = bytes;
   }

   @Override
   public final void run() {
      switch (this.action) {
         case 0: {
            io.flutter.plugin.common.EventChannel.EventSink sink = this.service.eventSink;
            if (sink != null) {
               sink.success(this.bytes);
            }
            return;
         }
         default: {
            LiveAudioPlugin service = this.service;
            // The source is checked when the task runs, not when it was posted, so bytes still
            // queued after capture leaves INTERNAL are dropped.
            if (service.captureSource == AudioSource.INTERNAL) {
               io.flutter.plugin.common.EventChannel.EventSink sink = service.eventSink;
               if (sink != null) {
                  sink.success(this.bytes);
               }
            }
            return;
         }
      }
   }
}
