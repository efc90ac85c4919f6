/*
 * Lists the app's current-profile recent menu items, rebuilt by refreshRecents when the view is
 * created and on every resume. items holds the raw rows and the adapter their translated
 * descriptions at matching positions. A click at position n therefore runs, through the
 * FragmentHolder, the menu action built from the menuCode of items[n].
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;

/** The recents menu under the main content: the profile's recently used menu items. */
public class UnderMenu extends Fragment {

    /**
     * Kept parallel to the adapter: list position i shows items.get(i), and both are cleared and
     * refilled together.
     */
    private final ArrayList<HashMap<String, String>> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shell_page, container, false);
        ((TextView) v.findViewById(R.id.tvShellPageTitle)).setText(DataHelper.getDatabaseString("Recent"));
        ListView list = v.findViewById(R.id.lvShellPage);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The size check ignores a click at a position with no row; clicks are also
                // dropped when the host is not a FragmentHolder.
                if (!(getActivity() instanceof FragmentHolder) || position >= items.size()) return;
                FragmentHolder holder = (FragmentHolder) getActivity();
                ActionBroker broker = new ActionBroker(holder);
                holder.closeSlidingMenu();
                // The action is a campusm menu link. A missing menuCode puts the text "null" into
                // the URL.
                holder.performAction(broker.parseUrlAction("campusm://menu?menucode=" + items.get(position).get("menuCode"), false));
            }
        });
        refreshRecents();
        return v;
    }

    public void refreshRecents() {
        // Before onCreateView has set the adapter, or once the fragment is detached, there is
        // nothing to fill.
        if (adapter == null || getActivity() == null) return;
        cmApp app = (cmApp) getActivity().getApplication();
        items.clear();
        adapter.clear();
        // Without a recentManager the list ends up empty rather than keeping older rows.
        if (app.recentManager != null) {
            items.addAll(app.recentManager.getRecentMenuItemByProfileID(app.profileId));
        }
        for (HashMap<String, String> item : items) {
            // String.valueOf turns a missing description into "null" before translation.
            adapter.add(DataHelper.getDatabaseString(String.valueOf(item.get("description"))));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshRecents();
    }
}
