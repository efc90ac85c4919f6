package com.pelnobex.campusm.util.timetable.main

import android.content.Context

/**
 * Holds the timetable's in-memory state (selected day and last view) and writes it to
 * preferences when the main screen pauses, so it is restored on the next start.
 */
object TTStateManager {
    private const val PREFS = "TTState"

    var selectedDay: Long = 0
    var lastView: String? = null

    fun persist(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("selectedDay", selectedDay)
            .putString("lastView", lastView)
            .putLong("persistedAt", System.currentTimeMillis())
            .apply()
    }

    fun restore(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        selectedDay = prefs.getLong("selectedDay", 0)
        lastView = prefs.getString("lastView", null)
    }
}
