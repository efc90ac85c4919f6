/*
 * Routes the app at launch to the organisation picker, the profile-group picker, or the home
 * screen. It first loads the saved state and keeps the URL of an NFC tag that launched it. It then
 * restores the picked organisation and starts the upload service when a profile exists. Network
 * fetches run on their own threads, and their results are handled back on the UI thread. Every
 * outcome passes through open, which starts the next screen and finishes this one. A failed fetch
 * leads to CriticalError, whose action reopens Main and runs the whole sequence again.
 */
package com.pelnobex.campusm.startup;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.CriticalError;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.attendanceV2.jobServices.UploadEventsJobService;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.universalApp.MasterAppWelcomeActivity;
import com.pelnobex.campusm.universalApp.UniversalAppConfigManagerKt;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.net.HttpURLConnection;

/**
 * The launcher: loads the saved state and sends the user on to the organisation pick, the
 * profile-group pick, or home.
 */
public class Main extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the manifest's application class is cmApp; any other class throws here
        // before anything is shown.
        cmApp app = (cmApp) getApplication();
        // Must run before the reads of profileId, profileGroups and startupData below, which all
        // come from the loaded state.
        app.loadState();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            // a tag's URL: home runs it (FragmentHolder.performNFCAction)
            cmApp.nfcUrl = getIntent().getDataString();
        }
        // Has to come before the getSelectedOrg check below. Without it, an organisation picked in
        // an earlier run would read as null and the welcome screen would show again.
        UniversalAppMinionsManager.INSTANCE.restore(this);
        if (app.profileId != null) {
            // sends the check-ins left pending while offline
            startService(new Intent(this, UploadEventsJobService.class));
        }
        // For example, a universal app with no stored organisation fetches the list. A
        // non-universal app, or one with a picked organisation, falls through to the profile-group
        // check.
        if (UniversalAppConfigManagerKt.isUniversalApp(app) && UniversalAppMinionsManager.INSTANCE.getSelectedOrg() == null) {
            // The request cannot run on the main thread, so it runs here and the result is posted
            // back with runOnUiThread.
            new Thread(() -> {
                String orgs = fetchOrganisations(app);
                runOnUiThread(() -> {
                    if (orgs != null) {
                        UniversalAppMinionsManager.INSTANCE.loadFromJson(orgs);
                        open(new Intent(this, MasterAppWelcomeActivity.class));
                    } else {
                        showError();
                    }
                });
            }, "getOrganisations").start();
        } else if (app.profileGroups == null || !cmApp.getOrgCode(this).equals(app.profileGroupsOrg)) {
            // Profile groups are fetched when none are loaded, or when they were loaded for
            // another organisation. For example, profileGroupsOrg "A" with a current org code "B"
            // triggers a fetch.
            new Thread(() -> {
                boolean fetched = app.doGetProfileGroups();
                runOnUiThread(() -> {
                    if (fetched) {
                        route(app);
                    } else {
                        showError();
                    }
                });
            }, "getProfileGroups").start();
        } else {
            route(app);
        }
    }

    /** The universal app's organisation list from the server, or null when it can't be had. */
    private static String fetchOrganisations(cmApp app) {
        try {
            // The address is the serverUrl default plus "/universal/orgs". A missing property, a
            // connection error or a read error all end in the catch below.
            HttpURLConnection connection = HttpClientGenerator.getHttpURLConnection(app.defaults.getProperty("serverUrl") + "/universal/orgs", "GET");
            return NetworkHelper.convertStreamToString(HttpClientGenerator.openConnectionCheckRedirects(connection));
        } catch (Exception e) {
            // Every failure is folded into null, which the caller turns into the error screen.
            return null;
        }
    }

    private void showError() {
        Intent error = new Intent(this, CriticalError.class);
        // The title goes through the language pack, so the translated text is shown when one
        // exists.
        error.putExtra(CriticalError.EXTRA_TITLE, DataHelper.getDatabaseString(getString(R.string.lp_not_connected)));
        // The error screen's action is a fresh Main, so retrying repeats the full startup
        // sequence.
        error.putExtra(CriticalError.EXTRA_ACTION, new Intent(this, Main.class));
        open(error);
    }

    private void route(cmApp app) {
        // The user counts as set up only with a profile and non-empty startup data; otherwise they
        // go to profile-group selection.
        boolean setUp = app.profileId != null && app.startupData != null && !app.startupData.isEmpty();
        open(new Intent(this, setUp ? FragmentHolder.class : SelectProfileGroup.class));
    }

    private void open(Intent intent) {
        startActivity(intent);
        // Finishing keeps the launcher out of the back stack, so Back from the next screen does
        // not land here.
        finish();
    }
}
