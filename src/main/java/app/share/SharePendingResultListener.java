package app.share;

import android.content.Intent;

import dev.fluttercommunity.plus.share.SharePlusPendingIntent;

import java.util.concurrent.atomic.AtomicBoolean;

import r6.m_2;

import s6.s_2;

public final class SharePendingResultListener implements s_2 {
    public m_2 callback;
    public AtomicBoolean handled;

    public SharePendingResultListener() {
    }

    @Override
    public final boolean a(int requestCode, int resultCode, Intent intent) {
        // Only request code 22643 is claimed. Other codes return false, leaving them unhandled
        // here.
        boolean shouldTakeOver = requestCode == 22643;
        if (!shouldTakeOver) {
            return false;
        }

        String componentName = SharePlusPendingIntent.a;
        // compareAndSet lets the callback fire at most once, even across repeated or concurrent
        // results. handled must be assigned before the first result arrives.
        if (this.handled.compareAndSet(false, true)) {
            m_2 callback = this.callback;
            if (callback != null) {
                callback.c(componentName);
                this.callback = null;
            }
        }
        // Returns true even when the result was already consumed.
        return true;
    }
}
