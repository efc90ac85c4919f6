package com.pelnobex.campusm.universalApp

import android.view.View

/** Focusing the picker on the welcome screen opens the organisation search. */
class OrgPickerFocusListener(private val activity: MasterAppWelcomeActivity) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            activity.onClick.onClick(v)
        }
    }
}
