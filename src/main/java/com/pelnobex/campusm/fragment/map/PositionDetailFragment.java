/*
 * Shows one map position with its name and optional note above a two-row action list. It reads
 * posCode and mapCode from the arguments and looks the position up through app.dh. Row 0 starts a
 * background runnable that either deletes or toggles the favourite, chosen by the state read at
 * click time. Row 1 navigates to the campus map viewer with a one-element positionList. The
 * fragment's fields are shared with FavouritesHelper and the runnables that receive this fragment.
 */
package com.pelnobex.campusm.fragment.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One map position (args posCode, mapCode, locCode): its name and note, and the actions
 * add/remove favourite and show on map.
 */
public class PositionDetailFragment extends Fragment {
    /** Told when a favourite is removed, so a favourites list can drop it. */
    public interface FavouriteListener {
        void deleteFav(String posCode);
    }

    /** Toggles the favourite state of the fragment's position. */
    static class FavouritesHelper {
        final PositionDetailFragment fragment;

        FavouritesHelper(PositionDetailFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Reads the stored state for the current profile and writes its negation, so each call
         * flips it: true becomes false and false becomes true.
         */
        void updateFavourites(Activity activity) {
            cmApp app = fragment.app;
            String posCode = fragment.posCode;
            app.dh.setMapFavourite(app.profileId, posCode, !app.dh.isMapFavourite(app.profileId, posCode));
        }
    }

    /**
     * Clicks on row 0 are ignored while this is true.
     */
    volatile boolean updatingFavourites = false;
    FavouritesHelper favouritesHelper = new FavouritesHelper(this);
    List<String> actionItems = new ArrayList<>();
    ListView actionList;
    public FavouriteListener favouriteListener;
    cmApp app;
    String posCode;

    boolean isFavourite() {
        return app.dh.isMapFavourite(app.profileId, posCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (cmApp) getActivity().getApplication();
        View v = inflater.inflate(R.layout.fragment_position_list, container, false);
        v.findViewById(R.id.showOnMap).setVisibility(View.GONE);
        actionList = v.findViewById(R.id.lvList);
        // Without arguments, an empty Bundle is used, so posCode and mapCode are null rather than
        // the reads failing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        posCode = args.getString("posCode");
        final String mapCode = args.getString("mapCode");
        HashMap<String, String> pos = app.dh.getLocByPosCode(mapCode, posCode, app.profileId);
        // If the lookup finds nothing, the raw posCode is used as the title, so the action bar and
        // the analytics hit still get a label.
        String title = pos != null ? pos.get("desc") : posCode;
        ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(title);
        TextView header = new TextView(getActivity());
        // Converts 16 dp to pixels for the current screen, e.g. density 2.0 gives 32 px on every
        // side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        header.setPadding(pad, pad, pad, pad);
        // The note goes on a second line only when the position exists and has one; otherwise the
        // header is just the title.
        header.setText(title + (pos != null && pos.get("note") != null ? "\n" + pos.get("note") : ""));
        // above the list, not a list header, so the list's adapter stays the ArrayAdapter
        ((ViewGroup) v).addView(header, 0);
        // The first row's label is fixed here from the favourite state at creation time, using the
        // remove text if it is already a favourite and the add text otherwise.
        actionItems.add(DataHelper.getDatabaseString(getString(isFavourite() ? R.string.lp_removeFavorite : R.string.lp_addToFavourites)));
        actionItems.add(DataHelper.getDatabaseString(getString(R.string.lp_showOnMap)));
        actionList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, actionItems));
        actionList.setOnItemClickListener((parent, view, position, id) -> {
            // Subtracts any list header rows, so item 0 is always the favourite row and item 1 is
            // the map row.
            int item = position - actionList.getHeaderViewsCount();
            if (item == 0 && !updatingFavourites) {
                boolean wasFav = isFavourite();
                // The current state decides the runnable: an existing favourite gets
                // FavouriteDeleteRunnable, otherwise FavouriteToggleRunnable, each on its own
                // thread off the UI thread.
                new Thread(wasFav ? new FavouriteDeleteRunnable(this) : new FavouriteToggleRunnable(this)).start();
            } else if (item == 1) {
                Bundle data = new Bundle();
                data.putString(PositionListFragment.MAP_ARG, mapCode);
                ArrayList<String> positions = new ArrayList<>();
                positions.add(posCode);
                data.putStringArrayList("positionList", positions);
                ((FragmentHolder) getActivity()).navigate(FragmentHolder.PAGE_CAMPUS_MAP_VIEWER, data);
            }
        });
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
        return v;
    }
}
