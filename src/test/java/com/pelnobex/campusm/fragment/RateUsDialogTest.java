/*
 * Checks that the rate-us sheet waits for enough app openings and that "love it" opens the store.
 * Each new FragmentHolder counts as one opening. The first OPENINGS_BEFORE_ASKING minus one
 * openings must not show the sheet, and the next one must. After the store link is followed, a
 * later opening must not show the sheet again.
 */
package com.pelnobex.campusm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.RateUsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RateUsDialogTest {

    @Test
    public void sheetAppearsAfterSeveralOpeningsAndLoveItOpensTheStore() throws Exception {
        ScreensSetup.guest();
        // The loop runs OPENINGS_BEFORE_ASKING − 1 times. If that constant were 3, two openings
        // would show no sheet, and the holder below, the third, would show it.
        for (int i = 1; i < RateUsManager.OPENINGS_BEFORE_ASKING; i++) {
            assertNull(ScreensSetup.holder().getSupportFragmentManager().findFragmentByTag("_RATEUS"));
        }
        FragmentHolder fh = ScreensSetup.holder();
        RateUsDialog sheet = (RateUsDialog) fh.getSupportFragmentManager().findFragmentByTag("_RATEUS");
        sheet.getView().findViewById(R.id.loveItButton).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(fh).getNextStartedActivity();
        // The started intent's data must be the app's marketplace URL.
        assertEquals(((cmApp) RuntimeEnvironment.getApplication()).androidMarketplaceUrl, store.getDataString());
        assertNull(ScreensSetup.holder().getSupportFragmentManager().findFragmentByTag("_RATEUS"));
    }
}
