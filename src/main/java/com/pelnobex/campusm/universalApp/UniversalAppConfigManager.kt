package com.pelnobex.campusm.universalApp

import com.pelnobex.campusm.cmApp

/** A universal app serves several organisations: set by the "universalApp" default (Y/true). */
fun isUniversalApp(app: cmApp): Boolean {
    val value = app.defaults?.getProperty("universalApp") ?: return false
    return value.equals("Y", ignoreCase = true) || value.equals("true", ignoreCase = true)
}
