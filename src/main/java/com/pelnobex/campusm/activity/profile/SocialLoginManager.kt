package com.pelnobex.campusm.activity.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.`object`.ProfileGroup
import com.pelnobex.campusm.`object`.findIndexInApp

/**
 * Keeps the group picked before the browser opens, so the app can find it again when the sign-in
 * redirect brings the user back.
 */
object SocialLoginManager {

    private var pendingProfileGroup: ProfileGroup? = null

    fun doSocialLogin(profileGroup: ProfileGroup, context: Activity) {
        pendingProfileGroup = profileGroup
        // The redirect keeps only the host and the "link" parameter of the decoded
        // socialLoginRedirect; the link is encoded as its value, so a query of its own stays in
        // it. Everything is then re-encoded as one "redirect" value so its own query does not
        // merge into the outer one.
        val signInUri = Uri
            .parse(cmApp.getWebHost(context) + SetupCredentialsCMAUTHViewController.kcmAuthSSOPath + profileGroup.groupId + "?platform=android&redirect=" + Uri.encode("https://" + Uri.parse(Uri.decode(profileGroup.socialLoginRedirect)).host + "?apn=com.pelnobex.campusm.lsbuni&link=" + Uri.encode(Uri.parse(Uri.decode(profileGroup.socialLoginRedirect)).getQueryParameter("link"))))

        val browserIntent = Intent(Intent.ACTION_VIEW, signInUri)
        context.startActivity(browserIntent)
    }

    fun getPendingProfileGroupIndex(context: Context): Int? {
        // Returns null when no social login has been started in this process.
        return if (pendingProfileGroup == null) null else findIndexInApp(pendingProfileGroup!!, context.applicationContext as cmApp)
    }
}
