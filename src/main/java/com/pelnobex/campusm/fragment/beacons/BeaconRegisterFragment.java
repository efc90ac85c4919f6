package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.fragment.ShellPageFragment;

/** Page "Register" of the main screen. */
public class BeaconRegisterFragment extends ShellPageFragment {

    public BeaconRegisterFragment() {
        super("Register");
    }
}
