package com.pelnobex.campusm.fragment;

/** Page "Profile" of the main screen. */
public class SettingsProfile extends ShellPageFragment {

    public SettingsProfile() {
        super("Profile");
    }
}
