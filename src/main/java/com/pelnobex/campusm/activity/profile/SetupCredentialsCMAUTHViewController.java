/*
 * Drives the first-run CMAUTH sign-in for one profile group. onCreate copies the group's
 * authAccess map into auth; social-login groups are handed to SocialLoginManager and get nothing
 * else, while other groups load the web sign-in page in a WebView whose client sends every URL to
 * handleCallback. When the callback URL carries a new token, it is stored with app.setCMAUTHToken,
 * and a background thread calls ServiceConnect.login with the JWT's username, puts the role names
 * in app.userAppRoles and opens AvailableProfile with the token's claims. The SSO subclass reuses
 * all of this and only swaps the logout listener.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.ProfileGroup;
import com.pelnobex.campusm.object.ProfileGroupKt;
import com.pelnobex.campusm.object.ProfileParser;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.jwt.JWT;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * First-run CMAUTH sign-in (extra profileGroupIndex): the web sign-in page at
 * webHost + kcmAuthSSOPath + groupId redirects to kcmAuthCallback?token=<JWT>; the token is
 * stored, the user's roles are read from the group's auth endpoint, and AvailableProfile offers
 * the allowed profiles. Social groups sign in in the browser instead.
 */
public class SetupCredentialsCMAUTHViewController extends AppCompatActivity {
    /**
     * The callback value is both sent as the redirect parameter of the sign-in URL and matched by
     * prefix in handleCallback, so the two stay in step.
     */
    public static String kcmAuthSSOPath = "/cmauth/sso/";
    public static String kcmAuthCallback = "campusm-cmauth://callback";

    /**
     * Starts as an empty map, so auth.get returns null instead of failing when the group has no
     * authAccess map.
     */
    protected HashMap<String, Object> auth = new HashMap<>();
    private int profileGroupIndex;
    /**
     * The last token handled; a repeated callback with the same token is claimed but starts no
     * second login.
     */
    private String jwtToken;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_credentials_sso_view);
        cmApp app = (cmApp) getApplication();
        profileGroupIndex = getIntent().getIntExtra("profileGroupIndex", 0);
        HashMap<String, Object> group = (HashMap<String, Object>) app.profileGroups.get(profileGroupIndex);
        if (group.get("authAccess") instanceof HashMap) auth = (HashMap<String, Object>) group.get("authAccess");
        ProfileGroup parsed = ProfileParser.INSTANCE.parseProfileGroup(group);
        // For social groups the WebView is never configured or loaded, and the return link comes
        // back through the browser instead.
        if (ProfileGroupKt.isSocialLogin(parsed)) {
            SocialLoginManager.INSTANCE.doSocialLogin(parsed, this);
            return;
        }
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for the callback stops the WebView from loading the custom-scheme
                // URL itself, while any other URL returns false and loads normally.
                return handleCallback(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress view is hidden as soon as any page finishes, including the first
                // page of the sign-in flow.
                findViewById(R.id.progress).setVisibility(View.GONE);
            }
        });
        webView.loadUrl(cmApp.getWebHost(app) + kcmAuthSSOPath + group.get("groupId") + "?redirect=" + kcmAuthCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the id that onOptionsItemSelected checks for.
        menu.add(0, 1, 0, DataHelper.getDatabaseString(getString(R.string.lp_log_out)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // Logout asks for confirmation first: OK runs logoutListener(), which subclasses
            // override, and Cancel only closes the dialog.
            new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_log_out)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), logoutListener())
                    .setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_Cancel)), null).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected android.content.DialogInterface.OnClickListener logoutListener() {
        return new CMAUTHLogoutClickListener(this);
    }

    /** The sign-in page's redirect: true when url is the callback (then handled). */
    public boolean handleCallback(String url) {
        if (url == null || !url.startsWith(kcmAuthCallback)) return false;
        final String token = Uri.parse(url).getQueryParameter("token");
        // A callback without a token is still claimed, so the WebView does not try to open it, but
        // nothing else happens.
        if (token == null || token.equals(jwtToken)) return true;
        jwtToken = token;
        final cmApp app = (cmApp) getApplication();
        // The token is saved under the group's ldapServiceAccess key before the roles are fetched;
        // that key is null when authAccess does not have it.
        app.setCMAUTHToken((String) auth.get("ldapServiceAccess"), token);
        // The network call runs on a named thread off the UI thread, because ServiceConnect.login
        // blocks.
        new Thread(null, () -> fetchRolesAndChoose(app, token), "fetchRoles").start();
        return true;
    }

    @SuppressWarnings("unchecked")
    private void fetchRolesAndChoose(cmApp app, String token) {
        try {
            JWT jwt = new JWT(token);
            // The user is the JWT's username claim, the password argument is empty and the token
            // itself is passed as the last argument.
            HashMap<String, Object> data = ServiceConnect.login(app, auth, jwt.getClaim("username").asString(), "", token);
            // Roles are read from a nested loginResponse map when there is one, and otherwise from
            // the top-level response.
            HashMap<String, Object> lr = data.get("loginResponse") instanceof HashMap ? (HashMap<String, Object>) data.get("loginResponse") : data;
            ArrayList<String> roles = new ArrayList<>();
            // roleNames may be a list of names or a single map whose roleName is taken, so
            // {roleName=Student} gives [Student]; any other shape leaves the list empty.
            if (lr.get("roleNames") instanceof ArrayList) roles.addAll((ArrayList<String>) lr.get("roleNames"));
            else if (lr.get("roleNames") instanceof HashMap) roles.add(String.valueOf(((HashMap) lr.get("roleNames")).get("roleName")));
            app.userAppRoles = roles;
            Intent intent = new Intent(this, AvailableProfile.class);
            intent.putExtra("profileGroupIndex", profileGroupIndex);
            intent.putExtra("email", jwt.getClaim("mail").asString());
            intent.putExtra("firstname", jwt.getClaim("firstName").asString());
            intent.putExtra("lastname", jwt.getClaim("lastName").asString());
            intent.putExtra("password", app.password);
            intent.putExtra("personId", jwt.getClaim("cmPersonId").asString());
            // The flag is true only when the value equals the string "true".
            intent.putExtra("rolesLoadFailed", "true".equals(lr.get("rolesLoadFailed")));
            intent.putExtra("cmAuthToken", token);
            // A faultstring in the response does not stop the flow; it is passed on as
            // nullMatchingRoles.
            intent.putExtra("nullMatchingRoles", data.get("faultstring") != null);
            // startActivity is called from the background thread, and this screen stays open
            // underneath.
            startActivity(intent);
        } catch (Exception e) {
            // Any exception, such as one from parsing the token or from the login call, shows a
            // generic error back on the UI thread.
            runOnUiThread(() -> new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_unknownError)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show());
        }
    }
}
