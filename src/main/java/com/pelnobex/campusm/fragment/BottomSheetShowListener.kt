/*
 * Expands a bottom sheet dialog fully as soon as it is shown.
 */
package com.pelnobex.campusm.fragment

import android.content.DialogInterface
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelnobex.campusm.lsbuni.R

class BottomSheetShowListener(
    private val dialog: BottomSheetDialog
) :
    DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        // The sheet view is looked up in onShow, when the dialog's content is in place, and the !!
        // throws if no view has the design_bottom_sheet id.
        val bottomSheetInternal: FrameLayout = dialog.findViewById<FrameLayout>(
            R.id.design_bottom_sheet
        )!!
        val bottomSheetBehaviour = BottomSheetBehavior.from(bottomSheetInternal)
        bottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
