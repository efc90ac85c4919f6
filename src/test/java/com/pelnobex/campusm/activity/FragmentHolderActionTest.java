package com.pelnobex.campusm.activity;

import static com.pelnobex.campusm.activity.FragmentHolderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FragmentHolderActionTest {

    /** The home page loads a campusm:// link, as a tap in its web content does. */
    static WebView tap(FragmentHolder fh, String url) {
        WebView home = homeOf(fh);
        assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, url));
        idle();
        return home;
    }

    static WebView homeOf(FragmentHolder fh) {
        // The home fragment's root view is the WebView, so the view is cast directly.
        return (WebView) fh.getSupportFragmentManager().findFragmentById(R.id.fvHome).getView();
    }

    /** The browser page, opened on the server's terms page, follows a link; its web view. */
    static WebView browserTaps(FragmentHolder fh, String url) {
        android.os.Bundle args = new android.os.Bundle();
        // The page opens on the server's terms page, with {server} expanded to the running
        // server's address.
        args.putString("url", server.expand("{server}/terms.html"));
        fh.navigate(FragmentHolder.PAGE_BROWSER, args);
        idle();
        // Unlike home, the browser page wraps its WebView, so it is found by id inside the page.
        WebView browser = (WebView) page(fh).getView().findViewById(R.id.webview);
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, url));
        return browser;
    }

    static String js(WebView page) {
        // Replies to a page are loaded as javascript: URLs, so the last loaded URL is the latest
        // reply the page received.
        return shadowOf(page).getLastLoadedUrl();
    }

    // Page actions: pages, device data for web pages, OAuth tokens, other apps, profile switch ----

    @Test
    public void pageActionsShowTheirPages() throws Exception {
        FragmentHolder fh = open();
        // Each action is checked by the class of the page on top, except home, which empties the
        // back stack.
        tap(fh, "campusm://menu?menucode=NEWS");
        assertEquals("News", page(fh).getClass().getSimpleName());
        tap(fh, "campusm://search");
        assertEquals("Search", page(fh).getClass().getSimpleName());
        tap(fh, "campusm://home");
        assertEquals(0, fh.getSupportFragmentManager().getBackStackEntryCount());
        String terms = server.expand("{server}/terms.html");
        // The target is URL-encoded so its own slashes and characters survive as one query
        // parameter.
        tap(fh, "campusm://openurl?url=" + Uri.encode(terms));
        assertEquals(terms, page(fh).getArguments().getString("url"));
        // The browser page is cleared off before the next action.
        fh.voidBackStack();
        idle();
        tap(fh, "campusm://intent?url=" + Uri.encode("https://example.org/x"));
        // The intent action leaves the app: it starts an outside activity with the decoded URL as
        // data.
        assertEquals(Uri.parse("https://example.org/x"), shadowOf(fh).getNextStartedActivity().getData());
        tap(fh, "campusm://feedback");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void imagePickerResultGoesBackToThePage() throws Exception {
        FragmentHolder fh = open();
        // Granting the permission up front means choosing row 1 goes straight to the picker with
        // no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(cmApp.IMAGE_PERMISSION);
        tap(fh, "campusm://imagepicker?cb=onImage");
        Dialog picker = ((androidx.fragment.app.DialogFragment) fh.getSupportFragmentManager().findFragmentByTag("_IMAGEPICKER")).getDialog();
        clickItem(picker, 1);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(fh).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(40, pick.requestCode);
        // The picture is a real 60 by 40 PNG, so the activity has something it can decode.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver serves these bytes for the URI that the picker result names.
        shadowOf(fh.getContentResolver()).registerInputStream(Uri.parse("content://media/1"), new java.io.ByteArrayInputStream(png.toByteArray()));
        WebView home = homeOf(fh);
        shadowOf(fh).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        // The reply is awaited because the image is handled after the result returns; the page
        // gets a JPEG data URI even though a PNG went in.
        await(() -> js(home).startsWith("javascript:onImage("));
        assertTrue(js(home), js(home).startsWith("javascript:onImage(\"success\",\"data:image/jpeg;base64,"));
    }

    @Test
    public void deniedGalleryPermissionOffersTheAppSettings() throws Exception {
        FragmentHolder fh = open();
        // No permission is granted here, so choosing row 1 first asks for it.
        tap(fh, "campusm://imagepicker?cb=onImage");
        Dialog picker = ((androidx.fragment.app.DialogFragment) fh.getSupportFragmentManager().findFragmentByTag("_IMAGEPICKER")).getDialog();
        clickItem(picker, 1);
        String[] asked = shadowOf(fh).getLastRequestedPermission().requestedPermissions;
        // The denial is fed back under INTENT_PERMISSION, as the system would answer the
        // activity's request.
        fh.onRequestPermissionsResult(FragmentHolder.INTENT_PERMISSION, asked, new int[]{PackageManager.PERMISSION_DENIED});
        idleFor(300);
        Dialog denied = ShadowDialog.getLatestDialog();
        assertTrue(denied.isShowing());
        clickButton(denied, Dialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(fh).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app: the package: URI's scheme-specific part is
        // the package name.
        assertEquals(fh.getPackageName(), settings.getData().getSchemeSpecificPart());
    }

    @Test
    public void postcodeDialogCancelGoesBackToThePage() throws Exception {
        FragmentHolder fh = open();
        WebView home = tap(fh, "campusm://postcode?cb=onPostcode");
        Fragment dialog = fh.getSupportFragmentManager().findFragmentByTag("_ADDRESSDIALOG");
        dialog.getView().findViewById(R.id.btnCancel).performClick();
        idle();
        // Cancelling sends the page a single cancel argument and nothing else.
        assertEquals("javascript:onPostcode(\"cancel\")", js(home));
    }

    @Test
    public void beaconsInRangeGoBackToThePage() throws Exception {
        FragmentHolder fh = open();
        WebView home = tap(fh, "campusm://beacons?cb=onBeacons");
        // The beacon's minor id is 42 and its signal strength -61, the values looked for in the
        // reply.
        Beacon b = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("7").setId3("42").setRssi(-61).build();
        // Tapping the action registered ranging notifiers, so each one is handed the beacon as if
        // the scan had seen it.
        for (RangeNotifier n : BeaconManager.getInstanceForApplication(fh).getRangingNotifiers()) {
            n.didRangeBeaconsInRegion(Collections.singletonList(b), new Region("test", null, null, null));
        }
        // The reply comes only after the scan period, which 7600 ms of idling covers.
        idleFor(7600);
        String cb = js(home);
        assertTrue(cb, cb.startsWith("javascript:onBeacons(\"data\","));
        // The minor id arrives as a string and rssi as a number.
        assertTrue(cb, cb.contains("\"minor\":\"42\"") && cb.contains("\"rssi\":-61"));

        // a second scan with that beacon gone reports none
        tap(fh, "campusm://beacons?cb=onBeacons");
        idleFor(7600);
        // Nothing is fed to the notifiers this time, so the reply is an empty list: beacons from
        // the earlier scan are not carried over.
        assertEquals("javascript:onBeacons(\"data\",{\"beacons\":[]})", js(home));
    }

    @Test
    public void locationGoesBackToThePage() throws Exception {
        FragmentHolder fh = open();
        // With the permission granted and a location already in cmApp.currentLocation, the reply
        // needs no wait for the device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location("gps");
        fix.setLatitude(51.4983);
        fix.setLongitude(-0.1005);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        cmApp.currentLocation = fix;
        // asked by a page of the first-commit Browser, which runs its links with performAction(ai)
        WebView browser = browserTaps(fh, "campusm://location?cb=onLoc");
        idle();
        // Latitude and longitude are sent to the page as strings.
        assertTrue(js(browser), js(browser).startsWith("javascript:onLoc(\"location\",{\"latitude\":\"51.4983\",\"longitude\":\"-0.1005\""));
    }

    @Test
    public void browserMailtoLinkLeavesTheApp() throws Exception {
        FragmentHolder fh = open();
        browserTaps(fh, "mailto:help@example.ac.uk");
        idle();
        Intent out = shadowOf(fh).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("mailto:help@example.ac.uk", out.getDataString());
        // The back stack still holds only the browser page, so the mailto link opened outside the
        // app and not as an in-app page.
        assertEquals(1, fh.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void locationTimesOut() throws Exception {
        FragmentHolder fh = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With no location known, the request can only end by timing out.
        cmApp.currentLocation = null;
        WebView home = tap(fh, "campusm://location?cb=onLoc&timeout=1");
        // timeout=1 allows one second; the real sleep passes it before idling lets the timeout
        // fire.
        Thread.sleep(1100);
        idleFor(1000);
        assertTrue(js(home), js(home).startsWith("javascript:onLoc(\"error\",{\"errorType\":\"timeout\""));
    }

    @Test
    public void deniedLocationPermissionIsReported() throws Exception {
        FragmentHolder fh = open();
        WebView home = tap(fh, "campusm://location?cb=onLoc");
        // No permission is granted, so the location action asks for it; the requested names are
        // echoed back with a denial.
        String[] asked = shadowOf(fh).getLastRequestedPermission().requestedPermissions;
        fh.onRequestPermissionsResult(FragmentHolder.INTENT_PERMISSION, asked, new int[]{PackageManager.PERMISSION_DENIED});
        idleFor(300);
        assertTrue(js(home), js(home).startsWith("javascript:onLoc(\"error\",{\"errorType\":\"permission\""));
    }

    @Test
    public void scanQrGoesBackToThePage() throws Exception {
        FragmentHolder fh = open();
        WebView home = tap(fh, "campusm://scanqr?cb=onScan");
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(fh).getNextStartedActivityForResult();
        // The scan goes out as the scanner app's SCAN intent on SCANQR_REQUEST_CODE, and its
        // SCAN_RESULT extra comes back as the reply's value.
        assertEquals(FragmentHolder.SCANQR_REQUEST_CODE, scan.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(fh).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ROOM-B104"));
        idle();
        assertEquals("javascript:onScan(\"success\",{\"value\":\"ROOM-B104\"})", js(home));
    }

    @Test
    public void residentsChosenAddressShowsInSettingsAndGoesBackToThePage() throws Exception {
        // a residents' group whose profile a looked-up address's "Resident" role picks
        com.google.gson.JsonObject council = com.pelnobex.campusm.TestServer.start().data().getAsJsonObject("council");
        // The server's data is edited in place: a group of type ADDRESS is added to the org's
        // profile groups. It signs in to the council address service with the council's service
        // account and has one profile, matched by the Resident role.
        com.google.gson.JsonArray groups = com.pelnobex.campusm.TestServer.start().data().getAsJsonObject("core")
                .getAsJsonObject("orgs").getAsJsonObject("LSBU").getAsJsonArray("profileGroups");
        // JsonParser.parseString is lenient, so the single-quoted JSON is accepted.
        com.google.gson.JsonObject residents = com.google.gson.JsonParser.parseString("{'groupId':'G-ADDR','type':'ADDRESS',"
                + "'description':'Residents','authAccess':{'authEndpoint':'{server}/council/address','authUsername':'"
                + council.get("serviceUser").getAsString() + "','authPassword':'" + council.get("servicePassword").getAsString()
                + "'},'profiles':[{'profileId':'P-COUNCIL','description':'Resident','matchingRoles':['Resident']}]}").getAsJsonObject();
        groups.add(residents);
        try {
            com.pelnobex.campusm.CouncilProfile.setUp();
        } finally {
            // The group is removed again even if set-up fails, since the server and its data
            // persist for every later test in the same sandbox.
            groups.remove(residents);
        }
        FragmentHolder fh = com.pelnobex.campusm.fragment.ScreensSetup.holder();
        WebView home = tap(fh, "campusm://address?cb=onAddr");
        // Before any address is chosen, the address action sends the page nothing.
        assertFalse(js(home), js(home).startsWith("javascript:onAddr"));

        tap(fh, "campusm://postcode?cb=onPostcode");
        com.pelnobex.councilm.dialog.PostcodeDialog dialog = (com.pelnobex.councilm.dialog.PostcodeDialog) fh.getSupportFragmentManager().findFragmentByTag("_ADDRESSDIALOG");
        ((android.widget.EditText) dialog.getView().findViewById(R.id.etSearch)).setText("SE1 6LN");
        // Searching the typed postcode looks it up on the server, and the match comes back to the
        // page as complete with its propertyID.
        dialog.getView().findViewById(R.id.btnSearch).performClick();
        await(() -> js(home).startsWith("javascript:onPostcode("));
        assertTrue(js(home), js(home).startsWith("javascript:onPostcode(\"complete\",{\"propertyID\":\"100003\""));

        // Once a property has been chosen, the address action returns it, with its postcode, as
        // success.
        tap(fh, "campusm://address?cb=onAddr");
        assertTrue(js(home), js(home).startsWith("javascript:onAddr(\"success\",{\"propertyID\":\"100003\",\"postcode\":\"SE1 6LN\""));
        fh.navigate(FragmentHolder.PAGE_SETTINGS, null);
        idle();
        // The settings page shows the same chosen address on its change-address button.
        assertEquals("10 London Road, London SE1 6LN",
                ((android.widget.Button) page(fh).getView().findViewById(R.id.btnChangeCouncilAddress)).getText().toString());
    }

    @Test
    public void oauthTokenGoesBackToThePage() throws Exception {
        FragmentHolder fh = open();
        HashMap<String, Object> token = new HashMap<>();
        token.put("token", "tok-123");
        // expiryDate is an hour from now, given as a string of epoch milliseconds.
        token.put("expiryDate", String.valueOf(System.currentTimeMillis() + 3600_000));
        token.put("type", "Bearer");
        token.put("scope", "profile");
        // The reply for group G-OAUTH carries this token, so that group is expected to use the
        // OAUTH1 key.
        app.setToken("OAUTH1", token);
        WebView home = tap(fh, "campusm://oauthtoken?_callback=onTok&_pgid=G-OAUTH");
        assertTrue(js(home), js(home).startsWith("javascript:onTok(\"success\",{\"accessToken\":\"tok-123\""));
    }

    @Test
    public void oauthTokenForAnUnknownGroupIsAnInvalidProfileGroup() throws Exception {
        FragmentHolder fh = open();
        WebView home = tap(fh, "campusm://oauthtoken?_callback=onTok&_pgid=G-NONE");
        // A group id the app does not know is reported as an error, with no token.
        assertEquals("javascript:onTok(\"error\",\"INVALID_PROFILE_GROUP\")", js(home));
    }

    @Test
    public void launchAppOpensTheOtherApp() throws Exception {
        FragmentHolder fh = open();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("otherapp://open"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "org.example.other";
        ri.activityInfo.name = "org.example.other.Main";
        // Registering a handler for the view intent lets the package manager report the other app
        // as installed and able to open it.
        shadowOf(fh.getPackageManager()).addResolveInfoForIntent(view, ri);
        tap(fh, "campusm://launchapp?android_app_url=" + Uri.encode("otherapp://open") + "&android_package_name=org.example.other");
        assertEquals(Uri.parse("otherapp://open"), shadowOf(fh).getNextStartedActivity().getData());
    }

    @Test
    public void switchProfileStartsTheNewProfile() throws Exception {
        FragmentHolder fh = open();
        // P-VISITOR's group is not set up yet: the switch hands over to that group's profile chooser
        tap(fh, "campusm://switchprofile?profile_id=P-VISITOR&prompt_confirm=N");
        // A one-element array lets the lambda below store the intent it found.
        Intent[] next = {null};
        // The switch starts its screen from the application context, so the application's started
        // activities are polled, not the holder's.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("com.pelnobex.campusm.activity.login.HomeViewProfileAvailableProfile", next[0].getComponent().getClassName());
        // The chooser is told by index which group to show; P-VISITOR's group is expected at 1.
        assertEquals(1, next[0].getIntExtra("profileGroupIndex", -1));
    }

    // Launch intents: launch codes, push notifications, switched profiles -----------------------

    static FragmentHolder launch(Intent intent) throws Exception {
        // The given intent is retargeted at FragmentHolder, so callers supply only its action and
        // extras.
        setUpProfile();
        intent.setClass(RuntimeEnvironment.getApplication(), FragmentHolder.class);
        FragmentHolder fh = Robolectric.buildActivity(FragmentHolder.class, intent).setup().get();
        idle();
        return fh;
    }

    @Test
    public void launchCodeOpensItsPage() throws Exception {
        FragmentHolder fh = launch(new Intent().putExtra(FragmentHolder.EXTRA_LAUNCH_CODE, "NEWS"));
        assertEquals("News", page(fh).getClass().getSimpleName());
    }

    @Test
    public void attendanceLaunchCodeOpensTheStudentScreen() throws Exception {
        // With notificationType student, the attendance page opens for a student, with its URL
        // under the startup webHost.
        FragmentHolder fh = launch(new Intent().putExtra(FragmentHolder.EXTRA_LAUNCH_CODE, "ATTENDANCEV2").putExtra("notificationType", "student"));
        Fragment p = page(fh);
        assertEquals("AttendanceV2Fragment", p.getClass().getSimpleName());
        assertTrue(p.getArguments().getString("atmUrl").startsWith(app.startupData.get("webHost") + "/"));
    }

    @Test
    public void showAlertsActionOpensAlerts() throws Exception {
        FragmentHolder fh = launch(new Intent("com.pelnobex.campusm.SHOWALERTS").putExtra("x", "y"));
        assertEquals("Alerts", page(fh).getClass().getSimpleName());
    }

    @Test
    public void pushCategoryPiRunsItsUrl() throws Exception {
        setUpProfile();
        app.setNotificationCategory("PI");
        app.setNotificationAction("campusm://menu?menucode=SEARCH");
        FragmentHolder fh = Robolectric.buildActivity(FragmentHolder.class).setup().get();
        idle();
        assertEquals("Search", page(fh).getClass().getSimpleName());
    }

    @Test
    public void switchedProfilesRunsStartupAgain() throws Exception {
        setUpProfile();
        // startupData is emptied and webHost made stale, so homeUrl reappearing and webHost
        // matching the server show that startup ran again.
        app.startupData.clear();
        app.startupData.put("webHost", "stale");
        FragmentHolder fh = Robolectric.buildActivity(FragmentHolder.class,
                new Intent().putExtra(FragmentHolder.EXTRA_SWITCHED_PROFILES, true)).setup().get();
        await(() -> app.startupData.get("homeUrl") != null);
        assertEquals(server.expand("{server}"), app.startupData.get("webHost"));
    }

    // NFC tags and QR touchpoints (also the _launchLocref launch extra) -------------------------

    static void scan(FragmentHolder fh, String payload) {
        // The scan menu item starts the scanner for a result, which is answered with the payload
        // as SCAN_RESULT.
        shadowOf(fh).clickMenuItem(R.id.action_scan);
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult scanner = shadowOf(fh).getNextStartedActivityForResult();
        shadowOf(fh).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", payload));
    }

    @Test
    public void touchpointWithOneActionRunsIt() throws Exception {
        FragmentHolder fh = open();
        // A touchpoint URL is the configured nfcqrHostDomain plus beacon?actionid; LIB01 has one
        // action, which opens the terms page directly.
        scan(fh, app.defaults.getProperty("nfcqrHostDomain") + "beacon?actionid=LIB01");
        // The action runs after the scan result is handled, so the test waits for a page to
        // appear.
        await(() -> page(fh) != null);
        assertEquals(server.expand("{server}/terms.html"), page(fh).getArguments().getString("url"));
    }

    @Test
    public void nfcTagUrlRunsItsTouchpoint() throws Exception {
        setUpProfile();
        Intent tag = new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED,
                Uri.parse(app.defaults.getProperty("nfcqrHostDomain") + "beacon?actionid=LIB01"));
        // The manifest routes NDEF tags with this URL to the startup activity, which hands over to
        // the holder through the intent it starts.
        ResolveInfo to = app.getPackageManager().resolveActivity(tag, 0);
        assertEquals("com.pelnobex.campusm.startup.Main", to.activityInfo.name);
        Activity main = Robolectric.buildActivity(com.pelnobex.campusm.startup.Main.class, tag).setup().get();
        Intent home = shadowOf(main).getNextStartedActivity();
        FragmentHolder fh = Robolectric.buildActivity(FragmentHolder.class, home).setup().get();
        await(() -> page(fh) != null);
        assertEquals(server.expand("{server}/terms.html"), page(fh).getArguments().getString("url"));
    }

    @Test
    public void nfcTagUrlOfAnotherSiteOpensInTheBrowser() throws Exception {
        setUpProfile();
        // The touchpoint domain appears only in the query string, so this URL belongs to another
        // site and is not treated as a touchpoint.
        String elsewhere = "https://example.org/go?to=" + app.defaults.getProperty("nfcqrHostDomain") + "beacon?actionid=LIB01";
        // A pending tag URL is held in the static cmApp.nfcUrl, which the holder reads when it
        // starts.
        cmApp.nfcUrl = elsewhere;
        FragmentHolder fh = Robolectric.buildActivity(FragmentHolder.class).setup().get();
        idle();
        Intent browser = shadowOf(fh).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(elsewhere), browser.getData());
        // The holder opens the link outside the app and finishes rather than staying open behind
        // it.
        assertTrue(fh.isFinishing());
    }

    @Test
    public void touchpointWithSeveralActionsOffersAChoice() throws Exception {
        // The locref ROOM12 has several actions, so instead of running one the holder offers them
        // in the _NFCQRCHOICE dialog.
        FragmentHolder fh = launch(new Intent().putExtra(FragmentHolder.EXTRA_LAUNCH_LOCREF, "ROOM12"));
        await(() -> fh.getSupportFragmentManager().findFragmentByTag("_NFCQRCHOICE") != null);
        com.pelnobex.campusm.dialog.NFCQRMultipleChoiceDialog choice = (com.pelnobex.campusm.dialog.NFCQRMultipleChoiceDialog)
                fh.getSupportFragmentManager().findFragmentByTag("_NFCQRCHOICE");
        // the tapped action goes to the dialog's listener, and the dialog closes
        java.util.List<Object> picked = new java.util.ArrayList<>();
        // The listener is replaced so the test can see which action a row tap delivers.
        choice.setListener(new com.pelnobex.campusm.dialog.NFCQRMultipleChoiceDialog.OnActionSelectedListener() {
            @Override
            public void onActionSelected(com.pelnobex.campusm.object.ActionBroker.ActionInstance action) {
                picked.add(action);
            }
        });
        android.widget.ListView rows = choice.getView().findViewById(R.id.lvList);
        rows.performItemClick(null, 1, 1);
        idle();
        assertEquals(java.util.List.of(rows.getAdapter().getItem(1)), picked);
        // After the pick, the dialog is dismissed and its fragment removed.
        assertNull(fh.getSupportFragmentManager().findFragmentByTag("_NFCQRCHOICE"));
    }

    @Test
    public void unknownTouchpointShowsTheMessage() throws Exception {
        FragmentHolder fh = open();
        // startupData supplies the message shown when a scanned code has no app action.
        app.startupData.put("doNotRunNonAppQRMsg", "This code is not for the app.");
        scan(fh, app.defaults.getProperty("nfcqrHostDomain") + "beacon?actionid=NOPE");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("This code is not for the app.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // Permission requests -------------------------------------------------------------------

    @Test
    public void permissionRequestShowsRationaleThenReportsTheResult() throws Exception {
        FragmentHolder fh = open();
        // Asking for a rationale makes requestPermissions show the given text before prompting.
        shadowOf(fh.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        final int[][] result = {null};
        fh.requestPermissions(new String[]{Manifest.permission.CAMERA}, "We need the camera to scan codes.",
                new com.pelnobex.campusm.listener.OnPermissionRequestListener() {
                    @Override
                    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                        result[0] = grantResults;
                    }
                });
        idle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We need the camera to scan codes.", shadowOf(rationale).getMessage().toString());
        rationale.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // The system prompt for the camera goes out only after the rationale is accepted.
        assertEquals(Manifest.permission.CAMERA, shadowOf(fh).getLastRequestedPermission().requestedPermissions[0]);
        fh.onRequestPermissionsResult(FragmentHolder.INTENT_PERMISSION, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The result does not reach the listener during onRequestPermissionsResult; it arrives
        // only after 300 ms of idling.
        assertNull(result[0]);
        idleFor(300);
        assertEquals(PackageManager.PERMISSION_GRANTED, result[0][0]);
    }
}
