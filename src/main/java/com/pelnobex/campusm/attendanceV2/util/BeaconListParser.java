/*
 * Callers set the list and then read the JSON text from it. The constructor takes a context but
 * keeps nothing from it.
 */
package com.pelnobex.campusm.attendanceV2.util;

import android.content.Context;

import com.pelnobex.campusm.Dbg;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns the ranged beacons into the JSON array a check-in carries:
 * [{"uuid":..,"major":..,"minor":..,"accuracy":..}], every value a string.
 */
public class BeaconListParser {
    private ArrayList<BeaconDataModel> beacons = new ArrayList<>();

    public BeaconListParser(Context context) {
    }

    public void setBeaconsList(ArrayList<BeaconDataModel> list) {
        // A null list becomes empty, and any other list is copied, so later additions or removals
        // in the caller's list do not change the output.
        beacons = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public String getBeaconData() {
        JSONArray array = new JSONArray();
        try {
            for (BeaconDataModel beacon : beacons) {
                JSONObject item = new JSONObject();
                // String.valueOf writes an unset field as the text "null" rather than leaving the
                // key out.
                item.put("uuid", String.valueOf(beacon.getUuid()));
                item.put("major", String.valueOf(beacon.getMajorNo()));
                item.put("minor", String.valueOf(beacon.getMinorNo()));
                item.put("accuracy", String.valueOf(beacon.getProximity()));
                array.put(item);
            }
        } catch (Exception e) {
            // Entries added before an error are still returned; an empty list gives "[]".
            Dbg.e("BeaconListParser", "getBeaconData " + e.getMessage());
        }
        return array.toString();
    }
}
