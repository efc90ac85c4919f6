package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.fragment.ShellPageFragment;

/** Page "Register" of the main screen. */
public class BeaconRegisterDetailsFragment extends ShellPageFragment {

    public BeaconRegisterDetailsFragment() {
        super("Register");
    }
}
