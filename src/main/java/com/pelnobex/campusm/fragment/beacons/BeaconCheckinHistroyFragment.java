package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.fragment.ShellPageFragment;

/** Page "Check-in history" of the main screen. */
public class BeaconCheckinHistroyFragment extends ShellPageFragment {

    public BeaconCheckinHistroyFragment() {
        super("Check-in history");
    }
}
