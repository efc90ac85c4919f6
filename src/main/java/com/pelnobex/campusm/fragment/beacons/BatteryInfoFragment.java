package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.fragment.ShellPageFragment;

/** Page "Battery" of the main screen. */
public class BatteryInfoFragment extends ShellPageFragment {

    public BatteryInfoFragment() {
        super("Battery");
    }
}
