/*
 * Main-thread callback for the live audio plugin, with one behaviour per action code.
 */
package app.audio2;

public final class ServiceRunnable implements Runnable {
   public final int action;
   public final LiveAudioPlugin service;

   public ServiceRunnable(LiveAudioPlugin service, int action) {
      this.action = action;
      this.service = service;
   }

   @Override
   public final void run() {
      switch (this.action) {
         case 0:
            // Action 0 reports that the capture service did not start, through failInternal.
            this.service.failInternal("CAPTURE_FAILED", "capture service did not start");
            return;
         case 1: {
            // Action 1 stops the capture and closes the event stream, but only while the source is
            // still INTERNAL; after a switch to another source it does nothing.
            LiveAudioPlugin service = this.service;
            if (service.captureSource == AudioSource.INTERNAL) {
               service.stopCapture();
               io.flutter.plugin.common.EventChannel.EventSink sink = service.eventSink;
               if (sink != null) {
                  sink.endOfStream();
               }
            }
            return;
         }
         default: {
            // Any other action confirms the start. It cancels captureTimeout so that callback
            // cannot fire later, then answers the waiting call with null and clears it so the call
            // is answered only once.
            LiveAudioPlugin service = this.service;
            service.mainHandler.removeCallbacks(service.captureTimeout);
            io.flutter.plugin.common.MethodChannel.Result pending = service.internalResult;
            if (pending != null) {
               pending.success(null);
            }
            service.internalResult = null;
            return;
         }
      }
   }
}
