/*
 * Callback through which BeaconUUIDList hands out each newly assigned UUID list.
 */
package com.pelnobex.campusm.attendanceV2.util

interface BeaconUUIDListener {
    fun onListUpdated(uuidList : Array<String>)
}
