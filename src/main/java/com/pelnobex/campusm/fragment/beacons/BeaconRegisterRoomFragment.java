package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.fragment.ShellPageFragment;

/** Page "Room" of the main screen. */
public class BeaconRegisterRoomFragment extends ShellPageFragment {

    public BeaconRegisterRoomFragment() {
        super("Room");
    }
}
