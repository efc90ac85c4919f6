/*
 * Test helpers for the first-run and sign-in screens. fresh starts the test server and resets
 * statics, and open builds an activity through its full setup. awaitStarted, awaitAlert and settle
 * poll the main looper with short sleeps so background threads can finish. row and hasText find
 * list rows by visible text, and signInAtPage performs the web sign-in over HttpURLConnection.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Drives the first-run and sign-in screens the way the app joins them (tests only). */
public final class FirstRunFlow {

    /**
     * Started intents drained from the application shadow but not yet matched; an intent seen
     * while waiting for another type stays here for a later awaitStarted, and fresh clears it.
     */
    private static final List<Intent> started = new ArrayList<>();

    private FirstRunFlow() {
    }

    /** Fresh process state: statics that outlive a Robolectric test are put back. */
    public static cmApp fresh() throws Exception {
        TestServer.start();
        started.clear();
        // These statics survive between tests in one process, so each run resets
        // hasShowTutorialPage to false and clears the selected organisation.
        cmApp.hasShowTutorialPage = Boolean.FALSE;
        UniversalAppMinionsManager.INSTANCE.setSelectedOrg(null);
        return (cmApp) RuntimeEnvironment.getApplication();
    }

    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is visible when
        // returned.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Waits (running the main looper) until an activity of the type is started; returns its intent. */
    public static Intent awaitStarted(Class<?> type) throws InterruptedException {
        // 300 rounds with 30 ms sleeps give roughly 9 s or more before failing.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Intent next;
            // getNextStartedActivity consumes each intent, so all are moved into started before
            // searching.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                started.add(next);
            }
            for (Intent intent : started) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    // Returns right after removing, so the loop never continues over the changed
                    // list.
                    started.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(30);
        }
        fail("not started: " + type.getName() + " (started: " + started + ")");
        // Unreached, since fail throws; it only satisfies the compiler.
        return null;
    }

    /** The message of the alert dialog showing (waiting for one). */
    public static String awaitAlert() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog now = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is skipped to avoid taking a loading
            // spinner for the alert.
            if (now != null && now.isShowing() && !(now instanceof android.app.ProgressDialog)) {
                return String.valueOf(shadowOf(now).getMessage());
            }
            Thread.sleep(30);
        }
        fail("no alert shown");
        return null;
    }

    /** Runs the main looper while background work finishes. */
    public static void settle(long millis) throws InterruptedException {
        // Example: settle(100) runs t=0, 30, 60 and 90, four rounds of about 30 ms each.
        for (long t = 0; t < millis; t += 30) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
    }

    /** The row of a list whose title (a TextView inside it) reads the text. */
    public static View row(ViewGroup list, String text) {
        // Only direct children count as rows, but the text may sit at any depth inside one; the
        // first matching row wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean hasText(View view, String text) {
        // A whole, case-sensitive match on the displayed text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The user at the stand-in sign-in page: GET the page, post the form with the credentials;
     * returns where the page redirects (the callback carrying the token).
     */
    public static String signInAtPage(String pageUrl, String user, String password) throws Exception {
        String page = read((HttpURLConnection) new URL(pageUrl).openConnection());
        // Both patterns expect single-quoted attributes; a page without them fails with its full
        // text.
        Matcher action = Pattern.compile("action='([^']*)'").matcher(page);
        Matcher redirect = Pattern.compile("name='redirect' value='([^']*)'").matcher(page);
        if (!action.find() || !redirect.find()) {
            throw new AssertionError("no sign-in form: " + page);
        }
        URL base = new URL(pageUrl);
        // Resolving against the page URL lets a relative form action work.
        HttpURLConnection post = (HttpURLConnection) new URL(base, action.group(1)).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        // The redirect value comes from an HTML attribute, so its entities are undone; "&amp;"
        // goes last, so "&amp;#39;" becomes "&#39;", not "'".
        String form = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&redirect=" + URLEncoder.encode(redirect.group(1).replace("&#39;", "'").replace("&amp;", "&"), "UTF-8");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 302 counts as a refused sign-in.
        if (post.getResponseCode() != 302) {
            throw new AssertionError("sign-in refused: " + post.getResponseCode());
        }
        return post.getHeaderField("Location");
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
