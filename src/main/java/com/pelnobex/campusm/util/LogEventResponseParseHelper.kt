/*
 * Builds a LogEventResponse from the logger's JSON, treating a null answer as failure and any
 * missing field as false or empty.
 */
package com.pelnobex.campusm.util

import org.json.JSONObject

/** Reads the debug logger's answer: {"success":true,"message":"..","errorMsg":".."}. */
object LogEventResponseParseHelper {
    fun parseFromJSON(json: JSONObject?): LogEventResponse {
        if (json == null) return LogEventResponse(false, "", "no answer")
        return LogEventResponse(json.optBoolean("success", false), json.optString("message", ""), json.optString("errorMsg", ""))
    }
}
