/*
 * Receives Firebase Cloud Messaging data messages, reads "category", "action", "openAlerts" and
 * "payload" from the data map, and turns a non-empty payload into a system notification through
 * sendNotification. Tapping that notification opens FCMNotificationBroker with the payload in
 * "_data" and, where given, category and action as extras. onNewToken keeps a refreshed
 * registration token on the cmApp object and, encrypted, in the "cmPrefs" preferences.
 * sendNotification shows nothing unless cmApp has a logged-in person, and first reloads saved
 * state and the language pack if they are missing. Exceptions in each entry point are logged
 * rather than thrown.
 */
package com.pelnobex.campusm.FCM;

import com.pelnobex.campusm.ErrorLogger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class CampusmMessagingService extends FirebaseMessagingService {

    /** Request codes of the notifications' PendingIntents, one each, starting from the clock. */
    private static final AtomicInteger requestCodes = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Only the data map of the message is read; a message whose data map is empty does nothing.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            cmApp app = (cmApp) getApplication();
		    // Check if message contains a data payload.
            Dbg.i("CampusmMessagingService : onMessageReceived : ", "Remote Message->" + remoteMessage.getData());
            String payloadBody = null;
            
            if (remoteMessage.getData().size() > 0) {
                // Defaults to "" rather than null because the switch below would throw on a null
                // String.
                String category = "";
                if (remoteMessage.getData().containsKey("category")) {
                    category = remoteMessage.getData().get("category");
                }
                
                String action = null;
                if (remoteMessage.getData().containsKey("action")) {
                    action = remoteMessage.getData().get("action");
                }
                
                Boolean openAlerts = false;
                if (remoteMessage.getData().containsKey("openAlerts")) {
                    // Only the exact lowercase "true" opens alerts; "TRUE" or "1" leave it false.
                    if(remoteMessage.getData().get("openAlerts").equals("true")){
                        openAlerts = true;
                    }
                }
                
                // The fallback is empty, so a message without "payload" shows no notification.
                String payload =  "";
                if (remoteMessage.getData().containsKey("payload")) {
                    payload = remoteMessage.getData().get("payload");
                }

                switch(category){
                    // For "PI" the openAlerts flag is ignored (false is passed), and category and
                    // action go into the bundle so sendNotification copies them onto the tap
                    // intent.
                    case "PI":
                        if(!payload.isEmpty()){
                            Bundle bundle = new Bundle();
                            bundle.putString("category",category);
                            bundle.putString("action",action);

                            sendNotification(payload,false, bundle);
                        }
                        break;
                    // Here the bundle never holds category or action, so the tap intent gets
                    // neither; it only carries runStartupMEP, attached to the notification through
                    // setExtras.
                    default:
                        Bundle extras = new Bundle();

                        // Any non-empty action, whatever its value, ends up putting runStartupMEP
                        // = "true" in the extras.
                        if(action != null && !action.equals("")){
                            Intent notificationIntent = new Intent(app, FCMNotificationBroker.class);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if(action.equalsIgnoreCase("runStartupMEP")) {
                                extras.putString("runStartupMEP","true");
                            }
                            else {
                                extras.putString("runStartupMEP","true");
                            }
                        }
                        
                        if(!payload.isEmpty()){
                            payloadBody = remoteMessage.getData().get("payload");
                            if (payloadBody != null && !payloadBody.isEmpty()) {
                                sendNotification(payload, openAlerts, extras);
                            }
                        }
                }
            }
        }
        catch (Exception exception) {
             // The message is dropped after logging; FCM does not redeliver it.
             ErrorLogger.logError(exception, "CampusmMessagingService : onMessageReceived : ");
        }
    }
    
    /**
     * Called by the FCM library whenever it issues a new registration token for this install.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            cmApp app = (cmApp) getApplication();
            // Get updated InstanceID token.
            app.deviceToken = token;
            Dbg.i("CampusmMessagingService : onNewToken : ", "New token received");
            // The token is stored encrypted under "deviceToken"; apply() writes in the background
            // and returns at once.
            SharedPreferences.Editor editor = getSharedPreferences("cmPrefs", MODE_PRIVATE).edit();
            editor.putString("deviceToken", EncryptionHelper.encryptText(app.deviceToken));
            editor.apply();
        } catch (Exception ex) {
            // The token is assigned to app.deviceToken before encryption, so a failure here leaves
            // memory updated while the stored preference keeps the old value.
            Dbg.e("CampusMessagingService: onNewToken", "error in onNewToken " , ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Create and show a simple notification containing the received FCM message.
     */
    public void sendNotification(String messageBody,Boolean openAlerts, Bundle extras) {
        try{
            cmApp app = (cmApp) getApplication();
            
            // When the process was started only to handle this message, profileId is still null,
            // so saved state (including personId, checked below) is loaded first.
            if(app.profileId == null){
                app.loadState();
            }
            
            // Loads a language pack if none is set, before the localized title is built below.
            if(app.getLanguagePack() == null){
                app.switchLanguagePack();
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Zero means "no colour" to the builders below, so a colour that parses to 0 (fully
            // transparent black) is treated as unset.
            int notificationColor = 0;
            
            // A missing leading "#" is added, e.g. "FF0000" becomes "#FF0000"; a value parseColor
            // cannot read throws, is caught below, and no notification is shown.
            if(app.startupData.containsKey("iosColor") && app.startupData.get("iosColor") != null && app.startupData.get("iosColor").length() > 0) {
                notificationColor = Color.parseColor((app.startupData.get("iosColor").startsWith("#") ? "" : "#") + app.startupData.get("iosColor"));
            }
            
            //If someone is logged in?
            if(app.personId == null || app.personId.isEmpty()) return;
            
            // From API 26 a notification must name a channel; creating one that already exists
            // leaves the user's settings for it in place.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
            
            if(app.personId == null || app.personId.isEmpty()) return;
            // Title is the localized "new message from" text plus the app name, e.g. "New message
            // from <app_name>".
            String title=DataHelper.getDatabaseString(getString(R.string.lp_new_message_from)) + " " + app.getString(R.string.app_name);
            Intent intent = new Intent(app, FCMNotificationBroker.class);
            
            // NEW_TASK is needed because the intent starts from a service context; SINGLE_TOP with
            // CLEAR_TOP reuses a broker already on top instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
            // The SHOWALERTS action is only set when the caller asked to open alerts; otherwise
            // the intent has no action.
            if(openAlerts){
                intent.setAction("com.pelnobex.campusm.SHOWALERTS");
            }
            
            intent.putExtra("_data",messageBody);

            // Only category and action are copied onto the intent; other extras such as
            // runStartupMEP reach the notification only through setExtras on API 26 and up.
            if(extras != null) {
                if (extras.containsKey("category")) {
                    intent.putExtra("category", extras.getString("category"));
                }

                if (extras.containsKey("action")) {
                    intent.putExtra("action", extras.getString("action"));
                }
            }
            
            // A request code of its own gives each notification its own PendingIntent, so an older
            // one still opens its own payload.
            PendingIntent pIntent = PendingIntent.getActivity(app, requestCodes.incrementAndGet(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n;
            
            // On API 26 and up the two builders differ only in setColor.
            if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O){
                if (notificationColor != 0) {
                    n  = new Notification.Builder(getApplicationContext(), getString(R.string.default_notification_channel_id))
                    .setTicker(title)
                    .setSmallIcon(R.drawable.ic_notification_)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setColor(notificationColor)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setExtras(extras)
                    .setSound(defaultSoundUri)
                    .setChannelId(getString(R.string.default_notification_channel_id))
                    .build();
                }
                else {
                    n  = new Notification.Builder(getApplicationContext(), getString(R.string.default_notification_channel_id))
                    .setTicker(title)
                    .setSmallIcon(R.drawable.ic_notification_)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setExtras(extras)
                    .setSound(defaultSoundUri)
                    .setChannelId(getString(R.string.default_notification_channel_id))
                    .build();
                }
            }
            else {
                // Below API 26 the compat builder is used with no channel; BigTextStyle lets a
                // long payload expand, and priority 0 is the default level.
                if (notificationColor != 0) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setTicker(title).setSmallIcon(R.drawable.ic_notification_).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher)).setContentTitle(title).setContentText(messageBody).setColor(notificationColor).setContentIntent(pIntent).setSound(defaultSoundUri).setPriority(0);
                    
                    n  = new NotificationCompat.BigTextStyle(builder).setBigContentTitle(title).bigText(messageBody).build();
                }
                else {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setTicker(title).setSmallIcon(R.drawable.ic_notification_).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher)).setContentTitle(title).setContentText(messageBody).setContentIntent(pIntent).setSound(defaultSoundUri).setPriority(0);
                
                n  = new NotificationCompat.BigTextStyle(builder).setBigContentTitle(title).bigText(messageBody).build();                }
            }

            // Needed for the pre-26 builders, which never call setAutoCancel, so tapping still
            // dismisses the notification.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.audioStreamType = AudioManager.STREAM_NOTIFICATION;
                    
            Random rand = new Random();
            int low = 1;
            int high = 1000;
            // nextInt(1000) + 1 gives an ID from 1 to 1000; posting with an ID already on screen
            // replaces that notification.
            int notificationId = rand.nextInt(high) + low;
            notificationManager.notify(notificationId, n);
        }
        catch (Exception exception) {
             // Any failure, including a bad colour value or no logged-in state, ends with no
             // notification shown.
             ErrorLogger.logError(exception, "CampusmMessagingService : sendNotification : ");
       }
    }
}
