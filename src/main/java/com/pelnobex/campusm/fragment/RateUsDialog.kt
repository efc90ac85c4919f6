/*
 * Bottom sheet that asks the user to rate the app and can offer feedback actions, and it opens
 * fully expanded. Views are bound and labelled from DataHelper strings in onCreateView, and their
 * clicks go to listener objects that receive this dialog. Cancelling through back or an outside
 * touch calls RateUsManager.clearLastOpenedCount, unless clear has set doNotReset first.
 */
package com.pelnobex.campusm.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelnobex.campusm.lsbuni.R
import com.pelnobex.campusm.util.DataHelper
import com.pelnobex.campusm.util.FeedbackTypeManager
import com.pelnobex.campusm.util.RateUsManager

class RateUsDialog private constructor(val host : RateDialogHost): BottomSheetDialogFragment() {
    /**
     * Checked in onCancel and set only by clear.
     */
    var doNotReset: Boolean = false
    lateinit var makeItBetter: TextView
    lateinit var title: TextView
    lateinit var subTitle: TextView
    lateinit var button: TextView
    lateinit var closeButton: View
    lateinit var feedbackButton: TextView
    lateinit var notSatisfied: TextView

    /**
     * Dismisses while setting doNotReset, so a later onCancel on this instance skips the reset.
     */
    fun clear(){
        doNotReset = true
        super.dismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (!doNotReset) {
            RateUsManager.clearLastOpenedCount()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Attached here because the show listener needs the concrete BottomSheetDialog to reach
        // its sheet view.
        dialog.setOnShowListener(BottomSheetShowListener(dialog))
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.dialog_rate_us, container, false)
        title = view.findViewById(R.id.enjoyingApp)
        subTitle = view.findViewById(R.id.rateUs)
        button = view.findViewById(R.id.loveItButton)
        makeItBetter = view.findViewById(R.id.makeItBetter)
        closeButton = view.findViewById(R.id.closeButton)
        feedbackButton = view.findViewById(R.id.writeFeedback)
        notSatisfied = view.findViewById(R.id.notSatisfied)

        title.text = DataHelper.getDatabaseString(context, R.string.lpEnjoyingApp)
        subTitle.text = DataHelper.getDatabaseString(context, R.string.lpRateOrLeaveFeedback)
        button.text = DataHelper.getDatabaseString(context, R.string.lpLoveIt)
        notSatisfied.text = DataHelper.getDatabaseString(context, R.string.lpNotSatisfied)
        feedbackButton.text = DataHelper.getDatabaseString(context, R.string.lpWriteFeedback)
        makeItBetter.text = DataHelper.getDatabaseString(context, R.string.lpMakeCampusmBetter)


        button.setOnClickListener(RateButtonClickListener(this))
        closeButton.setOnClickListener(CloseButtonClickListener(this))
        feedbackButton.setOnClickListener(WriteFeedbackClickListener(this))
        // When feedback is not shown in the menu, the prompt, the label and the feedback button
        // are hidden, which leaves only the rate and close buttons.
        if (!FeedbackTypeManager.shouldShowInMenu()){
            notSatisfied.visibility = View.GONE
            feedbackButton.visibility = View.GONE
            makeItBetter.visibility = View.GONE
        }
        return view
    }


    interface RateDialogHost {
        fun launchRateFlow()
        fun writeFeedback()
        fun dismiss()
    }

    companion object {
        /**
         * Lets callers write RateUsDialog(host) even though the constructor is private.
         */
        operator fun invoke(host: RateDialogHost): RateUsDialog = RateUsDialog(host)
    }
}
