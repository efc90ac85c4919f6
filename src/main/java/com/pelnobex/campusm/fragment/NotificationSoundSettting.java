package com.pelnobex.campusm.fragment;

/** Page "Notification sound" of the main screen. */
public class NotificationSoundSettting extends ShellPageFragment {

    public NotificationSoundSettting() {
        super("Notification sound");
    }
}
