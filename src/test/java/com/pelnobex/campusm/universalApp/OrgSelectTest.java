/*
 * Walks a universal app's first run with no organisation chosen. Main opens the welcome screen,
 * Next opens the organisation search, and typing filters it to one organisation. Tapping that row
 * restarts Main for the organisation, which leads through group choice and the tutorial to
 * FragmentHolder. The selected organisation lives in the UniversalAppMinionsManager.INSTANCE
 * singleton, which outlives a test, so it is cleared after each one.
 */
package com.pelnobex.campusm.universalApp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnobex.campusm.FirstRunFlow;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.startup.TutorialPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A universal app without an organisation: welcome → search → tap → Main runs for that organisation. */
@RunWith(RobolectricTestRunner.class)
public class OrgSelectTest {

    @After
    public void forgetOrganisation() {
        // Clears the singleton's selection, so the next test starts without an organisation.
        UniversalAppMinionsManager.INSTANCE.setSelectedOrg(null);
    }

    @Test
    public void typedNameFindsTheOrganisationAndMainStartsWithItsGroups() throws Exception {
        cmApp app = FirstRunFlow.fresh();
        // Marks the app as universal before Main runs, so Main asks for an organisation.
        app.defaults.setProperty("universalApp", "Y");
        FirstRunFlow.open(Main.class, new Intent(app, Main.class));

        MasterAppWelcomeActivity welcome = FirstRunFlow.open(MasterAppWelcomeActivity.class, FirstRunFlow.awaitStarted(MasterAppWelcomeActivity.class)).get();
        assertEquals("Find your organisation", ((TextView) welcome.findViewById(R.id.subheaderText)).getText().toString());
        welcome.findViewById(R.id.nextButton).performClick();

        OrgSelectActivity search = FirstRunFlow.open(OrgSelectActivity.class, FirstRunFlow.awaitStarted(OrgSelectActivity.class)).get();
        ((EditText) search.findViewById(R.id.orgPicker)).setText("sky");
        RecyclerView list = search.findViewById(R.id.orgList);
        // Gives the search about 100 ms to filter the list.
        FirstRunFlow.settle(100);
        list.measure(0, 0);
        // A RecyclerView creates its rows only during layout, so it is measured and laid out at
        // 480×800 before children are counted.
        list.layout(0, 0, 480, 800);
        // Only one organisation matches "sky".
        assertEquals(1, list.getChildCount());
        FirstRunFlow.row(list, "Big Sky University").performClick();

        Intent restart = FirstRunFlow.awaitStarted(Main.class);
        // Clearing the in-memory selection makes restore(app) prove that the choice was persisted,
        // with org code BSU.
        UniversalAppMinionsManager.INSTANCE.setSelectedOrg(null);
        assertEquals("BSU", UniversalAppMinionsManager.INSTANCE.restore(app).getOrgCode());
        // Runs the restarted Main, which must load the organisation's groups and its app name.
        FirstRunFlow.open(Main.class, restart);
        FirstRunFlow.open(SelectProfileGroup.class, FirstRunFlow.awaitStarted(SelectProfileGroup.class));
        assertEquals("Big Sky campusM", app.appName);
        // Big Sky has one group, which is picked for the user: its guest profile starts
        assertEquals("P-BSU-GUEST", app.profileId);
        FirstRunFlow.awaitStarted(TutorialPage.class);
        TutorialPage.release();
        FirstRunFlow.awaitStarted(FragmentHolder.class);
    }
}
