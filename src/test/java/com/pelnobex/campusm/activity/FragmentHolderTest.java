/*
 * Drives the FragmentHolder activity under Robolectric against a stub server, checking the home
 * page, the sliding recents pane, navigation by page code, the toolbar menu items and the
 * options-menu icon. Every test begins with open(). It runs setUpProfile to start the server and
 * put the static app into the P-GUEST profile, then builds and sets up the activity and drains the
 * main looper. Posted work runs only when idle(), idleFor() or await() is called, so tests call
 * one of them after each action and before asserting. MapHolderTest reuses idle().
 */
package com.pelnobex.campusm.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.GUIElement.OptionsMenuDrawable;
import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.HomeWeb;
import com.pelnobex.campusm.lsbuni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentHolderTest {

    /**
     * The application of the current run, cast to cmApp. setUpProfile sets it, and tests compare
     * page state against its startup data and app name.
     */
    static cmApp app;
    /**
     * Handle on the stub server. expand turns "{server}/..." templates into URLs served by it, and
     * data() returns the JSON whose values tests compare against.
     */
    static StubServer server;

    /**
     * The server is started before any profile call, and each step is asserted, so a failed
     * startup stops the test here rather than later in the activity. profileId is set between the
     * group fetch and the anonymous user setup.
     */
    static void setUpProfile() throws Exception {
        server = TestServer.start();
        app = (cmApp) RuntimeEnvironment.getApplication();
        assertTrue(app.doGetProfileGroups());
        app.profileId = "P-GUEST";
        app.doSetupAnonUser(null);
        assertTrue(app.doStartup(null, true, true));
    }

    static FragmentHolder open() throws Exception {
        setUpProfile();
        // setup() takes the activity through create, start and resume; idle() then runs whatever
        // it posted during those steps.
        FragmentHolder fh = Robolectric.buildActivity(FragmentHolder.class).setup().get();
        idle();
        return fh;
    }

    static void idle() {
        // Runs every task on the paused main looper that is due at the current clock time, without
        // moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        // Moves the looper clock forward by ms and runs the tasks that fall due in that window,
        // which is what lets timed animations progress.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static Fragment page(FragmentHolder fh) {
        // The page fragment in the content container, as distinct from the home fragment held in
        // fvHome.
        return fh.getSupportFragmentManager().findFragmentById(R.id.fvContent);
    }

    static String title(FragmentHolder fh) {
        // String.valueOf turns the CharSequence title into a String so assertEquals compares text.
        // A null title becomes the text "null".
        return String.valueOf(fh.getSupportActionBar().getTitle());
    }

    /** Waits (up to 20 s) for work on other threads (server calls) to post its result. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s limit, and the loop exits as soon as done holds. A
        // timeout does not fail here, so callers assert the condition themselves.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // One more drain runs anything posted after the last check.
        idle();
    }

    static void clickItem(Dialog d, int which) throws Exception {
        // Found by reflection so that any dialog class with a public getListView() can be used.
        ListView list = (ListView) d.getClass().getMethod("getListView").invoke(d);
        shadowOf(list).performItemClick(which);
        idle();
    }

    static void clickButton(Dialog d, int which) throws Exception {
        ((View) d.getClass().getMethod("getButton", int.class).invoke(d, which)).performClick();
        idle();
    }

    @Test
    public void opensWithHomePageAndToolbar() throws Exception {
        FragmentHolder fh = open();
        Fragment home = fh.getSupportFragmentManager().findFragmentById(R.id.fvHome);
        assertTrue(home instanceof HomeWeb);
        // The home fragment's view is a WebView, and its last load must be the homeUrl from the
        // startup data.
        assertEquals(app.startupData.get("homeUrl"), shadowOf((WebView) home.getView()).getLastLoadedUrl());
        assertEquals(app.appName, title(fh));
    }

    /** Lets the pane's slide run: frames of the clock, each drawn as the screen would. */
    static void slide(FragmentHolder fh) {
        View root = fh.getWindow().getDecorView();
        // The canvas is sized to the decor view so that every frame draws the whole window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms advance the clock by 960 ms.
        for (int frame = 0; frame < 60; frame++) {
            idleFor(16);
            root.draw(canvas);
        }
    }

    @Test
    public void recentsPaneSlidesOverThePageAndRunsRecentMenuItems() throws Exception {
        FragmentHolder fh = open();
        // Opening two pages by menu link fills the recents list, which is later expected newest
        // first: Settings, then News.
        FragmentHolderActionTest.tap(fh, "campusm://menu?menucode=NEWS");
        FragmentHolderActionTest.tap(fh, "campusm://menu?menucode=SETTINGS");
        // The parent of fvContent is the view that slides. A left edge of 0 means the pane is
        // closed, and a positive one means it is open.
        View content = (View) fh.findViewById(R.id.fvContent).getParent();
        assertEquals(0, content.getLeft());
        assertTrue(fh.findViewById(R.id.fvContent).isShown());
        String pageTitle = title(fh);

        fh.openSlidingMenu();
        slide(fh);
        assertTrue(fh.isSlidingPanelOpen());
        assertTrue(content.getLeft() > 0);
        // While the pane is open the toolbar shows the app name. Closing the pane restores the
        // page title saved at 128.
        assertEquals(app.appName, title(fh));
        ListView recents = fh.findViewById(R.id.fvBackContent).findViewById(R.id.lvShellPage);
        assertEquals(2, recents.getCount());
        assertEquals("Settings", recents.getItemAtPosition(0));
        assertEquals("News", recents.getItemAtPosition(1));

        // With the pane open, Back closes the pane and keeps the Settings page rather than leaving
        // it.
        fh.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        slide(fh);
        assertFalse(fh.isSlidingPanelOpen());
        assertEquals(0, content.getLeft());
        assertEquals(pageTitle, title(fh));
        assertNotEquals(app.appName, pageTitle);
        assertEquals("Settings", page(fh).getClass().getSimpleName());

        fh.openSlidingMenu();
        slide(fh);
        // Position 1 is News. Clicking it opens that page and slides the pane shut.
        shadowOf(recents).performItemClick(1);
        slide(fh);
        assertEquals("News", page(fh).getClass().getSimpleName());
        assertEquals(0, content.getLeft());
        assertEquals("News", title(fh));

        fh.openSlidingMenu();
        slide(fh);
        // A toolbar item still works while the pane is open: the pane closes and Alerts is shown.
        assertTrue(shadowOf(fh).clickMenuItem(R.id.action_alert_static));
        slide(fh);
        assertEquals("Alerts", page(fh).getClass().getSimpleName());
        assertEquals("Alerts", title(fh));
    }

    @Test
    public void openingAlertsFetchesTheProfilesAlerts() throws Exception {
        FragmentHolder fh = open();
        assertTrue(shadowOf(fh).clickMenuItem(R.id.action_alert_static));
        idle();
        ListView list = page(fh).getView().findViewById(R.id.lvShellPage);
        // The alerts arrive from the server on another thread, so the test polls until both list
        // items are present.
        await(() -> list.getCount() == 2);
        // Each alert line begins with a bullet character.
        assertEquals("\u25CF Campus closed on Monday", list.getItemAtPosition(0));
        assertEquals(2, app.alertCount);
    }

    /**
     * Indexed by page code, so a length of 58 covers codes 1 to 57. Codes with no entry (0, 2, 3,
     * 27, 43) stay null and are skipped by the navigation test.
     */
    static final String[] PAGES = new String[58];
    static {
        String[] names = {"1 CalendarSelect", "4 Directory", "5 DirectoryDetail", "6 GuideList", "7 GuideWeb",
                "8 Downloads", "9 Settings", "10 SettingsNotifications", "11 SettingsProfile", "12 News",
                "13 NewsView", "14 Alerts", "15 AlertsDetail", "16 WebApp", "17 Browser", "18 Search",
                "19 ListMapFavFragment", "20 CatalogListFragment", "21 PositionListFragment",
                "22 PositionDetailFragment", "23 CampusMapFragment", "24 AroundHereFragment", "25 FileViewer",
                "26 FileBrowserDialog", "28 PreviousDownload", "29 ReportProblem",
                "30 FlowWrapper", "31 FlowServicesList", "32 SSOAuthoriseWebFragment", "33 SettingsDistance",
                "34 FlowServicesDetail", "35 FlowServiceDetailForSchool", "36 LocationPicker",
                "37 GoogleMapFragment", "38 BeaconWelcomeFragment", "39 BeaconRegisterDetailsFragment",
                "40 BeaconRegisterRoomFragment", "41 SettingsAttendance", "42 ImageCropFragment",
                "44 BatteryInfoFragment", "45 NotificationSoundSettting", "46 BeaconFlagNotAvailableFragment",
                "47 CombiCalendarFragment", "48 CombiCalendarDetailsFragment", "49 BeaconWelcomeFragment",
                "50 BeaconCheckinHistroyFragment", "51 AttendanceReportIntroFragment",
                "52 AttendanceReportSelectionFragment", "53 AttendanceReportTextInputFragment",
                "54 AttendanceReportFinishedFragment", "55 CMAUTHAuthoriseWebFragment", "56 AttendanceV2Fragment",
                "57 ProductsFragment"};
        for (String n : names) {
            String[] p = n.split(" ");
            // For example, "12 News" splits into code 12 and the expected simple class name News.
            // This relies on no name containing a space.
            PAGES[Integer.parseInt(p[0])] = p[1];
        }
    }

    @Test
    public void navigateShowsEachPageAndBackGoesBack() throws Exception {
        FragmentHolder fh = open();
        List<String> wrong = new ArrayList<>();
        for (int code = 1; code < PAGES.length; code++) {
            if (PAGES[code] == null) continue;
            Bundle args = new Bundle();
            // One bundle serves every page: each key a page might read is filled, and URLs point
            // at the stub server so pages that load content get a real response.
            args.putString("url", server.expand("{server}/terms.html"));
            for (String key : new String[]{"desc", "mapCode", "code", "posCode", "flowcomponent", "flowid",
                    "productName", "productInstanceId", "screenType"}) {
                args.putString(key, "1");
            }
            args.putString("productUrl", server.expand("{server}/terms.html"));
            args.putString("atmUrl", server.expand("{server}/terms.html"));
            // Only the PAGE_IAAP code gets its own productInstanceId and productName values.
            if (code == FragmentHolder.PAGE_IAAP) {
                args.putString("productInstanceId", "102");
                args.putString("productName", "POLLS");
            }
            // Errors are collected rather than thrown, so a single assertion at the end lists
            // every mismatch, such as "12->null" or "12!" followed by the exception.
            try {
                fh.navigate(code, args);
                idle();
                Fragment shown = page(fh);
                if (shown == null || !shown.getClass().getSimpleName().equals(PAGES[code])) {
                    wrong.add(code + "->" + (shown == null ? null : shown.getClass().getSimpleName()));
                }
            } catch (Throwable t) {
                wrong.add(code + "!" + t);
            }
            // Clearing the back stack after each code makes every navigation start from the home
            // state.
            fh.voidBackStack();
            idle();
        }
        assertEquals(new ArrayList<String>(), wrong);

        fh.navigate(FragmentHolder.PAGE_NEWS, null);
        idle();
        fh.navigate(FragmentHolder.PAGE_SEARCH, null);
        idle();
        // Back pops Search off the stack, leaving News shown.
        fh.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("News", page(fh).getClass().getSimpleName());
        // The Up item empties the whole back stack and brings the home container back into view.
        shadowOf(fh).clickMenuItem(android.R.id.home);
        idle();
        assertEquals(0, fh.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, fh.findViewById(R.id.fvHome).getVisibility());
    }

    @Test
    public void toolbarMenuItemsDoTheirJobs() throws Exception {
        FragmentHolder fh = open();
        // Each pair is a menu item id and the index of its expected page name in the expected
        // array.
        int[][] toPage = {{R.id.action_alert_static, 0}, {R.id.action_download, 1}, {R.id.action_global_search, 2},
                {R.id.action_settings, 3}};
        String[] expected = {"Alerts", "Downloads", "Search", "Settings"};
        for (int[] item : toPage) {
            assertTrue(shadowOf(fh).clickMenuItem(item[0]));
            idle();
            assertEquals(expected[item[1]], page(fh).getClass().getSimpleName());
            fh.voidBackStack();
            idle();
        }
        WebView home = (WebView) fh.getSupportFragmentManager().findFragmentById(R.id.fvHome).getView();
        shadowOf(fh).clickMenuItem(R.id.action_arrange);
        // Arrange acts through the home WebView: its last loaded URL must carry the
        // setConfigureMode(true) call.
        assertTrue(shadowOf(home).getLastLoadedUrl().contains("setConfigureMode(true)"));

        shadowOf(fh).clickMenuItem(R.id.action_share);
        idle();
        // Share shows a dialog fragment tagged _SHAREDIALOG.
        assertNotNull(fh.getSupportFragmentManager().findFragmentByTag("_SHAREDIALOG"));

        shadowOf(fh).clickMenuItem(R.id.action_feedback);
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        // The first chooser entry adds a FeedbackDialog fragment.
        clickItem(chooser, 0);
        assertTrue(fh.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f.getClass().getSimpleName().equals("FeedbackDialog")));

        shadowOf(fh).clickMenuItem(R.id.action_scan);
        idle();
        // Scan starts an activity for a result with the touchpoint QR request code.
        assertEquals(FragmentHolder.TOUCHPOINT_QR_REQUEST_CODE, shadowOf(fh).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void optionsMenuDrawableFetchesCachesAndDrawsTheIcon() throws Exception {
        FragmentHolder fh = open();
        String url = server.expand("{server}/shell/icon.png");
        // Creating the drawable starts the icon fetch. invalidateDrawable on the callback is the
        // signal that the image has arrived.
        OptionsMenuDrawable icon = new OptionsMenuDrawable(fh, url);
        // A one-element array, so the anonymous callback can set the flag that the lambda reads.
        final boolean[] redrawn = {false};
        icon.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { redrawn[0] = true; }
            public void scheduleDrawable(Drawable who, Runnable what, long when) { }
            public void unscheduleDrawable(Drawable who, Runnable what) { }
        });
        await(() -> redrawn[0]);
        assertTrue(redrawn[0]);
        // The cached file is named after url.hashCode() inside the cmImageCacheDir cache
        // directory. Its bytes must equal the base64-decoded iconPng that the server serves.
        File cached = new File(com.pelnobex.campusm.util.Utils.GetFileCacheDir(fh, "cmImageCacheDir"), String.valueOf(url.hashCode()));
        byte[] png = java.util.Base64.getDecoder().decode(server.data().getAsJsonObject("shell").get("iconPng").getAsString());
        assertArrayEquals(png, Files.readAllBytes(cached.toPath()));
        // The width is set before drawing onto a 40×40 bitmap, so the test checks that drawing the
        // cached icon at that size completes.
        icon.width = 40;
        icon.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
    }
}
