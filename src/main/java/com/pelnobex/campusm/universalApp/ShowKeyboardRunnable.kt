/*
 * Gives the orgPicker field of OrgSelectActivity focus and asks the input method service to show
 * the soft keyboard for it.
 */
package com.pelnobex.campusm.universalApp

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/** Focuses the organisation picker and shows the keyboard for it. */
class ShowKeyboardRunnable(private val activity: OrgSelectActivity) : Runnable {
    override fun run() {
        // When the layout has no orgPicker view, this does nothing.
        val picker = activity.findViewById<EditText>(com.pelnobex.campusm.bigskyu.R.id.orgPicker) ?: return
        picker.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT is a request the system may decline, so the keyboard is not guaranteed to
        // appear.
        imm.showSoftInput(picker, InputMethodManager.SHOW_IMPLICIT)
    }
}
