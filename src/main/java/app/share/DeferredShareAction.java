/*
 * A deferred action whose invoke performs one of two tasks, chosen by kind. Kind 0 expects a Share
 * payload and returns a provider authority string. Any other kind expects an Activity and brings
 * the app's launch activity back to the front. A payload of the wrong type for its kind fails with
 * ClassCastException.
 */
package app.share;

import dev.fluttercommunity.plus.share.Share;

import kotlin.Unit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class DeferredShareAction implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object payload;

    public DeferredShareAction(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        int action = this.kind;
        Object obj = this.payload;
        switch (action) {
            case 0: {
                // Provider authority, taken from the activity or else the context.
                Share share = (Share) obj;
                Context context = share.activity;
                if (context == null) {
                    context = share.context;
                }
                // Example: a package "com.example.app" yields
                // "com.example.app.flutter.share_provider".
                return context.getPackageName() + ".flutter.share_provider";
            }
            default: {
                // Brings the app's launch activity back to the front.
                Activity activity = (Activity) obj;
                PackageManager pm = activity.getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage(activity.getPackageName());
                if (launchIntent != null) {
                    // This clears the package field on the launch intent and leaves its component
                    // to choose the target.
                    launchIntent.setPackage(null);
                }
                if (launchIntent != null) {
                    // setFlags replaces any flags the launch intent already carried.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                activity.startActivity(launchIntent);
                // Function0 must return an object, so this branch returns Unit.INSTANCE.
                return Unit.INSTANCE;
            }
        }
    }
}
