package com.pelnobex.campusm.util.timetable.data

/** The outcome of a timetable refresh: a sign-in URL to follow when the service asked for one. */
class TTResponse(val redirect: String? = null, val error: String? = null)
