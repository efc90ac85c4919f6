/*
 * Checks that selecting an organisation whose logo address points at the test server makes the
 * activity's toolbar show that downloaded image instead of the bundled icon. The test starts the
 * guest setup, replaces Picasso's static singleton by reflection with one built on the current
 * test application, selects the organisation, opens the holder activity and polls the toolbar logo
 * until it is wide. The selection is cleared in finally so later tests start with no organisation.
 */
package com.pelnobex.campusm.util;

import android.graphics.drawable.BitmapDrawable;

import androidx.appcompat.widget.Toolbar;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.fragment.ScreensSetup;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.universalApp.MinionOrg;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActionBarIconUtilTest {

    @Test
    public void toolbarShowsTheOrganisationsLogo() throws Exception {
        StubServer server = ScreensSetup.guest();
        // Picasso's singleton outlives each test's app; this test needs one on its own app.
        java.lang.reflect.Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, new Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        // The last argument is the logo address, served by the server started above; name and code
        // are both "LSBU".
        UniversalAppMinionsManager.INSTANCE.setSelectedOrg(new MinionOrg("LSBU", null, "LSBU", server.url() + "/shell/icon.png"));
        try {
            FragmentHolder fh = ScreensSetup.holder();
            Toolbar toolbar = fh.findViewById(R.id.toolbar);
            // the organisation's logo is wider than high, unlike the bundled one shown before it arrives
            ScreensSetup.waitFor(() -> toolbar.getLogo() instanceof BitmapDrawable
                    && ((BitmapDrawable) toolbar.getLogo()).getBitmap().getWidth() > ((BitmapDrawable) toolbar.getLogo()).getBitmap().getHeight());
        } finally {
            UniversalAppMinionsManager.INSTANCE.setSelectedOrg(null);
        }
    }
}
