/*
 * Collects the guest's details and checks that e-mail and password are filled in and the device is
 * online. It then calls registerGuest on a background thread behind a progress dialog. The reply's
 * returnStatus decides the next step: type "S" keeps any personId and runs SaveProfileRunnable;
 * any other status map shows its message; a reply with no status map shows an unknown-error
 * message. switchToProfile performs the later profile switch and puts the previous profile back if
 * setup or startup fails.
 */
package com.pelnobex.campusm.activity.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;
import org.dom4j.Element;

import java.util.HashMap;

/**
 * Registers a guest (e-mail, first name, surname, password) with the server's registerGuest
 * service for the profile in extra "selectProfileID"; SaveProfileRunnable then stores the details
 * and, with "isForSwithchingGuestProfile", switches to that profile.
 */
public class RegisterAnonUser extends AppCompatActivity implements View.OnClickListener {
    /**
     * The profile to register for: extra selectProfileID if present, else the app's current
     * profile.
     */
    String selectedProfileId;
    /**
     * Taken from extra isForSwithchingGuestProfile; false when that extra or the whole extras
     * bundle is absent.
     */
    boolean switchAfterRegister;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        cmApp app = (cmApp) getApplication();
        Bundle extras = getIntent().getExtras();
        // With extras {selectProfileID: "p2"} this is "p2"; with no extras or no such key,
        // app.profileId is used.
        selectedProfileId = extras != null && extras.getString("selectProfileID") != null ? extras.getString("selectProfileID") : app.profileId;
        switchAfterRegister = extras != null && extras.getBoolean("isForSwithchingGuestProfile", false);
        setTitle(DataHelper.getDatabaseString(getString(R.string.lp_register)));
        ((EditText) findViewById(R.id.email)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_email)));
        ((EditText) findViewById(R.id.password)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_password)));
        ((EditText) findViewById(R.id.firstName)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_first_name)));
        ((EditText) findViewById(R.id.surname)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_surname)));
        ((Button) findViewById(R.id.login)).setText(DataHelper.getDatabaseString(getString(R.string.lp_register)));
        findViewById(R.id.login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final cmApp app = (cmApp) getApplication();
        final EditText pw = findViewById(R.id.password);
        final EditText email = findViewById(R.id.email);
        final EditText first = findViewById(R.id.firstName);
        final EditText sur = findViewById(R.id.surname);
        // All four fields are trimmed, so a field holding only spaces counts as empty.
        final String p = pw.getText().toString().trim();
        final String e = email.getText().toString().trim();
        final String f = first.getText().toString().trim();
        final String s = sur.getText().toString().trim();
        // Only e-mail and password are required; an empty first name or surname is still sent.
        if (e.isEmpty() || p.isEmpty()) {
            new android.app.AlertDialog.Builder(this)
                    .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_must_enter_details)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
            return;
        }
        // Being offline is caught before any dialog or thread starts, so nothing has to be undone.
        if (!NetworkHelper.isNetworkConnected(this)) {
            runOnUiThread(new ShowNotConnectedDialogRunnable(this));
            return;
        }
        progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),
                DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
        new Thread(null, () -> {
            HashMap<String, Object> response = register(app, e, f, s, p);
            // The progress dialog is dismissed on the UI thread before the reply is read, whatever
            // the outcome.
            runOnUiThread(this::dismissProgress);
            Object status = response.get("returnStatus");
            // Success needs returnStatus to be a map whose type is exactly "S". A personId in the
            // reply replaces app.personId only when it is a String.
            if (status instanceof HashMap && "S".equals(((HashMap) status).get("type"))) {
                if (response.get("personId") instanceof String) app.personId = (String) response.get("personId");
                runOnUiThread(new SaveProfileRunnable(this, p, app, pw, e, email, f, first, s, sur));
            } else if (status instanceof HashMap) {
                runOnUiThread(new ShowStatusDialogRunnable(this, response));
            } else {
                // With no status map, a reply in the server's error shape is built, so
                // ShowStatusDialogRunnable shows the unknown-error text from returnStatus.desc.
                HashMap<String, Object> err = new HashMap<>();
                HashMap<String, Object> st = new HashMap<>();
                st.put("desc", DataHelper.getDatabaseString(getString(R.string.lp_unknownError)));
                err.put("returnStatus", st);
                runOnUiThread(new ShowStatusDialogRunnable(this, err));
            }
        }, "registerGuest").start();
    }

    /**
     * Builds a registerGuest document with one element for each detail, plus the profile id and
     * app.personId. It posts this to the serverUrl default plus "/services", using the basic-auth
     * defaults. The reply is returned directly, so this is called off the UI thread.
     */
    private HashMap<String, Object> register(cmApp app, String email, String first, String surname, String password) {
        Document doc = ServiceConnect.newRequest("registerGuest");
        Element root = doc.getRootElement();
        NetworkHelper.createdom4jElementWithContent(root, "email", email);
        NetworkHelper.createdom4jElementWithContent(root, "firstName", first);
        NetworkHelper.createdom4jElementWithContent(root, "surname", surname);
        NetworkHelper.createdom4jElementWithContent(root, "password", password);
        NetworkHelper.createdom4jElementWithContent(root, "profileId", selectedProfileId);
        NetworkHelper.createdom4jElementWithContent(root, "personId", app.personId);
        ServiceConnect sc = new ServiceConnect();
        sc.app = app;
        sc.dom4jpayload = doc;
        sc.url = app.defaults.getProperty("serverUrl") + "/services";
        sc.basicAuthUser = app.defaults.getProperty("authBasicUser");
        sc.basicAuthPassword = app.defaults.getProperty("authBasicPass");
        return sc.callService();
    }

    /**
     * Dismisses at most once, because the field is set to null afterwards; a failure because the
     * window is already gone is ignored.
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

    /**
     * After registering: sets the profile up with the stored details (off the UI thread), then
     * opens home; offline or a failed setup leaves the app on its profile.
     */
    static void switchToProfile(final RegisterAnonUser activity, final String profileId, final boolean forceSetup) {
        final cmApp app = (cmApp) activity.getApplication();
        if (!NetworkHelper.isNetworkConnected(activity)) {
            activity.runOnUiThread(new ShowNotConnectedDialogRunnable(activity));
            return;
        }
        // The current profile is kept so that a failed switch can restore it.
        final String previous = app.profileId;
        activity.progressDialog = ProgressDialog.show(activity, DataHelper.getDatabaseString(activity.getString(R.string.lp_pleaseWait)),
                DataHelper.getDatabaseString(activity.getString(R.string.lp_configuring_app)), true);
        new Thread(null, () -> {
            // Profile id, startup data and language pack are switched before doSetup and doStartup
            // run.
            app.profileId = profileId;
            app.startupData = app.dh.getStartupData(profileId);
            app.switchLanguagePack();
            // Startup runs only if setup succeeds, and both must return true for the switch to
            // stay.
            boolean ok = app.doSetup(activity, app.firstName, app.surname, app.email, app.password, forceSetup, false)
                    && app.doStartup(activity, true, true);
            activity.runOnUiThread(() -> {
                activity.dismissProgress();
                if (ok) {
                    app.saveState();
                    app.clearHistoryList();
                    Intent home = new Intent(activity, FragmentHolder.class);
                    // Opens the main screen as a cleared top, then closes the guest login screen
                    // if it is open, and this screen.
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(home);
                    if (LoginFromAnonUser.getInstance() != null) LoginFromAnonUser.getInstance().finish();
                    activity.finish();
                } else {
                    // On failure the previous profile id, its startup data and its language pack
                    // are restored, in the same order as the switch.
                    app.profileId = previous;
                    app.startupData = app.dh.getStartupData(previous);
                    app.switchLanguagePack();
                }
            });
        }, "registerSwitch").start();
    }
}
