package com.pelnobex.campusm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.lsbuni.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import stubserver.StubServer;

/** Shared set-up of the switch / logout / resume tests: a user signed in as the server knows them. */
public final class SignedInFixture {

    private SignedInFixture() {
    }

    public static cmApp app() {
        return (cmApp) RuntimeEnvironment.getApplication();
    }

    /** Signs a user of the stand-in directory in to a profile the way the login screens do (setup + startup). */
    public static cmApp signIn(String profileId, String mail, String first, String last, String password, String... roles) throws Exception {
        TestServer.start();
        cmApp app = app();
        assertTrue(app.doGetProfileGroups());
        app.profileId = profileId;
        app.userAppRoles = new ArrayList<>(Arrays.asList(roles));
        assertTrue(app.doSetup(null, first, last, mail, password, true, false));
        assertTrue(app.doStartup(null, true, true));
        return app;
    }

    public static cmApp signInStudent(String profileId) throws Exception {
        return signIn(profileId, "a.student@example.ac.uk", "Alex", "Student", "secret1", "student");
    }

    public static FragmentHolder openHome() {
        FragmentHolder fh = Robolectric.buildActivity(FragmentHolder.class).setup().get();
        ShadowLooper.idleMainLooper();
        return fh;
    }

    public static WebView homeWebView(FragmentHolder fh) {
        return (WebView) fh.getSupportFragmentManager().findFragmentById(R.id.fvHome).getView();
    }

    /** A page of the home web view asks for a campusm:// action. */
    public static void homePageOpens(FragmentHolder fh, String url) {
        WebView wv = homeWebView(fh);
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
    }

    /** Waits (running the UI thread) for the activity to start a screen of the class; null after ~15 s. */
    public static Intent waitForStart(Activity activity, Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
            if (next == null) {
                Thread.sleep(25);
            }
        }
        return null;
    }

    /** Waits for a dialog other than the one given to be showing; null after ~15 s. */
    public static Dialog waitForDialog(Dialog other) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != other && d.isShowing()) {
                return d;
            }
            Thread.sleep(25);
        }
        return null;
    }

    public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The server's record of a person (core.people). */
    public static JsonObject person(String personId) throws Exception {
        StubServer s = TestServer.start();
        return s.data().getAsJsonObject("core").getAsJsonObject("people").getAsJsonObject(personId);
    }

    /** An unsigned JWT for a user of the directory, expiring at expSeconds. */
    public static String jwt(String username, long expSeconds) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"username\":\"" + username + "\",\"exp\":" + expSeconds + "}";
        return b.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }
}
