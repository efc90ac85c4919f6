/*
 * Registers a one-shot activity-result listener on FragmentHolder for QR actions only. When the
 * scan result arrives, it builds a javascript: URL that calls the page's callback and loads it
 * into the WebView, then unregisters itself.
 */
package com.pelnobex.campusm.listener

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.google.gson.JsonObject
import com.pelnobex.campusm.activity.FragmentHolder
import com.pelnobex.campusm.`object`.ActionBroker

/**
 * Waits for the result of a QR scan started by a web page (action type 10, typeScanQR) and hands
 * it to the page's callback: cb("success", {"value": text}) or cb("cancel").
 */
class OnQRScanListener(
    private val holder: FragmentHolder,
    private val webView: WebView?,
    private val actionInstance: ActionBroker.ActionInstance
) {
    private var listener: FragmentHolder.OnActivityResultListener? = null

    fun subscribeForQrEvent() {
        // Actions without the QR flag register nothing, so their results never reach the page.
        if (!isQRScanObject(actionInstance)) return
        // Without a callback name the built URL calls an empty name.
        val cb = actionInstance.extras.getString(FragmentHolder.EXTRA_QR_CB, "")
        val l = object : FragmentHolder.OnActivityResultListener() {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode != FragmentHolder.SCANQR_REQUEST_CODE) return
                val text = data?.getStringExtra("SCAN_RESULT")
                // Success needs both RESULT_OK and a non-null text, e.g. "ABC" gives
                // javascript:cb("success",{"value":"ABC"}). Anything else reports cancel.
                val url = if (resultCode == Activity.RESULT_OK && text != null) {
                    val result = JsonObject()
                    result.addProperty("value", text)
                    "javascript:$cb(\"success\",$result)"
                } else {
                    "javascript:$cb(\"cancel\")"
                }
                holder.runOnUiThread {
                    webView?.loadUrl(url)
                    // Removed after the first matching result so later scans do not call this
                    // page's callback again.
                    holder.removeOnActivityResultListener(this)
                }
            }
        }
        listener = l
        holder.addOnActivityResultListener(l)
    }

    companion object {
        @JvmStatic
        fun isQRScanObject(actionInstance: ActionBroker.ActionInstance?): Boolean =
            actionInstance?.extras?.getBoolean(FragmentHolder.EXTRA_QR_TYPE, false) == true
    }
}
