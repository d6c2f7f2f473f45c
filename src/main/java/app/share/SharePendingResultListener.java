/*
 * Completes a pending Flutter result at most once, when an activity result with the share request
 * code arrives, passing it SharePlusPendingIntent.result. The caller must assign callback and
 * handled before such a result arrives.
 */
package app.share;

import android.content.Intent;

import dev.fluttercommunity.plus.share.SharePlusPendingIntent;

import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.MethodChannel.Result;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

public final class SharePendingResultListener implements ActivityResultListener {
    public Result callback;
    public AtomicBoolean handled;

    public SharePendingResultListener() {
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning false for any other request code leaves that result to other listeners.
        boolean shouldTakeOver = requestCode == 22643;
        if (!shouldTakeOver) {
            return false;
        }

        String componentName = SharePlusPendingIntent.result;
        // compareAndSet lets only the first matching result reach success. A repeat still returns
        // true but sends nothing, and clearing callback drops the reference once it has been
        // answered.
        if (this.handled.compareAndSet(false, true)) {
            Result callback = this.callback;
            if (callback != null) {
                callback.success(componentName);
                this.callback = null;
            }
        }
        return true;
    }
}
