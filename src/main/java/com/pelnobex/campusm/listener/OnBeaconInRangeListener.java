package com.pelnobex.campusm.listener;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

import java.util.Collection;

/** Told each batch of beacons seen while the app ranges (cmApp.addOnBeaconInRangeListener). */
public interface OnBeaconInRangeListener {
    void onBeaconInRange(Collection<Beacon> beacons, Region region);
}
