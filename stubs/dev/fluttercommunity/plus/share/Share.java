// Stand-in for the share plugin's share helper (outside code), under its own name: the activity it
// shares from, when there is one, and the application context.
package dev.fluttercommunity.plus.share;

import android.app.Activity;
import android.content.Context;

public final class Share {
    public Activity activity;
    public Context context;

    public Share(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }
}
