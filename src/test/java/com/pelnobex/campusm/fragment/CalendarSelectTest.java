/*
 * Exercises the calendar selection page against the stub server across each way the CAL service
 * authenticates: stored username and password, OAuth with no token, a CMAUTH JWT, SSO, and a wrong
 * password re-prompt. It also covers working offline from stored views. Each test first rebuilds
 * the profile's service list with a single CAL entry, then opens the page and reads the list rows
 * through the rows helper. The events helper taps a row and reads the combined calendar that
 * opens. The slow-route helper holds the server's answer until the page has been left, to check
 * that a late answer neither crashes a thread nor is lost.
 */
package com.pelnobex.campusm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.CMAUTHWebServiceHelper;
import com.pelnobex.campusm.util.timetable.services.TTWebServiceListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarFragment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.dom4j.Document;
import org.dom4j.Element;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarSelectTest {

    /**
     * The Robolectric application, with the services, startupData and credentials every test
     * changes.
     */
    private cmApp app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ScreensSetup.guest();
        app = (cmApp) RuntimeEnvironment.getApplication();
        // hasrun is static, so it is reset here so that a value left by an earlier test in the
        // same JVM does not leak into this one.
        CalendarSelect.hasrun = false;
    }

    /** The CAL service of the profile (as the profile's services describe it). */
    private void calendarService(String accessType) {
        // internalName CAL and userid CAL1 are the keys that later lookups use: the credentials go
        // under CAL, while the OAuth state and the CMAUTH token go under CAL1.
        HashMap<String, String> cal = new HashMap<>();
        cal.put("internalName", "CAL");
        cal.put("userid", "CAL1");
        cal.put("serviceURL", server.url() + "/services");
        // A null accessType leaves the key out altogether, which the tests use for the plain
        // username and password path.
        if (accessType != null) cal.put("accessType", accessType);
        // Clearing the list first leaves this map as the only service, so no service left from
        // startup is picked instead.
        app.services.clear();
        app.services.add(cal);
    }

    private static List<String> rows(FragmentHolder fh) throws InterruptedException {
        ListView list = fh.findViewById(R.id.listView);
        // Waits until the adapter exists and has at least one row, because the views arrive from a
        // background request.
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
        ScreensSetup.open(fh, FragmentHolder.PAGE_CALENDAR_SELECT, null);
        assertEquals(List.of("My timetable", "Exams"), rows(fh));
        // The two views listed must also have been saved to the database under the current
        // profile, which the offline test relies on.
        assertEquals(2, app.getDataHelper().getCalendarRootData(app.profileId).size());

        // Row 1 is "Exams", whose calendar on the stub server holds one event, the maths exam.
        List<String> events = events(fh, 1);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains("Maths exam"));
    }

    /** Taps the row of the calendar list and gives the events the calendar it opens shows. */
    private static List<String> events(FragmentHolder fh, int row) throws InterruptedException {
        ((ListView) fh.findViewById(R.id.listView)).performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        // Runs the pending fragment replace, so fvContent already holds the calendar the tapped
        // row opened.
        fh.getSupportFragmentManager().executePendingTransactions();
        Fragment combi = fh.getSupportFragmentManager().findFragmentById(R.id.fvContent);
        assertTrue(String.valueOf(combi), combi instanceof CombiCalendarFragment);
        ListView events = combi.getView().findViewById(R.id.listView);
        ScreensSetup.waitFor(() -> events.getAdapter().getCount() > 0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < events.getAdapter().getCount(); i++) shown.add(String.valueOf(events.getAdapter().getItem(i)));
        return shown;
    }

    @Test
    public void blendedViewShowsTheEventsOfAViewWithOneAndOfAViewWithThree() throws Exception {
        // A template where %1$s fills the day and the name. For example, String.format(ev, 2)
        // gives calDate and start 2025-02-02T09:00:00.000+00:00 and desc1 'Event 2'.
        String ev = "{calDate:'2025-02-0%1$sT09:00:00.000+00:00',start:'2025-02-0%1$sT09:00:00.000+00:00',desc1:'Event %1$s'}";
        // Adds user student3 with two views: ONE holds one event (day 1) and THREE holds three
        // (days 2 to 4).
        server.data().getAsJsonObject("screens").getAsJsonObject("calendarUsers").add("student3", JsonParser.parseString(
                "{password:'secret3',calViews:[{order:'1',desc:'One',calType:'ONE'},{order:'2',desc:'Three',calType:'THREE'}],"
                        + "events:{ONE:[" + String.format(ev, 1) + "],THREE:[" + String.format(ev, 2) + ","
                        + String.format(ev, 3) + "," + String.format(ev, 4) + "]}}"));
        calendarService(null);
        app.setCredentialsForServiceWithUserId("CAL", "student3", "secret3");
        // Blended view on adds a third row to the two views, hence the 3 rows below.
        app.startupData.put("showBlendedViewInCalendar", "Y");
        FragmentHolder fh = ScreensSetup.holder();
        ScreensSetup.open(fh, FragmentHolder.PAGE_CALENDAR_SELECT, null);
        assertEquals(3, rows(fh).size());
        // Row 2 is the blended row, so it shows all 1 + 3 = 4 events, in day order Event 1 to
        // Event 4.
        List<String> events = events(fh, 2);
        assertEquals(events.toString(), 4, events.size());
        for (int i = 1; i <= 4; i++) assertTrue(events.toString(), events.get(i - 1).contains("Event " + i));
    }

    @Test
    public void oauthWithNoStoredTokenAsksForTheSignIn() throws Exception {
        calendarService("OAUTH");
        // With no stored OAuth token, the page should load this authorise URL in a sign-in dialog.
        app.services.get(0).put("oAuthAuthoriseUrl", server.url() + "/oauth/authorise");
        FragmentHolder fh = ScreensSetup.holder();
        ScreensSetup.open(fh, FragmentHolder.PAGE_CALENDAR_SELECT, null);
        ScreensSetup.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The sign-in WebView is expected as the first child of the dialog's content view.
        WebView signIn = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(signIn).getLastLoadedUrl();
        // The state parameter carries the service's userid, CAL1.
        assertTrue(url, url.startsWith(server.url() + "/oauth/authorise?") && url.contains("state=CAL1"));
    }

    @Test
    public void cmauthPathSendsTheStoredJwt() throws Exception {
        calendarService("CMAUTH");
        // JWT segments are URL-safe Base64 with no padding. The alg none header and the "sig"
        // signature make an unsigned token for this test.
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        // exp is in seconds, one hour ahead, e.g. currentTimeMillis 1,700,000,000,000 gives
        // 1,700,000,000 + 3600 = 1,700,003,600, so the token counts as unexpired.
        String claims = "{\"username\":\"staff1\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        app.setCMAUTHToken("CAL1", b.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "." + b.encodeToString("sig".getBytes(StandardCharsets.UTF_8)));
        FragmentHolder fh = ScreensSetup.holder();
        ScreensSetup.open(fh, FragmentHolder.PAGE_CALENDAR_SELECT, null);
        // The stub server answers the JWT's user staff1 with a single view, Teaching.
        assertEquals(List.of("Teaching"), rows(fh));
    }

    @Test
    public void offlineTheViewsComeFromTheDatabase() throws Exception {
        calendarService(null);
        app.setCredentialsForServiceWithUserId("CAL", "student1", "secret1");
        FragmentHolder fh = ScreensSetup.holder();
        ScreensSetup.open(fh, FragmentHolder.PAGE_CALENDAR_SELECT, null);
        // The first visit, made online, fetches the views and stores them.
        rows(fh);
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.calendarLUD = 0;
        FragmentHolder again = ScreensSetup.holder();
        // A fresh holder opens page 1 while offline, and the same two rows must come back from the
        // database.
        ScreensSetup.open(again, 1, null);
        assertEquals(List.of("My timetable", "Exams"), rows(again));
    }

    /**
     * The CAL service answers two views only once the user has gone back home from the page: the
     * page's list then holds them and the blended row, and no thread crashes.
     */
    private void leaveBeforeTheViewsArrive() throws Exception {
        // asked opens once the server has the request; left is opened by the test only after the
        // page has gone.
        CountDownLatch asked = new CountDownLatch(1), left = new CountDownLatch(1);
        server.route("/slowViews", r -> {
            asked.countDown();
            // Blocks the server thread until the test releases it, so the answer arrives after the
            // page is detached.
            left.await();
            Document doc = StubServer.answer("calendarViews");
            Element views = doc.getRootElement().addElement("calViews");
            // Builds two vitem entries whose order, desc and calType are all the view's name, e.g.
            // One, One, One.
            for (String v : new String[]{"One", "Two"}) {
                Element item = views.addElement("vitem");
                for (String k : new String[]{"order", "desc", "calType"}) item.addElement(k).setText(v);
            }
            return StubServer.Response.xml(doc);
        });
        // Sends the view request of whichever path runs to the blocking route.
        app.services.get(0).put("serviceURL", server.url() + "/slowViews");
        app.startupData.put("showBlendedViewInCalendar", "Y");
        FragmentHolder fh = ScreensSetup.holder();
        CalendarSelect page = (CalendarSelect) ScreensSetup.open(fh, FragmentHolder.PAGE_CALENDAR_SELECT, null);
        // Waits until the request is really in flight before leaving the page.
        ScreensSetup.waitFor(() -> asked.getCount() == 0);
        fh.onBackPressed();
        fh.getSupportFragmentManager().executePendingTransactions();
        // A null activity confirms the page is detached before the answer comes.
        assertNull(page.getActivity());
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches uncaught exceptions from any thread, including the page's background work,
        // instead of losing them. The old handler is put back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            left.countDown();
            // 3 is the two answered views plus the blended row. The wait also ends early on a
            // crash, so the assert can report it.
            ScreensSetup.waitFor(() -> page.calendarRoots.size() == 3 || !crashes.isEmpty());
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void leavingBeforeThePlainPathAnswers() throws Exception {
        calendarService(null);
        app.setCredentialsForServiceWithUserId("CAL", "student1", "secret1");
        leaveBeforeTheViewsArrive();
    }

    @Test
    public void leavingBeforeTheSsoPathAnswers() throws Exception {
        calendarService(null);
        // With ssoHost set and no stored credentials, the request goes by the SSO path.
        app.services.get(0).put("ssoHost", server.url());
        leaveBeforeTheViewsArrive();
    }

    @Test
    public void wrongPasswordAsksAgainAndTheRightOneListsTheViews() throws Exception {
        calendarService(null);
        app.setCredentialsForServiceWithUserId("CAL", "student1", "wrong");
        FragmentHolder fh = ScreensSetup.holder();
        ScreensSetup.open(fh, FragmentHolder.PAGE_CALENDAR_SELECT, null);
        // A rejected password must bring up a prompt that has a password field and the calendar
        // password title.
        ScreensSetup.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt.findViewById(R.id.password));
        assertEquals(fh.getString(R.string.lp_calendar_password_prompt), shadowOf(prompt).getTitle().toString());

        ((android.widget.EditText) prompt.findViewById(R.id.password)).setText("secret1");
        // The retried password must lead to the same two views as the plain path.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("My timetable", "Exams"), rows(fh));
    }

    @Test
    public void aekCallForAServiceWithNoDetailsReportsAnError() throws Exception {
        AtomicReference<String> error = new AtomicReference<>();
        // Calls the helper directly, with a listener that keeps only the error message.
        new CMAUTHWebServiceHelper(new TTWebServiceListener() {
            @Override
            public void handleError(String message, String detail) {
                error.set(message);
            }
        }, app).callCMAUTHAEK(server.url() + "/aek", "NO-SUCH-SERVICE");
        // waitFor asserts, so the test fails if handleError is never called for the unknown
        // service id.
        ScreensSetup.waitFor(() -> error.get() != null);
    }
}
