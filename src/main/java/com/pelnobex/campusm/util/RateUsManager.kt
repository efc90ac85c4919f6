package com.pelnobex.campusm.util

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity
import com.pelnobex.campusm.fragment.RateUsDialog

/**
 * Counts the app openings since the rate-us sheet was last answered (kept in the "rateUs"
 * preferences); cancelling the sheet starts the count again. After OPENINGS_BEFORE_ASKING openings
 * the sheet is shown, until it is answered.
 */
object RateUsManager {
    const val OPENINGS_BEFORE_ASKING = 5
    private const val KEY_COUNT = "lastOpenedCount"
    private const val KEY_ANSWERED = "answered"

    private var prefs: SharedPreferences? = null

    @JvmStatic
    val lastOpenedCount: Int
        get() = prefs?.getInt(KEY_COUNT, 0) ?: 0

    @JvmStatic
    fun clearLastOpenedCount() {
        prefs?.edit()?.putInt(KEY_COUNT, 0)?.apply()
    }

    /** One opening of the app; shows the sheet from the activity once enough have been counted. */
    @JvmStatic
    fun appOpened(activity: FragmentActivity, host: RateUsDialog.RateDialogHost): Boolean {
        val p = activity.applicationContext.getSharedPreferences("rateUs", Context.MODE_PRIVATE)
        prefs = p
        if (p.getBoolean(KEY_ANSWERED, false)) return false
        val count = p.getInt(KEY_COUNT, 0) + 1
        p.edit().putInt(KEY_COUNT, count).apply()
        if (count < OPENINGS_BEFORE_ASKING) return false
        RateUsDialog(host).show(activity.supportFragmentManager, "_RATEUS")
        return true
    }

    /** The user rated, wrote feedback or closed the sheet: it is not offered again. */
    @JvmStatic
    fun answered() {
        prefs?.edit()?.putBoolean(KEY_ANSWERED, true)?.apply()
    }
}
