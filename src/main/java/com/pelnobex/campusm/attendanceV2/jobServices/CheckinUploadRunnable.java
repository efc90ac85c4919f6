package com.pelnobex.campusm.attendanceV2.jobServices;

import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;

/**
 * Sends a check-in already stored as pending (with the other pending ones) and stops the service.
 */
class CheckinUploadRunnable implements Runnable {
    private final UploadEventsJobService service;
    private final CheckinRequestDataModel checkin;

    CheckinUploadRunnable(UploadEventsJobService service, CheckinRequestDataModel checkin) {
        this.service = service;
        this.checkin = checkin;
    }

    @Override
    public void run() {
        service.uploadPendingEvents(checkin);
    }
}
