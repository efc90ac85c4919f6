/*
 * Shared helpers that the screens tests call in order. First guest starts the test server and
 * brings up a started guest profile, then holder builds the activity, then open shows a page, with
 * waitFor polling for background work. Each helper runs the main looper after acting, so views and
 * fragments are in place when it returns.
 */
package com.pelnobex.campusm.fragment;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared set-up of the screens tests: the stand-in server, a started guest profile, FragmentHolder. */
public final class ScreensSetup {

    private ScreensSetup() {
    }

    /**
     * Each startup step must return true: profile groups, then the guest profile id, then the
     * anonymous user, then startup. A false return fails the test at once.
     */
    public static StubServer guest() throws Exception {
        StubServer s = TestServer.start();
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        assertTrue(app.doGetProfileGroups());
        app.profileId = "P-GUEST";
        assertTrue(app.doSetupAnonUser(null));
        assertTrue(app.doStartup(null, true, true));
        return s;
    }

    public static FragmentHolder holder() {
        // setup takes the activity through create, start and resume, and the idle runs what those
        // steps posted.
        FragmentHolder fh = Robolectric.buildActivity(FragmentHolder.class).setup().get();
        ShadowLooper.idleMainLooper();
        return fh;
    }

    public static Fragment open(FragmentHolder fh, int page, Bundle args) {
        fh.navigate(page, args);
        ShadowLooper.idleMainLooper();
        // Without executePendingTransactions, fvContent could still hold the previous fragment.
        fh.getSupportFragmentManager().executePendingTransactions();
        return fh.getSupportFragmentManager().findFragmentById(com.pelnobex.campusm.lsbuni.R.id.fvContent);
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times about 25 ms apart, roughly 5 s, advancing the main looper's clock
        // and letting background threads run in between.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // lets the clock move too, for work that waits on a delay (e.g. Picasso's batching)
            ShadowLooper.idleMainLooper(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        // A condition still false after the final idle fails the test here, so callers need no
        // assert of their own.
        assertTrue(done.getAsBoolean());
    }
}
