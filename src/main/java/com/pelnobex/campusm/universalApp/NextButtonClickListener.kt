package com.pelnobex.campusm.universalApp

import android.content.Intent
import android.view.View

/** Opens the organisation search from the welcome screen. */
class NextButtonClickListener(private val activity: MasterAppWelcomeActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.startActivity(Intent(activity, OrgSelectActivity::class.java))
    }
}
