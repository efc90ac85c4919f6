package com.pelnobex.campusm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.blendedcalendar.CombiCalendarFragment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarSelectTest {

    private cmApp app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ScreensSetup.guest();
        app = (cmApp) RuntimeEnvironment.getApplication();
        CalendarSelect.hasrun = false;
    }

    /** The CAL service of the profile (as the profile's services describe it). */
    private void calendarService(String accessType) {
        HashMap<String, String> cal = new HashMap<>();
        cal.put("internalName", "CAL");
        cal.put("userid", "CAL1");
        cal.put("serviceURL", server.url() + "/services");
        if (accessType != null) cal.put("accessType", accessType);
        app.services.clear();
        app.services.add(cal);
    }

    private static List<String> rows(FragmentHolder fh) throws InterruptedException {
        ListView list = fh.findViewById(R.id.listView);
        ScreensSetup.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((CalendarRootPageData) list.getAdapter().getItem(i)).getDesc());
        }
        return rows;
    }

    @Test
    public void plainPathListsTheUsersViewsAndStoresThem() throws Exception {
        calendarService(null);
        app.setCredentialsForServiceWithUserId("CAL", "student1", "secret1");
        FragmentHolder fh = ScreensSetup.holder();
        ScreensSetup.open(fh, 1, null);
        assertEquals(List.of("My timetable", "Exams"), rows(fh));
        assertEquals(2, app.getDataHelper().getCalendarRootData(app.profileId).size());

        ListView views = fh.findViewById(R.id.listView);
        views.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        fh.getSupportFragmentManager().executePendingTransactions();
        Fragment combi = fh.getSupportFragmentManager().findFragmentById(R.id.fvContent);
        assertTrue(String.valueOf(combi), combi instanceof CombiCalendarFragment);
        ListView events = combi.getView().findViewById(R.id.listView);
        ScreensSetup.waitFor(() -> events.getAdapter().getCount() > 0);
        assertEquals(1, events.getAdapter().getCount());
        assertTrue(String.valueOf(events.getAdapter().getItem(0)), String.valueOf(events.getAdapter().getItem(0)).contains("Maths exam"));
    }

    @Test
    public void cmauthPathSendsTheStoredJwt() throws Exception {
        calendarService("CMAUTH");
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"username\":\"staff1\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        app.setCMAUTHToken("CAL1", b.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "." + b.encodeToString("sig".getBytes(StandardCharsets.UTF_8)));
        FragmentHolder fh = ScreensSetup.holder();
        ScreensSetup.open(fh, 1, null);
        assertEquals(List.of("Teaching"), rows(fh));
    }

    @Test
    public void offlineTheViewsComeFromTheDatabase() throws Exception {
        calendarService(null);
        app.setCredentialsForServiceWithUserId("CAL", "student1", "secret1");
        FragmentHolder fh = ScreensSetup.holder();
        ScreensSetup.open(fh, 1, null);
        rows(fh);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.calendarLUD = 0;
        FragmentHolder again = ScreensSetup.holder();
        ScreensSetup.open(again, 1, null);
        assertEquals(List.of("My timetable", "Exams"), rows(again));
    }

    @Test
    public void wrongPasswordAsksForThePasswordAgain() throws Exception {
        calendarService(null);
        app.setCredentialsForServiceWithUserId("CAL", "student1", "wrong");
        FragmentHolder fh = ScreensSetup.holder();
        ScreensSetup.open(fh, 1, null);
        ScreensSetup.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt.findViewById(R.id.password));
        assertEquals(fh.getString(R.string.lp_calendar_password_prompt), shadowOf(prompt).getTitle().toString());
    }
}
