package com.pelnobex.campusm;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

/** Sets up the stand-in server's resident profile (P-COUNCIL: council flows, colours, download dates). */
public final class CouncilProfile {

    private CouncilProfile() {
    }

    public static cmApp setUp() throws Exception {
        TestServer.start();
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        assertTrue(app.doGetProfileGroups());
        app.profileId = "P-COUNCIL";
        assertTrue(app.doSetupAnonUser(null));
        assertTrue(app.doStartup(null, true, true));
        return app;
    }

    /** Runs the main looper until the condition holds (work on background threads), at most 10 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in 10 s");
    }
}
