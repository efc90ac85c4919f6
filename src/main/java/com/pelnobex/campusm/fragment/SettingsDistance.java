package com.pelnobex.campusm.fragment;

/** Page "Distance" of the main screen. */
public class SettingsDistance extends ShellPageFragment {

    public SettingsDistance() {
        super("Distance");
    }
}
