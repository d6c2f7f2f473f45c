package consent;

import android.content.Intent;

/** The screen capture dialog's RESULT_OK answer, which the capture service turns into a projection. */
public final class ProjectionConsent {
    public int resultCode;
    public Intent data;
}
