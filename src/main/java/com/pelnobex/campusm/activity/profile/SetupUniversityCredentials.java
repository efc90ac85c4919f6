/*
 * Collects a user name and password for an AUTHGROUP group and signs in through
 * ServiceConnect.login with the group's authAccess map. onClick checks the input and the
 * connection, stores the credentials with app.setCredentialsForServiceWithUserId, shows a progress
 * dialog and runs login() on a background thread. login() checks the response in order:
 * faultstring, returnStatus, a missing loginResponse and a missing mail attribute, each showing an
 * alert and stopping the flow. If none of these occur, it saves the roles and password on the app
 * and opens AvailableProfile with the user's details.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * First-run LDAP sign-in of an AUTHGROUP group (extra profileGroupIndex): the `login` service at
 * the group's authEndpoint checks user name and password; the user's roles go to
 * app.userAppRoles and AvailableProfile offers the profiles they allow.
 */
public class SetupUniversityCredentials extends AppCompatActivity implements View.OnClickListener {
    /**
     * Stays empty unless the group map has a HashMap under authAccess, so lookups return null
     * instead of failing.
     */
    HashMap<String, Object> authAccess = new HashMap<>();
    private int profileGroupIndex;
    /**
     * Set on the UI thread in onClick and cleared by dismissProgress, which the login thread posts
     * back to the UI thread.
     */
    private ProgressDialog progressDialog;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        cmApp app = (cmApp) getApplication();
        profileGroupIndex = getIntent().getIntExtra("profileGroupIndex", 0);
        Object auth = ((HashMap<String, Object>) app.profileGroups.get(profileGroupIndex)).get("authAccess");
        if (auth instanceof HashMap) authAccess = (HashMap<String, Object>) auth;
        // The extra options of the shared activity_login layout are hidden, and the email field is
        // given a user-name hint.
        findViewById(R.id.llLoginExtras).setVisibility(View.GONE);
        ((EditText) findViewById(R.id.email)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_username)));
        findViewById(R.id.login).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, DataHelper.getDatabaseString(getString(R.string.lp_log_out)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_log_out)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), new UniversityLogoutClickListener(this))
                    .setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_Cancel)), null).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        final String user = ((EditText) findViewById(R.id.email)).getText().toString().trim();
        final String password = ((EditText) findViewById(R.id.password)).getText().toString();
        // The user name is trimmed but the password is not, so a password made only of spaces
        // passes this check.
        if (user.isEmpty() || password.isEmpty()) {
            runOnUiThread(new MustEnterDetailsAlert(this));
            return;
        }
        // This check comes before the credentials are stored, so an offline attempt stores
        // nothing.
        if (!NetworkHelper.isNetworkConnected(this)) {
            new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBeOnline_toRegisterFor_thisProfile)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
            return;
        }
        final cmApp app = (cmApp) getApplication();
        // The credentials are stored under the ldapServiceAccess key before the server has checked
        // them.
        app.setCredentialsForServiceWithUserId((String) authAccess.get("ldapServiceAccess"), user, password);
        progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),
                DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
        // The blocking login runs off the UI thread; everything it shows goes back through
        // runOnUiThread.
        new Thread(null, () -> login(app, user, password), "ldapLogin").start();
    }

    @SuppressWarnings("unchecked")
    private void login(cmApp app, String user, String password) {
        // The last argument is null here, where the CMAUTH screen passes its token.
        HashMap<String, Object> response = ServiceConnect.login(app, authAccess, user, password, null);
        // The progress dialog is dismissed before any outcome is handled, so every branch below
        // starts with it gone.
        runOnUiThread(this::dismissProgress);
        if (response.get("faultstring") != null) {
            runOnUiThread(new FaultStringAlert(this, response));
            return;
        }
        if (response.get("returnStatus") instanceof HashMap) {
            HashMap rs = (HashMap) response.get("returnStatus");
            // A returnStatus whose desc is exactly "Not authorised" means wrong credentials; any
            // other returnStatus shows the server's status alert.
            runOnUiThread("Not authorised".equals(rs.get("desc")) ? new IncorrectCredentialsAlert(this) : new ReturnStatusAlert(this, response));
            return;
        }
        // Without a loginResponse map, the sign-in counts as failed.
        if (!(response.get("loginResponse") instanceof HashMap)) {
            runOnUiThread(new AuthFailureAlert(this));
            return;
        }
        HashMap<String, Object> lr = (HashMap<String, Object>) response.get("loginResponse");
        HashMap<String, String> attrs = new HashMap<>();
        ArrayList<Object> items = new ArrayList<>();
        // attrs may be a list of attribute items or a map holding one item under attributeitem,
        // and both shapes become one list.
        if (lr.get("attrs") instanceof ArrayList) items.addAll((ArrayList<Object>) lr.get("attrs"));
        else if (lr.get("attrs") instanceof HashMap) items.add(((HashMap) lr.get("attrs")).get("attributeitem"));
        for (Object o : items) {
            // Each item adds attributeDisplayName → attributeValue, so
            // {attributeDisplayName=first_name, attributeValue=Ann} gives first_name → Ann; items
            // that are not maps are skipped.
            if (o instanceof HashMap) attrs.put(String.valueOf(((HashMap) o).get("attributeDisplayName")), String.valueOf(((HashMap) o).get("attributeValue")));
        }
        ArrayList<String> roles = new ArrayList<>();
        // roleNames is read the same way as on the CMAUTH screen: a list, or a single map whose
        // roleName is taken.
        if (lr.get("roleNames") instanceof ArrayList) roles.addAll((ArrayList<String>) lr.get("roleNames"));
        else if (lr.get("roleNames") instanceof HashMap) roles.add(String.valueOf(((HashMap) lr.get("roleNames")).get("roleName")));
        // An email is required for the profile; without a mail attribute the user only sees a
        // message and stays on this screen.
        if (attrs.get("mail") == null || attrs.get("mail").isEmpty()) {
            runOnUiThread(() -> new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_info_for_email_missing)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show());
            return;
        }
        // App state changes only after every check above has passed.
        app.userAppRoles = roles;
        app.password = password;
        Intent intent = new Intent(this, AvailableProfile.class);
        intent.putExtra("profileGroupIndex", profileGroupIndex);
        intent.putExtra("email", attrs.get("mail"));
        // Missing names are sent as empty strings rather than null.
        intent.putExtra("firstname", attrs.get("first_name") == null ? "" : attrs.get("first_name"));
        intent.putExtra("lastname", attrs.get("last_name") == null ? "" : attrs.get("last_name"));
        intent.putExtra("password", password);
        intent.putExtra("rolesLoadFailed", "true".equals(lr.get("rolesLoadFailed")));
        startActivity(intent);
    }

    /**
     * Runs on the UI thread. dismiss may throw when the window is already gone, which is ignored,
     * and the field is then cleared so a second call does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // window already gone
            }
            progressDialog = null;
        }
    }
}
