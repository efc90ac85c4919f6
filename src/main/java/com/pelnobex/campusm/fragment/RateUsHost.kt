package com.pelnobex.campusm.fragment

import android.content.Intent
import android.net.Uri
import com.pelnobex.campusm.activity.FragmentHolder
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.util.RateUsManager

/** The app's side of the rate-us sheet: the store page, the feedback chooser, or just closing. */
class RateUsHost(private val activity: FragmentHolder) : RateUsDialog.RateDialogHost {
    override fun launchRateFlow() {
        RateUsManager.answered()
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse((activity.application as cmApp).androidMarketplaceUrl)))
    }

    override fun writeFeedback() {
        RateUsManager.answered()
        activity.showFeedbackOptionDialog()
    }

    override fun dismiss() {
        RateUsManager.answered()
    }
}
