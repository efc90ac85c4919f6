/*
 * Lets the user choose an organisation from UniversalAppMinionsManager.minionOrgs by typing into
 * the picker. Typed text goes to OrgSelectAdapter, which filters the list. A tapped row calls back
 * into onOrgSelected, which hides the keyboard, stores and persists the choice, then opens Main.
 * The searchByName flag decides both the keyboard type and how the adapter matches.
 */
package com.pelnobex.campusm.universalApp

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnobex.campusm.lsbuni.R
import com.pelnobex.campusm.startup.Main

class OrgSelectActivity : AppCompatActivity() {

    /**
     * Built when the activity is constructed. The lambda sends a tapped row back to onOrgSelected.
     */
    val adapter = OrgSelectAdapter(this, UniversalAppMinionsManager.minionOrgs) { org -> onOrgSelected(org) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.org_select_fragment)
        supportActionBar?.hide()

        findViewById<ImageView>(com.pelnobex.campusm.bigskyu.R.id.backButton)!!.setOnClickListener(BackButtonClickListener(this))

        findViewById<EditText>(com.pelnobex.campusm.bigskyu.R.id.orgPicker)!!.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only text longer than two characters is passed on, so "ab" is ignored and "abc"
                // filters. Deleting back to two characters leaves the last results on screen.
                if (s.toString().length > 2) adapter.setSearchText(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { /* Not Used */ }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { /* Not Used */ }

        })

        // Name search gets a text keyboard, and code search gets a numeric one.
        findViewById<EditText>(com.pelnobex.campusm.bigskyu.R.id.orgPicker)!!.inputType =
            if (UniversalAppMinionsManager.searchByName) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_NUMBER

        // The runnable is posted on the picker's view to run 500 ms later, not during onCreate.
        findViewById<EditText>(com.pelnobex.campusm.bigskyu.R.id.orgPicker)!!.postDelayed(ShowKeyboardRunnable(this), 500)

        findViewById<RecyclerView>(com.pelnobex.campusm.bigskyu.R.id.orgList)!!.layoutManager =  LinearLayoutManager(this)
        findViewById<RecyclerView>(com.pelnobex.campusm.bigskyu.R.id.orgList)!!.adapter = adapter
    }

    fun onOrgSelected(org: MinionOrg){
        val intent = Intent(this, Main::class.java)

        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<EditText>(com.pelnobex.campusm.bigskyu.R.id.orgPicker)!!.windowToken, 0)

        // The selection is set before persist is called, and both happen before Main is started.
        UniversalAppMinionsManager.selectedOrg = org
        UniversalAppMinionsManager.persist(this)
        startActivity(intent)
    }
}
