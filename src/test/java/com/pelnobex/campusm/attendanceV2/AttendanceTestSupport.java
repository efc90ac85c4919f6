package com.pelnobex.campusm.attendanceV2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.ActionBroker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Shared set-up of the attendance tests: a signed-in profile, the page, and reading the pushed state. */
final class AttendanceTestSupport {
    static StubServer server;
    private static StubServer ownServer;
    static cmApp app;

    private AttendanceTestSupport() {
    }

    /** Starts the server, sets up the profile's person (a named user, or a guest) and runs the startup. */
    static cmApp signIn(String profileId, String email) throws Exception {
        server = TestServer.start();
        app = (cmApp) RuntimeEnvironment.getApplication();
        try {
            server.url();
        } catch (NullPointerException notStarted) {
            // the port is held by another Robolectric sandbox's server, whose data this one can't
            // reach: this sandbox works with its own server
            if (ownServer == null) ownServer = new StubServer(0).start();
            server = ownServer;
            String old = app.defaults.getProperty("serverUrl");
            for (String key : app.defaults.stringPropertyNames()) {
                app.defaults.setProperty(key, app.defaults.getProperty(key).replace(old, server.url()));
            }
        }
        // the server outlives a test: start each with no check-ins stored
        com.google.gson.JsonArray checkins = attendance().getAsJsonArray("checkins");
        while (checkins.size() > 0) checkins.remove(0);
        assertTrue(app.doGetProfileGroups());
        app.profileId = profileId;
        assertTrue(email == null ? app.doSetupAnonUser(null)
                : app.doSetup(null, "Sam", "Taylor", email, "pw-" + profileId, true, false));
        assertTrue(app.doStartup(null, true, true));
        AttendanceV2DataHelper dh = new AttendanceV2DataHelper(app);
        waitFor(() -> dh.getConfigDataForATM2(app.profileId) != null);
        return app;
    }

    /** Places the data's event in this week's timetable, starting the given minutes from now; its start (ms). */
    static long eventAt(String eventRef, int minutes) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, minutes);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        for (JsonElement e : attendance().getAsJsonArray("timetable")) {
            JsonObject ev = e.getAsJsonObject();
            if (ev.get("eventRef").getAsString().equals(eventRef)) {
                ev.addProperty("dayOfWeek", (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
                ev.addProperty("startTime", new SimpleDateFormat("HH:mm", Locale.UK).format(now.getTime()));
            }
        }
        return now.getTimeInMillis();
    }

    /** The event started five minutes ago, so check-in is open. */
    static void eventNow(String eventRef) {
        eventAt(eventRef, -5);
    }

    static JsonObject attendance() {
        return server.data().getAsJsonObject("attendance");
    }

    /** Opens the attendance page as a reminder tap does (FragmentHolder with the ATM2 launch code). */
    static FragmentHolder openPage(String screenType) {
        Intent intent = new Intent(app, FragmentHolder.class)
                .putExtra(FragmentHolder.EXTRA_LAUNCH_CODE, ActionBroker.MENU_OPTION_ATTENDANCEV2)
                .putExtra("notificationType", screenType);
        FragmentHolder activity = Robolectric.buildActivity(FragmentHolder.class, intent).setup().get();
        waitFor(() -> webView(activity) != null && shadowOf(webView(activity)).getWebViewClient() instanceof AttendanceV2WebViewClient);
        return activity;
    }

    static AttendanceV2Fragment fragment(FragmentHolder activity) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AttendanceV2Fragment) return (AttendanceV2Fragment) f;
        }
        return null;
    }

    static WebView webView(FragmentHolder activity) {
        return activity.findViewById(R.id.webView_attendance);
    }

    /** The page sends a campusm:// URL: hands it to the page's client. */
    static void send(FragmentHolder activity, String url) {
        WebView view = webView(activity);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        ShadowLooper.idleMainLooper();
    }

    /** Asks the page's client to refresh the week's timetable and waits until the events are stored. */
    static void refresh(FragmentHolder activity, String screenType) {
        send(activity, "campusm://attendance/" + screenType + "/timetable/refresh");
        waitFor(() -> lastState(activity) != null && lastState(activity).optLong("eventsLastUpdated", 0) > 0
                && !lastState(activity).optBoolean("eventsFetching", true));
    }

    /** The state last pushed into the page through javascript:_mawiSetState(...). */
    static JSONObject lastState(FragmentHolder activity) {
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        String prefix = "javascript:_mawiSetState(";
        if (js == null || !js.startsWith(prefix)) return null;
        try {
            return new JSONObject(js.substring(prefix.length(), js.length() - 1));
        } catch (Exception e) {
            return null;
        }
    }

    /** An event of the pushed state, or null. */
    static JSONObject event(FragmentHolder activity, String eventRef) {
        JSONObject state = lastState(activity);
        JSONArray events = state == null ? null : state.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            if (eventRef.equals(events.optJSONObject(i).optString("eventRef"))) return events.optJSONObject(i);
        }
        return null;
    }

    /** The check-in status the page shows for an event. */
    static String status(FragmentHolder activity, String eventRef) {
        JSONObject event = event(activity, eventRef);
        JSONObject checkin = event == null ? null : event.optJSONObject("checkinStatus");
        return checkin == null || checkin.isNull("status") ? null : checkin.optString("status");
    }

    /** The server's stored check-in of a person for an event, or null. */
    static JsonObject serverCheckin(String eventRef, String personId) {
        for (JsonElement e : attendance().getAsJsonArray("checkins")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("eventRef").getAsString().equals(eventRef) && c.get("personId").getAsString().equals(personId)) return c;
        }
        return null;
    }

    /** Takes the device off the network, or puts it back. */
    static void online(boolean connected) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs a job as the JobScheduler would, with the job's extras. */
    static void runJob(android.app.job.JobService service, android.os.PersistableBundle extras) throws Exception {
        java.lang.reflect.Constructor<?> ctor = null;
        for (java.lang.reflect.Constructor<?> c : android.app.job.JobParameters.class.getDeclaredConstructors()) {
            if (ctor == null || c.getParameterCount() > ctor.getParameterCount()) ctor = c;
        }
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] types = ctor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (types[i] == android.os.PersistableBundle.class) args[i] = extras;
            else if (types[i] == int.class) args[i] = 0;
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == long.class) args[i] = 0L;
        }
        ctor.setAccessible(true);
        service.onStartJob((android.app.job.JobParameters) ctor.newInstance(args));
    }

    /**
     * Waits until no other thread runs the app's code and the main thread has run all it was
     * handed, so no work of this test reaches the main thread while the next test starts.
     */
    static void settle() {
        waitFor(() -> {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (thread.getKey() == Thread.currentThread()) continue;
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.pelnobex.") || frame.getClassName().startsWith("android.os.AsyncTask")) return false;
                }
            }
            return shadowOf(android.os.Looper.getMainLooper()).isIdle();
        });
    }

    static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 200; i++) {
                ShadowLooper.idleMainLooper();
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(50);
            }
            assertTrue("timed out", condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
