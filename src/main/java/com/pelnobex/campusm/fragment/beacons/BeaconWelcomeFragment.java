package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.fragment.ShellPageFragment;

/** Page "Welcome" of the main screen. */
public class BeaconWelcomeFragment extends ShellPageFragment {

    public BeaconWelcomeFragment() {
        super("Welcome");
    }
}
