/*
 * Mirrors the MYPROFILE instance id in memory and in private SharedPreferences, with -1 meaning
 * there is no profile. Call init before isMyProfileAvailable so the stored value is loaded; until
 * then the in-memory value is -1. myProfilePIUrl builds the product screen URL from startup data.
 */
package com.pelnobex.campusm.util

import android.content.Context
import android.content.SharedPreferences

import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.lsbuni.R

object MyProfileManager {
    const val MyProfileProductName = "MYPROFILE"
    var myProfileInstanceId = -1
        private set

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("MyProfileInstanceId", Context.MODE_PRIVATE)
    }

    fun clear(context: Context) {
        myProfileInstanceId = -1
        // Stores -1 instead of removing the key, so init reads the same result either way; apply
        // writes asynchronously.
        getPreferences(context).edit().putInt("MyProfileInstanceId", -1).apply()
    }

    fun init(context: Context) {
        myProfileInstanceId = getPreferences(context).getInt("MyProfileInstanceId", -1)
    }

    fun isMyProfileAvailable(): Boolean {
        return myProfileInstanceId != -1
    }

    fun myProfilePIUrl(context: Context): String {
        val app = context.applicationContext as cmApp
        // With webHost "H" and scheme string "S", the result is "h/s/myprofile/myprofile";
        // lowercase() also lowercases the host.
        return buildString {
            append(app.startupData["webHost"])
            append("/")
            append(app.resources.getString(R.string.campusmUrlSchemeForProductScreens))
            append("/MYPROFILE/MYPROFILE")
        }.lowercase()
    }

    fun saveMyProfileInstanceId(context: Context, instanceId: Int) {
        myProfileInstanceId = instanceId
        getPreferences(context).edit().putInt("MyProfileInstanceId", instanceId).apply()
    }
}
