/*
 * Walks the bin collections service from the flow services list. The list shows two services with
 * bins first, the detail page has four rows, and the address row's button opens the postcode
 * dialog. Picking a found address stores a subscription on the test server with push on and the
 * chosen property id. Reopening the service shows the stored on state; switching it off updates
 * both the server and the local store, and a further reopen shows it off.
 */
package com.pelnobex.councilm.fragment;

import static com.pelnobex.councilm.fragment.CouncilScreens.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.CouncilProfile;
import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.councilm.dialog.PostcodeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowServicesDetailTest {

    @Test
    public void binServiceTakesAnAddressFoundByPostcodeAndSwitchesOff() throws Exception {
        cmApp app = CouncilProfile.setUp();
        FragmentHolder fh = Robolectric.buildActivity(FragmentHolder.class).setup().get();
        fh.navigate(FragmentHolder.PAGE_FLOW_LIST, null); // as Settings' notifications entry does
        CouncilProfile.until(() -> current(fh) instanceof FlowServicesList);
        ListView services = list(current(fh).getView());
        assertEquals(2, services.getAdapter().getCount());
        assertEquals("School closures", text(row(services, 1), R.id.tvTitle));
        assertEquals("Bin collections", text(row(services, 0), R.id.tvTitle));
        row(services, 0).performClick();
        CouncilProfile.until(() -> current(fh) instanceof FlowServicesDetail);

        ListView rows = list(current(fh).getView());
        assertEquals(4, rows.getAdapter().getCount());
        row(rows, 3).findViewById(R.id.bChangeAddress).performClick();
        CouncilProfile.until(() -> fh.getSupportFragmentManager().findFragmentByTag("_ADDRESSDIALOG") != null);
        PostcodeDialog dialog = (PostcodeDialog) fh.getSupportFragmentManager().findFragmentByTag("_ADDRESSDIALOG");
        ((EditText) dialog.getView().findViewById(R.id.etSearch)).setText("SE1 0AA");
        dialog.getView().findViewById(R.id.btnSearch).performClick();
        ListView found = dialog.getView().findViewById(R.id.lvList);
        // Two entries are awaited; the address being checked is item 1, which is the one picked.
        CouncilProfile.until(() -> found.getAdapter().getCount() == 2);
        assertEquals("3 Borough Road, London SE1 0AA", found.getAdapter().getItem(1));
        found.performItemClick(null, 1, 1);
        CouncilProfile.until(() -> "3 Borough Road, London SE1 0AA".equals(text(row(rows, 3), R.id.tvAddress)));

        JsonObject subscriptions = TestServer.start().data().getAsJsonObject("council").getAsJsonObject("subscriptions");
        // Flow 1 is the bin service; the key joins person, profile and flow id.
        String key = app.personId + "/P-COUNCIL/1";
        CouncilProfile.until(() -> subscriptions.has(key));
        assertTrue(subscriptions.getAsJsonObject(key).get("on").getAsBoolean());
        // The subscription carries the picked address's property id.
        assertEquals("100002", subscriptions.getAsJsonObject(key).get("propertyId").getAsString());

        // reopened, the switch shows the stored state: on, then off once switched off
        CheckBox push = openBins(fh);
        assertTrue(push.isChecked());
        push.setChecked(false);
        CouncilProfile.until(() -> !subscriptions.getAsJsonObject(key).get("on").getAsBoolean());
        // The off state is kept locally as Boolean.FALSE, not merely absent.
        assertEquals(Boolean.FALSE, app.dh.getFlowServiceOn("P-COUNCIL", "1"));
        assertFalse(openBins(fh).isChecked());
    }

    /** Opens the bin service from the services list and gives its push switch. */
    private static CheckBox openBins(FragmentHolder fh) throws Exception {
        // openBins repeats the navigation and returns the switch from the page just opened, so
        // each check reads a fresh page.
        fh.navigate(FragmentHolder.PAGE_FLOW_LIST, null);
        CouncilProfile.until(() -> current(fh) instanceof FlowServicesList);
        row(list(current(fh).getView()), 0).performClick();
        CouncilProfile.until(() -> current(fh) instanceof FlowServicesDetail);
        // The push switch sits in row 1 of the detail list.
        return (CheckBox) row(list(current(fh).getView()), 1).findViewById(R.id.cbPush);
    }
}
