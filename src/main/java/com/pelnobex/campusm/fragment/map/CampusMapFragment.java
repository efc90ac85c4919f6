/*
 * Lists the requested map positions as text rows. Each code in positionList is looked up together
 * with mapCode and the current profile, and each one found becomes a "desc (lat, lng)" row.
 * Building the view also records a "Campus Map" page hit.
 */
package com.pelnobex.campusm.fragment.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The campus map (args mapCode, positionList). Stand-in for the map renderer: the positions
 * asked for are listed with their coordinates instead of being drawn on a map.
 */
public class CampusMapFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity() is used without a check, so the fragment must be attached when its view is
        // created.
        cmApp app = (cmApp) getActivity().getApplication();
        View v = inflater.inflate(R.layout.fragment_position_list, container, false);
        // The shared layout's show-on-map control is hidden for this page.
        v.findViewById(R.id.showOnMap).setVisibility(View.GONE);
        ListView list = v.findViewById(R.id.lvList);
        // Missing arguments act like an empty Bundle: mapCode is null and no rows are built.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String mapCode = args.getString("mapCode");
        ArrayList<String> rows = new ArrayList<>();
        ArrayList<String> positions = args.getStringArrayList("positionList");
        if (positions != null) {
            for (String posCode : positions) {
                HashMap<String, String> pos = app.dh.getLocByPosCode(mapCode, posCode, app.profileId);
                // Codes the lookup cannot find are skipped, so the list can be shorter than
                // positionList. Example: desc Library, lat 51.5, lng -0.1 gives "Library (51.5,
                // -0.1)".
                if (pos != null) rows.add(pos.get("desc") + " (" + pos.get("lat") + ", " + pos.get("lng") + ")");
            }
        }
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Campus Map");
        return v;
    }
}
