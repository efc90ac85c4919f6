package com.pelnobex.campusm.util

/** The debug logger's answer to an upload. */
class LogEventResponse(val success: Boolean, val message: String, val errorMsg: String)
