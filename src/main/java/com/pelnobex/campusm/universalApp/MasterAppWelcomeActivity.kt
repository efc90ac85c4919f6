/*
 * Builds the welcome screen by filling the header, subheader and picker hint from
 * UniversalAppMinionsManager's labels. Focus changes on the org picker and taps on the next button
 * both go to listeners that receive this activity.
 */
package com.pelnobex.campusm.universalApp

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.pelnobex.campusm.lsbuni.R

class MasterAppWelcomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.master_app_welcome_fragment)

        findViewById<TextView>(com.pelnobex.campusm.bigskyu.R.id.headerText)!!.text = UniversalAppMinionsManager.mainLabel
        findViewById<TextView>(com.pelnobex.campusm.bigskyu.R.id.subheaderText)!!.text = UniversalAppMinionsManager.secondaryLabel

        findViewById<EditText>(com.pelnobex.campusm.bigskyu.R.id.orgPicker)!!.setHint(UniversalAppMinionsManager.searchLabel)
        findViewById<EditText>(com.pelnobex.campusm.bigskyu.R.id.orgPicker)!!.onFocusChangeListener = OrgPickerFocusListener(this)

        findViewById<View>(com.pelnobex.campusm.bigskyu.R.id.nextButton)!!.setOnClickListener(onClick)
    }

    /**
     * Set while the activity is constructed, so it already exists when onCreate attaches it to the
     * next button. The onClick getter returns this same instance every time.
     */
    private val nextClickListener: View.OnClickListener = NextButtonClickListener(this)
    val onClick get() = nextClickListener
}
