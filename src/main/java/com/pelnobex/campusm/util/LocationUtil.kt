/*
 * Keeps the latest fused location fix in lastLocation. scanLocation starts high-accuracy updates
 * that feed one shared callback, and stopScanning removes that same callback. Both return quietly
 * when fine location permission is not granted, so lastLocation stays null until a result arrives.
 * It keeps its last value after scanning stops.
 */
package com.pelnobex.campusm.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location

import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

object LocationUtil {
    var lastLocation: Location? = null
    /**
     * A single callback instance lets stopScanning unregister exactly the updates that
     * scanLocation registered.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            lastLocation = locationResult.lastLocation
        }
    }

    @SuppressLint("MissingPermission")
    fun scanLocation(context: Context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val locationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        val locationRequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            // The interval is in milliseconds, so updates are requested about every 5 seconds.
            interval = 5000
        }
        locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    fun stopScanning(context: Context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val locationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        // If permission was revoked after scanning began, this returns early and the updates are
        // not removed.
        locationProviderClient.removeLocationUpdates(locationCallback)
    }
}
