package app.audio2;

/**
 * Main-thread action on the live audio plugin, selected by the action code.
 */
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
            this.service.failInternal("CAPTURE_FAILED", "capture service did not start");
            return;
         case 1: {
            LiveAudioPlugin service = this.service;
            // Stops only while internal capture is the source, so a microphone session is left
            // running.
            if (service.captureSource == AudioSource.INTERNAL) {
               service.stopCapture();
               s6.h_2 sink = service.eventSink;
               if (sink != null) {
                  sink.a();
               }
            }
            return;
         }
         default: {
            LiveAudioPlugin service = this.service;
            // The start timeout is removed before the waiting call completes, so it cannot also
            // fire. The call is then cleared so it completes only once.
            service.mainHandler.removeCallbacks(service.startTimeout);
            r6.m_2 pending = service.pendingStart;
            if (pending != null) {
               pending.c(null);
            }
            service.pendingStart = null;
            return;
         }
      }
   }
}
