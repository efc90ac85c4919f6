/*
 * Builds an updatePerson request from the app's person id, profile id and current password, plus
 * each non-null change, and posts it on a worker thread. On success the changed fields are copied
 * into cmApp and saved. Success means no fault string and a return status whose type is not "E".
 */
package com.pelnobex.campusm.util

import android.os.Handler
import android.os.Looper
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.connection.ServiceConnect

/**
 * Sends a profile change to the updatePerson service; on success the app's own copy (names,
 * email, password) is changed and saved. The callback gets the outcome on the main thread.
 */
object PersonUpdater {
    fun updatePerson(app: cmApp, details: PersonUpdateDetails, callback: (Boolean) -> Unit) {
        Thread({
            val request = ServiceConnect.newRequest("updatePerson")
            val root = request.rootElement
            NetworkHelper.createdom4jElementWithContent(root, "personId", app.personId)
            NetworkHelper.createdom4jElementWithContent(root, "profileId", app.profileId)
            NetworkHelper.createdom4jElementWithContent(root, "password", app.password)
            // Null fields are left out of the request entirely, while an empty string is still
            // sent as an empty element.
            details.newPassword?.let { NetworkHelper.createdom4jElementWithContent(root, "newPassword", it) }
            details.emailAddress?.let { NetworkHelper.createdom4jElementWithContent(root, "email", it) }
            details.firstName?.let { NetworkHelper.createdom4jElementWithContent(root, "firstName", it) }
            details.surname?.let { NetworkHelper.createdom4jElementWithContent(root, "surname", it) }
            val connect = ServiceConnect(app, app.defaults.getProperty("baseURL") + "/updatePerson")
            connect.dom4jpayload = request
            val response = connect.callService()
            val status = response["returnStatus"] as? Map<*, *>
            // A missing returnStatus counts as success as long as there is no fault.
            val ok = response["faultstring"] == null && status?.get("type") != "E"
            if (ok) {
                // Empty values are never written locally, so the stored value stays as it was.
                details.newPassword?.takeIf { it.isNotEmpty() }?.let { app.password = it }
                details.emailAddress?.takeIf { it.isNotEmpty() }?.let { app.email = it }
                details.firstName?.takeIf { it.isNotEmpty() }?.let { app.firstName = it }
                details.surname?.takeIf { it.isNotEmpty() }?.let { app.surname = it }
                app.saveState()
            }
            // The callback is posted to the main thread whether or not the update worked.
            Handler(Looper.getMainLooper()).post { callback(ok) }
        }, "updatePerson").start()
    }
}
