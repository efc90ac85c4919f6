/*
 * Sends one attendance check-in to the server off the main thread, saves it locally, and tells the
 * user the result. The status returned by BeaconServiceHelper picks the branch. STATUS_OK marks
 * the item uploaded and posts a confirmation. STATUS_QUEUE also adds a queue entry pointing at the
 * saved row and posts a deferred-upload or error notice. Any other status saves the item with no
 * notification. In every case a local "_checkinChange" broadcast follows, so listeners can
 * refresh.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;

class CheckInRunnable implements Runnable{

    final AttendanceQueueItem queueItem;
    final Context context;
    final BeaconReceiver receiver;

    CheckInRunnable(BeaconReceiver receiver, Context context, AttendanceQueueItem queueItem){
        this.receiver = receiver;
        this.context = context;
        this.queueItem = queueItem;
    }

    public void run() {


        cmApp app = (cmApp) context.getApplicationContext();
        int status = BeaconServiceHelper.sendCheckInOutServicePayload(context,queueItem);
        boolean checkinOkay = (status == BeaconServiceHelper.STATUS_OK);
        // The two flags are always set opposite to each other, so any status other than OK is
        // stored as queued and not uploaded.
        queueItem.setWasQueued(!checkinOkay);
        queueItem.setUploaded(checkinOkay);


        // The row is inserted whatever the status, and its id ties the queue entry below to this
        // attendance record.
        long id = app.dh.insertAttendanceQueueItem(queueItem);

        Intent intent = BeaconHelper.getBeaconIntent(context);

        // Request code 9920 and notification id 9920 match BeaconReceiver, so this result replaces
        // any earlier prompt or notice.
        PendingIntent mResultPendingIntent = PendingIntent.getActivity(context, 9920, intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // For example, a description "Lecture" and a title "Biology" give the title "Lecture -
        // Biology".
        String title = queueItem.getCalendarDescription() + " - " + queueItem.getCalendarTitle() ;
        Notification mNotification = null;

        if (checkinOkay){
            String body = DataHelper.getATMString("Your attendance has been registered for {startTime} - {endTime} {place}",queueItem,app);
            mNotification = BeaconHelper.createBasicNotification(app, mResultPendingIntent,title, body,null);
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
            mNotificationManager.notify(9920,mNotification);
        } else if (status == BeaconServiceHelper.STATUS_QUEUE){
            // The queue entry stores the attendance row id cast to int. A negative return from
            // insertQueueItem is treated as failure and replaces the title and body with an error
            // message.
            QueueItem qi = new QueueItem(1,(int)id,System.currentTimeMillis());
            long qid = app.dh.insertQueueItem(qi);
            boolean ok = qid >= 0;

            String okBody = DataHelper.getDatabaseString(context.getString(R.string.lp_youAreCheckedIn_butWillUploadLater));

            if (!ok){
                title = "Could not check in";
                okBody = "You could not be checked in to this class due to an error. Please try again later.";
            }

            mNotification = BeaconHelper.createBasicNotification(app, mResultPendingIntent,title, okBody,null);
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
            mNotificationManager.notify(9920,mNotification);
        }

       // This broadcast is sent after every branch, including statuses that post no notification.
       Intent in = new Intent("_checkinChange");
        LocalBroadcastManager.getInstance(context).sendBroadcast(in);

    }
}
