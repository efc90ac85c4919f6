package com.pelnobex.campusm.FCM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * Opened by a tap on a push notification: hands the message (_data, category, action,
 * runStartupMEP, the SHOWALERTS action) on to the main screen and closes.
 */
public class FCMNotificationBroker extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent received = getIntent();
        Intent intent = new Intent(this, FragmentHolder.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (received != null) {
            if ("com.pelnobex.campusm.SHOWALERTS".equals(received.getAction())) {
                intent.setAction("com.pelnobex.campusm.SHOWALERTS");
            }
            Bundle extras = received.getExtras();
            if (extras != null) {
                for (String key : new String[]{"_data", "category", "action", "runStartupMEP"}) {
                    if (extras.get(key) != null) intent.putExtra(key, String.valueOf(extras.get(key)));
                }
            }
        }
        startActivity(intent);
        finish();
    }
}
