// Stand-in for the share plugin's chooser receiver (outside code): the system tells it which
// component the user chose in the share sheet, and it keeps that in `result`.
package dev.fluttercommunity.plus.share;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class SharePlusPendingIntent extends BroadcastReceiver {
    public static String result = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class);
        if (chosen != null) result = chosen.flattenToString();
    }
}
