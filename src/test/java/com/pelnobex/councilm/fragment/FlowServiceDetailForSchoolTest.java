/*
 * Drives the schools flow detail page. It opens with four rows and the push switch off; two
 * schools found through the school dialog are added in a selected block, and one is then removed.
 * Switching push on stores a subscription on the test server that lists only the remaining school.
 * addSchool clicks the add button in the last row, searches in the dialog, picks a result and
 * waits for the dialog to close, so each call leaves the list rebuilt.
 */
package com.pelnobex.councilm.fragment;

import static com.pelnobex.councilm.fragment.CouncilScreens.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.CouncilProfile;
import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.councilm.dialog.SchoolDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowServiceDetailForSchoolTest {

    /**
     * pick is the result position; waiting for more results than pick keeps the click from landing
     * before the search returns.
     */
    private static void addSchool(FragmentHolder fh, ListView rows, String search, int pick) throws Exception {
        row(rows, rows.getAdapter().getCount() - 1).findViewById(R.id.addSchool).performClick();
        CouncilProfile.until(() -> fh.getSupportFragmentManager().findFragmentByTag("_SCHOOLDIALOG") != null);
        SchoolDialog dialog = (SchoolDialog) fh.getSupportFragmentManager().findFragmentByTag("_SCHOOLDIALOG");
        ((EditText) dialog.getView().findViewById(R.id.etSearch)).setText(search);
        dialog.getView().findViewById(R.id.btnSearch).performClick();
        ListView found = dialog.getView().findViewById(R.id.lvList);
        CouncilProfile.until(() -> found.getAdapter().getCount() > pick);
        found.performItemClick(null, pick, pick);
        CouncilProfile.until(() -> fh.getSupportFragmentManager().findFragmentByTag("_SCHOOLDIALOG") == null);
    }

    @Test
    public void twoSchoolsAreAddedInTheSelectedBlockOneRemovedAndTheRestSubscribed() throws Exception {
        cmApp app = CouncilProfile.setUp();
        FragmentHolder fh = Robolectric.buildActivity(FragmentHolder.class).setup().get();
        Bundle args = new Bundle();
        args.putString("flowcomponent", "SCHOOLS");
        args.putString("flowid", "2");
        fh.navigate(FragmentHolder.PAGE_FLOW_DETAIL_SCHOOL, args);
        CouncilProfile.until(() -> current(fh) instanceof FlowServiceDetailForSchool);
        ListView rows = list(current(fh).getView());
        assertEquals(4, rows.getAdapter().getCount());
        CheckBox push = row(rows, 1).findViewById(R.id.cbPush);
        assertFalse(push.isChecked()); // nothing stored: off

        addSchool(fh, rows, "primary", 0);
        addSchool(fh, rows, "Southwark", 0);
        // Two schools add three rows: a selected-schools heading at 2 and the schools at 3 and 4,
        // with the add row moving to 6.
        assertEquals(7, rows.getAdapter().getCount());
        assertEquals(app.getString(R.string.lp_SELECTED_SCHOOLS), text(row(rows, 2), R.id.tvTitle));
        assertEquals("Borough Primary School", text(row(rows, 3), R.id.tvTitle));
        assertEquals("Southwark Park Secondary School", text(row(rows, 4), R.id.tvTitle));
        assertNotNull(row(rows, 6).findViewById(R.id.addSchool));

        // Removing Borough Primary leaves 6 rows, with Southwark Park moved up to 3 and one school
        // stored locally.
        row(rows, 3).findViewById(R.id.removeSchool).performClick();
        CouncilProfile.until(() -> rows.getAdapter().getCount() == 6);
        assertEquals("Southwark Park Secondary School", text(row(rows, 3), R.id.tvTitle));
        assertEquals(1, app.dh.getFlowSchools().size());

        ((CheckBox) row(rows, 1).findViewById(R.id.cbPush)).setChecked(true);
        JsonObject subscriptions = TestServer.start().data().getAsJsonObject("council").getAsJsonObject("subscriptions");
        // Subscriptions are keyed by person, profile and flow id, here flow 2; the stored schools
        // list holds only SCH3, the school left.
        String key = app.personId + "/P-COUNCIL/2";
        CouncilProfile.until(() -> subscriptions.has(key));
        assertEquals("[\"SCH3\"]", subscriptions.getAsJsonObject(key).get("schools").toString());
    }
}
