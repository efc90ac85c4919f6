/*
 * Builds the notifications shown for beacon attendance actions, and the Intent that a tap on one
 * opens. Both methods are static, and the class cannot be instantiated.
 */
package com.pelnobex.campusm.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;

/**
 * Notifications of the beacon attendance actions and the screen their taps open.
 */
public final class BeaconHelper {

    private BeaconHelper() {
    }

    /** Opens the main screen. */
    public static Intent getBeaconIntent(Context context) {
        Intent intent = new Intent(context, FragmentHolder.class);
        // NEW_TASK lets this Intent start an activity from a context that is not an activity.
        // CLEAR_TOP reuses an existing FragmentHolder and drops the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /** A plain notification on the default channel; largeIcon may be null. */
    public static Notification createBasicNotification(cmApp app, PendingIntent intent, String title, String body, Bitmap largeIcon) {
        String channelId = app.getString(R.string.default_notification_channel_id);
        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists does not reset its importance, so repeating the call on each notification leaves
        // user changes in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(channelId,
                        app.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
            }
        }
        // On versions before O the channel id is ignored by the builder. Auto-cancel removes the
        // notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(intent)
                .setAutoCancel(true);
        // The large icon is optional, and a null one is skipped.
        if (largeIcon != null) builder.setLargeIcon(largeIcon);
        return builder.build();
    }
}
