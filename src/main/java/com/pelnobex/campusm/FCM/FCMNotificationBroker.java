package com.pelnobex.campusm.FCM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;

/**
 * Opened by a tap on a push notification: hands the message (_data, category, action,
 * runStartupMEP) on to the main screen and closes. The app's notification
 * data, category and action are set too, which the main screen reads (handleNotificationAction):
 * the action is SHOWALERTS for an alerts message, else the message's own action (the SHOWALERTS
 * intent action is not passed on as well, or the main screen would open the alerts twice).
 */
public class FCMNotificationBroker extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent received = getIntent();
        Intent intent = new Intent(this, FragmentHolder.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (received != null) {
            Bundle extras = received.getExtras();
            if (extras != null) {
                for (String key : new String[]{"_data", "category", "action", "runStartupMEP"}) {
                    if (extras.get(key) != null) intent.putExtra(key, String.valueOf(extras.get(key)));
                }
            }
            cmApp app = (cmApp) getApplication();
            app.setNotificationData(received.getStringExtra("_data"));
            app.setNotificationCategory(received.getStringExtra("category"));
            String action = "com.pelnobex.campusm.SHOWALERTS".equals(received.getAction())
                    ? received.getAction() : received.getStringExtra("action");
            app.setNotificationAction(action == null ? "" : action);
        }
        startActivity(intent);
        finish();
    }
}
