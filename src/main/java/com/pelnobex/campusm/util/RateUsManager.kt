package com.pelnobex.campusm.util

/**
 * Counts the app openings since the rate-us sheet was last answered; cancelling the sheet starts
 * the count again.
 */
object RateUsManager {
    @JvmStatic
    var lastOpenedCount = 0
        private set

    @JvmStatic
    fun clearLastOpenedCount() {
        lastOpenedCount = 0
    }
}
