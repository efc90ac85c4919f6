/*
 * Finishes OrgSelectActivity on a click, which returns the user to the screen that opened the
 * search.
 */
package com.pelnobex.campusm.universalApp

import android.view.View

/** Leaves the organisation search. */
class BackButtonClickListener(private val activity: OrgSelectActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
