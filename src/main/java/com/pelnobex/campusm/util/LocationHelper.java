/*
 * Keeps the shared cmApp.currentLocation updated from every enabled location provider. startGPS
 * checks for fine or coarse permission and either starts updates at once or asks FragmentHolder
 * and starts them from the result. stopGPS removes the single static listener and clears it so a
 * later start can register again. startUpdates does nothing while that listener exists, so
 * repeated starts add no second registration.
 */
package com.pelnobex.campusm.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.map.OnLocationPermissionGrantedListener;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

/**
 * Starts and stops location updates that keep cmApp.currentLocation fresh. When the permission
 * is missing it is asked for through FragmentHolder; the listener hears the outcome of that
 * request only (with the permission already granted, updates just start).
 */
public class LocationHelper {

    /**
     * Set by startUpdates and cleared by stopGPS; it is static, so every caller shares the one
     * registration.
     */
    private static LocationListener locationListener;

    public static void startGPS(final Activity activity, @Nullable final OnLocationPermissionGrantedListener listener,
                                final boolean background) {
        if (hasPermission(activity)) {
            startUpdates(activity);
            return;
        }
        // Background location is a separate permission only from Android Q on; below that, or for
        // foreground use, fine location alone is requested.
        String[] perms = background && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // Only a FragmentHolder can ask for the permission; any other activity reports denial to
        // the listener straight away.
        if (activity instanceof FragmentHolder) {
            ((FragmentHolder) activity).requestPermissions(perms, null, new OnPermissionRequestListener() {
                @Override
                public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                    // The permission is checked again instead of reading grantResults, so a grant
                    // of coarse location alone also starts updates and counts as granted.
                    if (hasPermission(activity)) {
                        startUpdates(activity);
                        if (listener != null) listener.onRequestGranted();
                    } else if (listener != null) {
                        listener.onPermissionDenied();
                    }
                }
            });
        } else if (listener != null) {
            listener.onPermissionDenied();
        }
    }

    public static void stopGPS(Activity activity) {
        if (locationListener != null) {
            LocationManager lm = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) lm.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    static boolean hasPermission(Context context) {
        // Either fine or coarse location is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    private static void startUpdates(Activity activity) {
        LocationManager lm = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Returns early when updates are already registered, so a second start adds no second
        // listener.
        if (lm == null || locationListener != null) return;
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                cmApp.currentLocation = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            for (String provider : lm.getProviders(true)) {
                Location last = lm.getLastKnownLocation(provider);
                // Seeds the location with the newest last-known fix across providers before any
                // update arrives; an older fix never replaces a newer one.
                if (last != null && (cmApp.currentLocation == null || last.getTime() > cmApp.currentLocation.getTime())) {
                    cmApp.currentLocation = last;
                }
                // Asks for updates at most every 1000 ms with no minimum distance, delivered on
                // the main looper.
                lm.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            }
        } catch (Exception ex) {
            // A failure is only logged; the caller is not told.
            Dbg.e("LocationHelper", "startGPS: " + ex);
        }
    }
}
