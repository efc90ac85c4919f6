package com.pelnobex.campusm.util.timetable.services

import android.os.Bundle

/**
 * Receives the outcome of a timetable / calendar web service call. Every callback does nothing
 * by default; the one-argument finishedParsingData hands on to the two-argument one.
 */
open class TTWebServiceListener {
    open fun finishedParsingData(map: Map<String, *>?) {
        finishedParsingData(map, null)
    }

    open fun finishedParsingData(map: Map<String, *>?, extraBundle: Bundle?) {}

    open fun handleError(error: String?, errorDetail: String?) {}

    open fun receiveRedirectURL(url: String?) {}

    open fun setSSOUrl(ssoAuthUrl: String) {}

    open fun onReauthRequired(s: String?) {
        onReauthRequired()
    }

    open fun onReauthRequired() {}
}
