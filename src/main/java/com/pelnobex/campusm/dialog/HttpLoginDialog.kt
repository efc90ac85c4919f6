/*
 * Builds and shows a dialog that collects a username and password for a WebView HTTP
 * authentication request, and routes cancellation back to the HttpAuthHandler and the optional
 * listener.
 */
package com.pelnobex.campusm.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.webkit.HttpAuthHandler
import android.widget.EditText
import com.pelnobex.campusm.lsbuni.R
import com.pelnobex.campusm.util.DataHelper

/**
 * Basic log in handling for the login dialog.
 */
class HttpLoginDialog(
    private val context: Context, private val actionListener: OnLoginDialogActionListener? = null
) {

    /** Shows the login dialog */
    fun showLoginDialog(handler: HttpAuthHandler) {
        val alertBuilder = AlertDialog.Builder(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The title, hints and button labels come from DataHelper.getDatabaseString rather than
        // plain resources, and the title and the positive button share one string.
        alertBuilder.setTitle(DataHelper.getDatabaseString(context, R.string.lp_Log_in))
        val view: View = inflater.inflate(R.layout.login_dialog, null)
        val usernameField = view.findViewById<View>(R.id.username) as EditText
        val passwordField = view.findViewById<View>(R.id.password) as EditText
        usernameField.hint = DataHelper.getDatabaseString(context, R.string.lp_username)
        passwordField.hint = DataHelper.getDatabaseString(context, R.string.lp_password)
        alertBuilder.setView(view)
        alertBuilder.setPositiveButton(
            DataHelper.getDatabaseString(context, R.string.lp_Log_in),
            LoginClickListener(usernameField, passwordField, handler)
        )
        // The negative button calls cancel rather than dismiss, so the cancel listener below runs
        // and the handler is released the same way as for back or an outside touch.
        alertBuilder.setNegativeButton(
            DataHelper.getDatabaseString(
                context,
                R.string.lp_Cancel
            )
        ) { di, _ ->
            di.cancel()
        }
        // Cancel, back or a touch outside: the handler has to be cancelled too, or the WebView
        // request stays waiting for credentials.
        alertBuilder.setOnCancelListener {
            handler.cancel()
            actionListener?.onCancel()
        }
        // No reference to the shown dialog is kept, so nothing here can dismiss it later.
        alertBuilder.show()
    }
}
