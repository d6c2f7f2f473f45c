// Stand-in for the share plugin's share helper (outside code), under the name its bundled pieces
// call: the activity it shares from (n), when there is one, and the application context (m).
package a3;

import android.app.Activity;
import android.content.Context;

public final class i_2 {
    public Activity n;
    public Context m;

    public i_2(Context context, Activity activity) {
        this.m = context;
        this.n = activity;
    }
}
