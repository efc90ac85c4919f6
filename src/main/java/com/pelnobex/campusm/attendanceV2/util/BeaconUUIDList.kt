/*
 * Holds the beacon UUID list as app-wide state and pushes each new assignment to every registered
 * listener.
 */
package com.pelnobex.campusm.attendanceV2.util

object BeaconUUIDList{
     private var listeners : Array<BeaconUUIDListener> = arrayOf()
     /**
      * The setter stores the value before notifying, so listeners that read uuidList see the new
      * list.
      */
     var uuidList : Array<String> = arrayOf()
     set(value) {
         field = value
         listeners.forEach {
             it.onListUpdated(value)
         }
     }

    fun addListener(listener : BeaconUUIDListener){
        listeners = listeners.plus(listener)
    }

    fun removeListener(listener : BeaconUUIDListener){
        listeners = listeners.filter { it != listener }.toTypedArray()
    }
}
