package com.pelnobex.campusm.fragment;

/** Page "Notifications" of the main screen. */
public class SettingsNotifications extends ShellPageFragment {

    public SettingsNotifications() {
        super("Notifications");
    }
}
