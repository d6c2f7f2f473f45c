/*
 * Reacts to the end of a media projection by calling shutdown(true) and then stopSelf on the
 * LiveCaptureService it was built with.
 */
package app.audio2;

import android.media.projection.MediaProjection;

import net.pbrowne.spinjam_app.LiveCaptureService;

/** Ends the capture service when the media projection stops. */
public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final LiveCaptureService service;

    public ProjectionStopCallback(LiveCaptureService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        LiveCaptureService service = this.service;
        service.shutdown(true);
        service.stopSelf();
    }
}
