package net.pbrowne.spinjam_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps the microphone capture alive while the app is in the background.
 * The capture itself runs in LiveAudioPlugin; this service only holds the foreground state.
 */
public class LiveMicService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = notification(this, "Listening to the microphone");
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(1, notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The ongoing notification that a foreground capture service shows. */
    static Notification notification(Service service, String title) {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("live_audio", "Live audio",
                NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(service, "live_audio")
                .setContentTitle(title)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setOngoing(true)
                .build();
    }
}
