/*
 * Checks the messaging service under Robolectric on the council profile. One data message posts
 * one notification, with the payload as text, a title built from two string resources and a fixed
 * colour. Its tap intent passes through FCMNotificationBroker to a FragmentHolder that shows
 * Alerts. A new token is kept encrypted in preferences but plain on the app.
 */
package com.pelnobex.campusm.FCM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.pelnobex.campusm.CouncilProfile;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.Alerts;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.lsbuni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CampusmMessagingServiceTest {

    @Test
    public void pushMessageIsPostedOpensTheAlertsAndNewTokenIsStoredEncrypted() throws Exception {
        cmApp app = CouncilProfile.setUp();
        CampusmMessagingService service = Robolectric.buildService(CampusmMessagingService.class).create().get();
        // The message carries "openAlerts" true; the tap is expected, further down, to end on the
        // Alerts page.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("payload", "Bins are collected a day late this week").addData("openAlerts", "true").build());

        // The shadow NotificationManager lists every notification posted so far.
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Bins are collected a day late this week", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.lp_new_message_from) + " " + app.getString(R.string.app_name),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Color.parseColor("#1f6fb2"), n.color);

        // a newer message leaves the older notification its own payload
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("payload", "The tip reopens on Monday").addData("openAlerts", "true").build());
        // The shadow returns the intent saved in the notification's PendingIntent, read only after
        // the second message arrived.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("Bins are collected a day late this week", tap.getStringExtra("_data"));
        // Creating the broker with the tap intent is enough for it to start FragmentHolder with
        // the same "_data" and finish itself.
        FCMNotificationBroker broker = Robolectric.buildActivity(FCMNotificationBroker.class, tap).create().get();
        Intent main = shadowOf(broker).getNextStartedActivity();
        assertEquals(FragmentHolder.class.getName(), main.getComponent().getClassName());
        assertEquals("Bins are collected a day late this week", main.getStringExtra("_data"));
        assertTrue(broker.isFinishing());
        FragmentHolder fh = Robolectric.buildActivity(FragmentHolder.class, main).setup().get();
        // Running the looper lets pending fragment transactions commit before fvContent is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fh.getSupportFragmentManager().findFragmentById(R.id.fvContent) instanceof Alerts);

        service.onNewToken("fcm-token-42");
        String stored = app.getSharedPreferences("cmPrefs", 0).getString("deviceToken", null);
        // Together with the next assert, this shows the preference holds an encrypted form that
        // decrypts back to the raw token.
        assertNotEquals("fcm-token-42", stored);
        assertEquals("fcm-token-42", EncryptionHelper.decryptText(stored));
        assertEquals("fcm-token-42", app.deviceToken);
    }
}
