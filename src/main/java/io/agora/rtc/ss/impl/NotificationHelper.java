package io.agora.rtc.ss.impl;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Notification channels of the screen sharing services.
 */
public class NotificationHelper {
    /**
     * The id of the channel for the notification with this id, made on first use (from Android O,
     * where a notification needs a channel), named after the application.
     */
    public static String generateChannelId(Application application, int notification) {
        String channelId = application.getPackageName() + ".screen_sharing." + notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) application.getSystemService(Application.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(channelId) == null) {
                CharSequence name = application.getPackageManager().getApplicationLabel(application.getApplicationInfo());
                manager.createNotificationChannel(
                        new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW));
            }
        }
        return channelId;
    }
}
