package com.pelnobex.campusm.util.timetable.data

import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.util.timetable.util.getEndOfWeek
import java.util.Calendar

/** Reads the stored timetable events (kept by TTMain.refreshEventsForRange). */
object TTDataSelector {

    private fun events(eventRef: String?): List<CalendarItem> {
        val app = cmApp.getInstance() ?: return emptyList()
        return try {
            AttendanceV2DataHelper(app).getTimetableEvents(eventRef)
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** The events not yet ended, up to the end of the current week. */
    fun getEventsThroughEndOfWeek(): Collection<CalendarItem> {
        val now = System.currentTimeMillis()
        val endOfWeek = getEndOfWeek(Calendar.getInstance()).timeInMillis
        return events(null).filter { item ->
            val start = item.start?.time ?: return@filter false
            val end = item.end?.time ?: start
            end >= now && start <= endOfWeek
        }
    }

    /** The timetable event with this ref, or null. */
    fun getCalItemByRef(eventRef: String?): CalendarItem? {
        if (eventRef == null) return null
        return events(eventRef).firstOrNull()
    }
}
