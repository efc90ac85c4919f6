/*
 * Robolectric shadows for the Play services fused location client and settings client, applied
 * through a test's @Config, that answer at once with completed tasks. A test sets lastLocation
 * before a check-in so getLastLocation returns it. After the app asks for updates, the test reads
 * callback and calls it itself to deliver a fix. Both fields are static, so they keep their values
 * across tests unless they are reset.
 */
package com.pelnobex.campusm.attendanceV2;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's fused location provider for tests (Play services is absent under Robolectric). */
public final class FusedLocationStandIn {
    static Location lastLocation;
    static LocationCallback callback;

    private FusedLocationStandIn() {
    }

    @Implements(FusedLocationProviderClient.class)
    public static class Client {
        @Implementation
        public Task<Location> getLastLocation() {
            return Tasks.forResult(lastLocation);
        }

        @Implementation
        public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback cb, Looper looper) {
            callback = cb;
            return Tasks.forResult(null);
        }

        @Implementation
        public Task<Void> removeLocationUpdates(LocationCallback cb) {
            // Clears callback only when it is the one registered, so removing some other callback
            // leaves the current one in place.
            if (callback == cb) callback = null;
            return Tasks.forResult(null);
        }
    }

    @Implements(SettingsClient.class)
    public static class Settings {
        @Implementation
        public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            return Tasks.forResult(null);
        }
    }
}
