/*
 * Filters each batch of ranged beacons against a fixed list of UUIDs and records the matches in
 * the shared static list AttendanceV2Fragment.beaconsToSend. Each ranged beacon is tried against
 * each search UUID, compared without regard to case. A match is then looked up in the list by
 * UUID, major and minor. A beacon not yet listed is appended, and a listed one is replaced only
 * when the new reading is nearer, so across ranging callbacks the list holds one entry per beacon
 * with its closest distance so far.
 */
package com.pelnobex.campusm.attendanceV2;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.util.BeaconDataModel;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Range notifier that collects the ranged beacons matching the search UUIDs
 *
 */
class BeaconRangeListener implements RangeNotifier {

    // Search list of UUIDs
    final String [] searchUuids;

    /**
     * The UUID array must not be null because every ranged beacon loops over it.
     */
    BeaconRangeListener(final String[] searchUUIDs) {
        // The array is kept by reference, so changes the caller makes to it later alter which
        // beacons match.
        searchUuids = searchUUIDs;
    }

    /**
     * Adds to and updates the shared list in place and returns nothing; a null or empty collection
     * leaves the list untouched.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> iBeacons, Region region) {
        // Test if the List from the iBeaconService contains at least one beacon
        if (iBeacons != null && iBeacons.size() > 0) {

        	Dbg.d(AttendanceV2Fragment.TAG,"did range beacons");
            // Loop through the iBeacon list, keeping the closest reading of each matching beacon
            for (Beacon iBeacon : iBeacons) {
                for (String searchUUID : searchUuids) {
                    Dbg.d(AttendanceV2Fragment.TAG, "found beacon uuid: " + iBeacon.getId1().toString());
                    // Test if the beacon id matches one of the searched UUIDs
                    if (iBeacon.getId1().toString().equalsIgnoreCase(searchUUID)) {
                        Dbg.d(AttendanceV2Fragment.TAG, "found beacon in search list " + iBeacon.getId1().toString());
                        // Set for any identity match, whether or not the stored reading is
                        // replaced, so a listed beacon is never added twice, even when its UUID
                        // appears twice in the search list.
                        boolean beaconAlreadyOnList = false;
                        for(int i = 0; i < AttendanceV2Fragment.beaconsToSend.size(); i++) {
                            if(AttendanceV2Fragment.beaconsToSend.get(i).getUuid().equalsIgnoreCase(searchUUID) && iBeacon.getId1().toString().equalsIgnoreCase(AttendanceV2Fragment.beaconsToSend.get(i).getUuid()) && iBeacon.getId2().toString().equalsIgnoreCase(AttendanceV2Fragment.beaconsToSend.get(i).getMajorNo()) && iBeacon.getId3().toString().equalsIgnoreCase(AttendanceV2Fragment.beaconsToSend.get(i).getMinorNo())) {
                                Dbg.d(AttendanceV2Fragment.TAG, "beacon already on list");
                                // The stored distance is a string written by String.valueOf, so it
                                // parses back to the same double; e.g. stored 2.5 and new 1.8
                                // replaces the entry with 1.8, while a new 3.0 or an equal 2.5
                                // keeps the old entry.
                                if(Double.parseDouble(AttendanceV2Fragment.beaconsToSend.get(i).getProximity()) > iBeacon.getDistance()) {
                                    BeaconDataModel proxCheckBeaconData = new BeaconDataModel();
                                    proxCheckBeaconData.setUuid(iBeacon.getId1().toString());
                                    proxCheckBeaconData.setMajorNo(iBeacon.getId2().toString());
                                    proxCheckBeaconData.setMinorNo(iBeacon.getId3().toString());
                                    proxCheckBeaconData.setProximity(String.valueOf(iBeacon.getDistance()));
                                    AttendanceV2Fragment.beaconsToSend.set(i, proxCheckBeaconData);
                                    Dbg.d(AttendanceV2Fragment.TAG, "beacon already on list, but this is better proximity");
                                }
                                beaconAlreadyOnList = true;
                            }
                        }
                        if(!beaconAlreadyOnList) {
                            Dbg.d(AttendanceV2Fragment.TAG, "new beacon being added to list: " + iBeacon.getId1().toString());
                            BeaconDataModel beaconData = new BeaconDataModel();
                            beaconData.setUuid(iBeacon.getId1().toString());
                            beaconData.setMajorNo(iBeacon.getId2().toString());
                            beaconData.setMinorNo(iBeacon.getId3().toString());
                            beaconData.setProximity(String.valueOf(iBeacon.getDistance()));
                            AttendanceV2Fragment.beaconsToSend.add(beaconData);
                        }
                    }
                }
            }
        }
    }
}
