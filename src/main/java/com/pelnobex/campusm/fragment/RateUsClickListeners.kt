package com.pelnobex.campusm.fragment

import android.view.View

/** "Love it": the host starts the store rating flow, then the sheet closes without a reset. */
class RateButtonClickListener(private val dialog: RateUsDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.host.launchRateFlow()
        dialog.clear()
    }
}

/** The close cross: the host is told, then the sheet closes without a reset. */
class CloseButtonClickListener(private val dialog: RateUsDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.host.dismiss()
        dialog.clear()
    }
}

/** "Write feedback": the host opens the feedback form, then the sheet closes without a reset. */
class WriteFeedbackClickListener(private val dialog: RateUsDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.host.writeFeedback()
        dialog.clear()
    }
}
