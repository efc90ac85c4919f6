package com.pelnobex.campusm.fragment.map;

/** Told whether the location permission asked for by LocationHelper.startGPS was granted. */
public interface OnLocationPermissionGrantedListener {
    void onRequestGranted();

    void onPermissionDenied();
}
