package com.pelnobex.campusm.util.timetable.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Dates as the timetable services write them: ISO 8601 with milliseconds and the offset. */
private const val SERVICE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
private val PARSE_FORMATS = arrayOf(SERVICE_FORMAT, "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss")

/** The calendar written in the services' date format, e.g. 2024-02-05T09:00:00.000+00:00. */
fun toServiceString(calendar: Calendar): String {
    val format = SimpleDateFormat(SERVICE_FORMAT, Locale.US)
    format.timeZone = calendar.timeZone
    return format.format(calendar.time)
}

/** Reads a service date (or epoch milliseconds); null when the text is empty or unreadable. */
fun convertDateString(text: String?): Date? {
    if (text.isNullOrBlank()) return null
    val trimmed = text.trim()
    if (trimmed.all { it.isDigit() }) return Date(trimmed.toLong())
    for (pattern in PARSE_FORMATS) {
        try {
            return SimpleDateFormat(pattern, Locale.US).parse(trimmed)
        } catch (e: ParseException) {
            // try the next form
        }
    }
    return null
}

/** Monday 00:00:00.000 of the calendar's week. */
fun getStartOfWeek(calendar: Calendar): Calendar {
    val start = calendar.clone() as Calendar
    start.set(Calendar.HOUR_OF_DAY, 0)
    start.set(Calendar.MINUTE, 0)
    start.set(Calendar.SECOND, 0)
    start.set(Calendar.MILLISECOND, 0)
    val daysFromMonday = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7
    start.add(Calendar.DAY_OF_MONTH, -daysFromMonday)
    return start
}

/** Sunday 23:59:59.999 of the calendar's week. */
fun getEndOfWeek(calendar: Calendar): Calendar {
    val end = getStartOfWeek(calendar)
    end.add(Calendar.DAY_OF_MONTH, 7)
    end.add(Calendar.MILLISECOND, -1)
    return end
}
