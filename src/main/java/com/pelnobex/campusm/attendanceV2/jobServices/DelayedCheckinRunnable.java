/*
 * Runs on a thread of UploadEventsJobService. It reloads the event by its ref, builds the check-in
 * from the stored item plus the one-time code, and saves it as pending. When the device is
 * connected, it hands the check-in to CheckinUploadRunnable on a new thread. Ranging is stopped on
 * every path, and the service is stopped here only when no upload thread was started.
 */
package com.pelnobex.campusm.attendanceV2.jobServices;

import android.content.ContentValues;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;
import com.pelnobex.campusm.attendanceV2.util.BeaconListParser;
import com.pelnobex.campusm.calendar.CalendarItemV2;
import com.pelnobex.campusm.util.LocationUtil;
import com.pelnobex.campusm.util.NetworkHelper;

/**
 * The beacon (crowd-source) check-in, run once the beacons have been ranged for a while: the
 * beacons seen and the last known location go with the check-in, which is stored as pending and
 * sent when online. Beacon ranging stops afterwards.
 */
class DelayedCheckinRunnable implements Runnable {
    private final UploadEventsJobService service;
    private final String eventRef;
    private final String otc;

    DelayedCheckinRunnable(UploadEventsJobService service, String eventRef, String otc) {
        this.service = service;
        this.eventRef = eventRef;
        this.otc = otc;
    }

    @Override
    public void run() {
        // Set only once an upload thread is started, and read below to decide whether this
        // runnable or that thread is left to end the service.
        boolean uploading = false;
        try {
            AttendanceV2DataHelper adh = new AttendanceV2DataHelper(service.getApplicationContext());
            CalendarItemV2 item = adh.getAttendanceV2CheckinEventByEventRef(eventRef);
            String status = item == null ? null : item.getCheckinStatus();
            // A check-in already "validated" or "unvalidated" is not sent again, and an unknown
            // event (null item) is skipped, so in both cases the runnable just stops ranging and
            // the service.
            if (item != null && !"validated".equals(status) && !"unvalidated".equals(status)) {
                ContentValues cv = new ContentValues();
                cv.put("checkinType", "0");
                cv.put("otc", otc);
                // Keeps the check-in time already recorded on the item; without one, the moment
                // this runnable runs is used instead.
                cv.put("checkin_time", item.getCheckinTime() != null ? item.getCheckinTime().getTime() : System.currentTimeMillis());
                cv.put("scannedQr", item.getScannedQr());
                CheckinRequestDataModel model = service.getCheckinRequestDataModel(item, null, cv,
                        LocationUtil.INSTANCE.getLastLocation(), true);
                // The offline flag goes with the model, so a check-in saved without network is
                // marked as such and stays pending.
                boolean offline = !NetworkHelper.isNetworkConnected(service.getApplicationContext());
                model.setIsOffline(offline ? "true" : "false");
                model.setBeaconsRequired(true);
                BeaconListParser parser = new BeaconListParser(service.getApplicationContext());
                // Takes the beacons the fragment currently holds; the parser copies the list, so
                // later ranging does not alter this check-in.
                parser.setBeaconsList(AttendanceV2Fragment.getBeaconsList());
                model.setBeaconInfo(parser.getBeaconData());
                // Saved as pending before any upload is attempted, so the record exists in the
                // database whatever the upload does.
                adh.updateCheckinStatusForStudent(model, "pending");
                if (!offline) {
                    uploading = true;
                    new Thread(new CheckinUploadRunnable(service, model)).start();
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and execution continues to the steps below, which stop
            // ranging and the service.
            Dbg.e("DelayedCheckinRunnable", "beacon check-in failed", e);
        }
        service.stopRangingBeacons();
        if (!uploading) {
            service.stopSelf();
        }
    }
}
