/*
 * Shows the current profile's stored alerts as a list of titles, unread ones marked with a bullet,
 * and opens the detail page for a tapped alert. On creation it lists what is stored at once and
 * then asks the holder activity to refresh alerts. showAlerts rebuilds the list from the database
 * and can be called again to redraw it.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.Alert;

import java.util.ArrayList;

/** The alerts page: the profile's alerts, newest first; a tap opens the alert. */
public class Alerts extends ShellPageFragment {

    /**
     * Kept in the same order as the adapter rows, so a tapped position indexes straight into it.
     */
    private final ArrayList<Alert> alerts = new ArrayList<>();
    private ListView list;

    public Alerts() {
        super("Alerts");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        list = v.findViewById(R.id.lvShellPage);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                // The Alert object travels in the arguments, so the detail page needs no query of
                // its own.
                args.putSerializable("alert", alerts.get(position));
                ((FragmentHolder) requireActivity()).navigate(FragmentHolder.PAGE_ALERTS_DETAIL, args);
            }
        });
        // Stored alerts are listed before refreshAlerts is asked for new ones.
        showAlerts();
        ((FragmentHolder) requireActivity()).refreshAlerts();
        return v;
    }

    /** Lists the stored alerts; called again when the fetch that opening started has stored them. */
    public void showAlerts() {
        cmApp app = (cmApp) requireActivity().getApplication();
        alerts.clear();
        alerts.addAll(app.dh.getAlerts(app.profileId));
        ArrayList<String> titles = new ArrayList<>();
        // Unread titles get a leading bullet and space, e.g. "● Room changed"; read ones show the
        // title alone.
        for (Alert a : alerts) titles.add((a.isRead() ? "" : "\u25CF ") + a.getTitle());
        // A new adapter each time, since the rows are rebuilt from the cleared list.
        list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1, titles));
    }
}
