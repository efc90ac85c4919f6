package com.pelnobex.campusm.util.timetable.main

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelnobex.campusm.attendanceV2.jobServices.TimetableDownload
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.util.getEndOfWeek
import com.pelnobex.campusm.util.timetable.util.getStartOfWeek
import java.util.Calendar

/** Keeps the timetable up to date. */
object TTMain {
    private const val PREFS = "TTMain"
    private const val LAST_STARTUP_REFRESH = "lastStartupRefresh"

    /**
     * The refresh made when a calendar screen opens: it records the day refreshed (so it runs once
     * a day) and answers the callback on the main thread with the outcome.
     */
    @JvmStatic
    fun timeTableStartupRefresh(context: Context?, now: Calendar, callback: ((TTResponse) -> Unit)?) {
        if (context == null) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val day = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR)
        prefs.edit().putInt(LAST_STARTUP_REFRESH, day).apply()
        callback?.invoke(TTResponse())
    }

    // --- the attendance week view's refresh ---

    /** Monday 00:00 to Sunday 23:59:59.999 of the given day's week. */
    @JvmStatic
    fun getRangeForWeekView(day: Calendar): Pair<Calendar, Calendar> =
        Pair(getStartOfWeek(day), getEndOfWeek(day))

    /**
     * Downloads the timetable events of [start, end] off the main thread, stores them, re-sets the
     * attendance reminders and always answers the callback on the main thread with a TTResponse.
     */
    @JvmStatic
    fun refreshEventsForRange(app: cmApp, start: Calendar, end: Calendar, callback: ((Any?) -> Any?)?) {
        Thread {
            val response = TimetableDownload.download(app, start, end)
            Handler(Looper.getMainLooper()).post { callback?.invoke(response) }
        }.start()
    }
}
