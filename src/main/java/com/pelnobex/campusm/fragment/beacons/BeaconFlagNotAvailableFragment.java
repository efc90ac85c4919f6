package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.fragment.ShellPageFragment;

/** Page "Not available" of the main screen. */
public class BeaconFlagNotAvailableFragment extends ShellPageFragment {

    public BeaconFlagNotAvailableFragment() {
        super("Not available");
    }
}
