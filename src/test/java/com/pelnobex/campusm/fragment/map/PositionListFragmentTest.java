/*
 * Robolectric tests for the campus map's position list page. They check that the page lists a
 * category's positions, filters them with its search box, shows live notes, and opens the detail
 * page for a tapped row. Each test calls ScreensSetup.guest() before holderWithPositions(), so map
 * positions are cached before FragmentHolder is built. liveNotesOfTwoPositionsShow edits the
 * served data between those two calls. Rows are read from the ListView adapter as HashMaps, and
 * the search controls are reached through the fragment's searchMenuItem and searchView fields by
 * reflection. Filtering, live notes and favourite storage finish later than the call that starts
 * them, so tests poll with ScreensSetup.waitFor on a condition instead of idling a fixed time.
 */
package com.pelnobex.campusm.fragment.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.ScreensSetup;
import com.pelnobex.campusm.lsbuni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PositionListFragmentTest {

    /**
     * Casts the adapter item at row to a HashMap and returns its "desc" entry. A
     * ClassCastException here means the adapter no longer holds maps.
     */
    private static String desc(ListView list, int row) {
        return (String) ((HashMap<?, ?>) list.getAdapter().getItem(row)).get("desc");
    }

    /** Home with the map positions cached, as startup leaves them. */
    private static FragmentHolder holderWithPositions() throws Exception {
        // Asserting the cache result makes a failed position download stop the test here, instead
        // of surfacing later as an empty list.
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        assertTrue(app.getCachedMapPositions(app));
        return ScreensSetup.holder();
    }

    /**
     * Looks the field up on PositionListFragment.class, so o must be an instance of that class. A
     * renamed field throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = PositionListFragment.class.getDeclaredField(name);
        // setAccessible lets the test read a field that this class could not otherwise reach.
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void listsACategorySearchesAndOpensTheTappedPosition() throws Exception {
        ScreensSetup.guest();
        FragmentHolder fh = holderWithPositions();
        Bundle args = new Bundle();
        args.putString(PositionListFragment.MAP_ARG, "SOUTHWARK");
        args.putString(PositionListFragment.CATEGORY_ARG, "TEACH");
        // The "desc" argument feeds the search hint, which is checked below as "Search in Teaching
        // rooms".
        args.putString("desc", "Teaching rooms");
        ScreensSetup.open(fh, FragmentHolder.PAGE_CAMPUS_POS, args);
        ListView list = fh.findViewById(R.id.lvList);
        // Two teaching rooms are expected, in this order: Borough Road before Keyworth Centre.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Borough Road B-104", desc(list, 0));
        assertEquals("Keyworth Centre K2-01", desc(list, 1));

        // the list ignores search text for its first 80 ms
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // the search item and view the fragment wired up in its options menu
        Fragment list0 = fh.getSupportFragmentManager().findFragmentById(R.id.fvContent);
        // Expanding the menu item is what opens the SearchView, so the view is read only after the
        // looper has run.
        MenuItem search = (MenuItem) field(list0, "searchMenuItem");
        search.expandActionView();
        ShadowLooper.idleMainLooper();
        SearchView view = (SearchView) field(list0, "searchView");
        assertEquals("Search in Teaching rooms", String.valueOf(view.getQueryHint()));
        // Passing false sets the text without submitting it, so the list must filter on text
        // change alone.
        view.setQuery("Keyworth", false);
        // Filtering is not instant, so the test polls until only the Keyworth row remains.
        ScreensSetup.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Keyworth Centre K2-01", desc(list, 0));
        // A query matching no row must leave an empty list, not the previous result.
        view.setQuery("Nowhere", false);
        ScreensSetup.waitFor(() -> list.getAdapter().getCount() == 0);

        view.setQuery("Borough", false);
        ScreensSetup.waitFor(() -> list.getAdapter().getCount() == 1);
        // Position 0 of the filtered list, which now holds only the Borough Road row.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Executing pending transactions commits the fragment replacement, so findFragmentById
        // returns the new page.
        fh.getSupportFragmentManager().executePendingTransactions();
        Fragment shown = fh.getSupportFragmentManager().findFragmentById(R.id.fvContent);
        assertTrue(String.valueOf(shown), shown instanceof PositionDetailFragment);
        // The detail page receives the row's posCode as "posCode", and the row's desc becomes the
        // action bar title.
        assertEquals("B104", shown.getArguments().getString("posCode"));
        assertEquals("Borough Road B-104", String.valueOf(fh.getSupportActionBar().getTitle()));
    }

    /**
     * Runs the looper, commits pending fragment transactions, and returns whatever now fills
     * fvContent.
     */
    private static Fragment shown(FragmentHolder fh) {
        ShadowLooper.idleMainLooper();
        fh.getSupportFragmentManager().executePendingTransactions();
        return fh.getSupportFragmentManager().findFragmentById(R.id.fvContent);
    }

    /** Opens the teaching rooms with the search box open and nothing typed yet; the list. */
    private static ListView teachingRoomsSearching(FragmentHolder fh) throws Exception {
        // No "desc" argument is passed here, so these tests do not depend on the hint text.
        Bundle args = new Bundle();
        args.putString(PositionListFragment.MAP_ARG, "SOUTHWARK");
        args.putString(PositionListFragment.CATEGORY_ARG, "TEACH");
        Fragment list = ScreensSetup.open(fh, FragmentHolder.PAGE_CAMPUS_POS, args);
        // The 100 ms idle passes the window in which the list ignores search text.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        ((MenuItem) field(list, "searchMenuItem")).expandActionView();
        ShadowLooper.idleMainLooper();
        // Only the ListView is returned. Tests that need the fragment look it up again in
        // fvContent.
        return fh.findViewById(R.id.lvList);
    }

    @Test
    public void openSearchBoxWithNothingTypedActsOnTheFullList() throws Exception {
        ScreensSetup.guest();
        FragmentHolder fh = holderWithPositions();
        // Nothing has been typed, so position 1 is still Keyworth Centre and the detail opens with
        // posCode K201.
        teachingRoomsSearching(fh).performItemClick(null, 1, 1);
        assertEquals("K201", shown(fh).getArguments().getString("posCode"));

        // Opens a second list page on top of the detail page, again with the search box open and
        // empty.
        teachingRoomsSearching(fh);
        fh.findViewById(R.id.showOnMap).performClick();
        // With an empty query, showOnMap passes every listed posCode, in list order, as
        // "positionList".
        assertEquals(java.util.List.of("B104", "K201"), shown(fh).getArguments().getStringArrayList("positionList"));
    }

    @Test
    public void leavingWhileASearchRunsShowsItsResultsWithoutACrash() throws Exception {
        ScreensSetup.guest();
        FragmentHolder fh = holderWithPositions();
        ListView list = teachingRoomsSearching(fh);
        // The page is kept so its state can be checked after it has been left.
        Fragment page = fh.getSupportFragmentManager().findFragmentById(R.id.fvContent);
        ((SearchView) field(page, "searchView")).setQuery("Keyworth", false);
        // Going back while the Keyworth search runs detaches the page, as the null getActivity()
        // below shows. The ListView reference taken earlier must still receive the single result.
        fh.onBackPressed();
        fh.getSupportFragmentManager().executePendingTransactions();
        assertEquals(null, page.getActivity());
        ScreensSetup.waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void liveNotesOfTwoPositionsShow() throws Exception {
        JsonObject data = ScreensSetup.guest().data();
        JsonObject map = data.getAsJsonObject("attendance").getAsJsonArray("maps").get(0).getAsJsonObject();
        // Adds a PC rooms category with rt set to "Y". The single-quoted JSON is accepted because
        // JsonParser.parseString parses leniently.
        map.getAsJsonArray("cats").add(JsonParser.parseString("{code:'PCS',desc:'PC rooms',rt:'Y'}"));
        for (String ref : new String[]{"PC-A", "PC-B"}) {
            // Each ref is used as both posCode and locRef, so this test does not tell which of the
            // two keys the live note is matched on.
            map.getAsJsonArray("locs").add(JsonParser.parseString("{locCode:'PCS',posCode:'" + ref + "',locRef:'" + ref
                    + "',desc:'Room " + ref + "',note:'',showOnMap:'Y'}"));
            // Live notes are keyed by ref in the served screens data. Both locations start with an
            // empty note, so any note shown came from here.
            data.getAsJsonObject("screens").getAsJsonObject("liveNotes").addProperty(ref, ref + " has 4 PCs free");
        }
        FragmentHolder fh = holderWithPositions();
        Bundle args = new Bundle();
        args.putString(PositionListFragment.MAP_ARG, "SOUTHWARK");
        args.putString(PositionListFragment.CATEGORY_ARG, "PCS");
        ScreensSetup.open(fh, FragmentHolder.PAGE_CAMPUS_POS, args);
        ListView list = fh.findViewById(R.id.lvList);
        // Waits until the second row shows its live note. The first row's note is then checked
        // without waiting.
        ScreensSetup.waitFor(() -> "PC-B has 4 PCs free".equals(((HashMap<?, ?>) list.getAdapter().getItem(1)).get("note")));
        assertEquals("PC-A has 4 PCs free", ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("note"));
    }

    @Test
    public void detailAddsAndRemovesTheFavourite() throws Exception {
        ScreensSetup.guest();
        FragmentHolder fh = holderWithPositions();
        cmApp app = (cmApp) fh.getApplication();
        Bundle args = new Bundle();
        // The detail page takes "mapCode" and "posCode" rather than the list page's MAP_ARG and
        // CATEGORY_ARG.
        args.putString("mapCode", "SOUTHWARK");
        args.putString("posCode", "B104");
        ScreensSetup.open(fh, FragmentHolder.PAGE_CAMPUS_POS_DETAIL, args);
        ListView actions = fh.findViewById(R.id.lvList);
        assertEquals(fh.getString(R.string.lp_addToFavourites), actions.getAdapter().getItem(0));
        // Row 0 of the actions list toggles the favourite. Its label switches between the add and
        // remove strings once the change is stored.
        actions.performItemClick(null, 0, 0);
        ScreensSetup.waitFor(() -> fh.getString(R.string.lp_removeFavorite).equals(actions.getAdapter().getItem(0)));
        // Checks the stored state through the data helper for the current profileId, not just the
        // label.
        assertTrue(app.dh.isMapFavourite(app.profileId, "B104"));
        actions.performItemClick(null, 0, 0);
        ScreensSetup.waitFor(() -> fh.getString(R.string.lp_addToFavourites).equals(actions.getAdapter().getItem(0)));
        assertFalse(app.dh.isMapFavourite(app.profileId, "B104"));

        // the user leaves the page as the favourite is stored
        PositionDetailFragment detail = (PositionDetailFragment) fh.getSupportFragmentManager().findFragmentById(R.id.fvContent);
        java.util.List<String> removed = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The listener is swapped for one that collects each code it is given. A
        // CopyOnWriteArrayList lets it add from whatever thread calls it while waitFor reads.
        detail.favouriteListener = removed::add;
        fh.onBackPressed();
        fh.getSupportFragmentManager().executePendingTransactions();
        // The clicks go to the actions list of a page that is no longer shown, and the favourite
        // must still be stored.
        actions.performItemClick(null, 0, 0);
        // Reads the fragment's actionItems directly, since the detached page's label is checked
        // through its own list data.
        ScreensSetup.waitFor(() -> fh.getString(R.string.lp_removeFavorite).equals(detail.actionItems.get(0)));
        assertTrue(app.dh.isMapFavourite(app.profileId, "B104"));
        actions.performItemClick(null, 0, 0);
        // Removing the favourite after leaving must call favouriteListener with "B104".
        ScreensSetup.waitFor(() -> removed.contains("B104"));
        assertFalse(app.dh.isMapFavourite(app.profileId, "B104"));
    }
}
