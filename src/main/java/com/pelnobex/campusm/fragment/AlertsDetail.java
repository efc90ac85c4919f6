/*
 * Displays a single alert passed in the arguments: its title in the page title, and its date, when
 * present, and description as list rows. If the alert was unread, opening it marks it read in the
 * database and in the passed object, then asks the app to refresh the unread count.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.Alert;

import java.util.ArrayList;

/** One alert (argument "alert"): title, date and text; opening it marks it read. */
public class AlertsDetail extends ShellPageFragment {

    public AlertsDetail() {
        super("Alerts");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // With no arguments or no alert, the page is left as the shell page created it.
        Alert alert = getArguments() != null ? (Alert) getArguments().getSerializable("alert") : null;
        if (alert != null) {
            ((TextView) v.findViewById(R.id.tvShellPageTitle)).setText(alert.getTitle());
            ArrayList<String> lines = new ArrayList<>();
            if (alert.getDate() != null) lines.add(alert.getDate());
            // A missing description becomes an empty row, so the list still has a text line.
            lines.add(alert.getDescription() != null ? alert.getDescription() : "");
            ((ListView) v.findViewById(R.id.lvShellPage)).setAdapter(
                    new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, lines));
            cmApp app = (cmApp) requireActivity().getApplication();
            // Only the first opening of an unread alert writes to the database and refreshes the
            // count; setRead keeps the passed object in step with the stored one.
            if (!alert.isRead()) {
                app.dh.setAlertRead(alert.getAlertId());
                alert.setRead(true);
                app.doRefreshUpdateAlertsCount();
            }
        }
        return v;
    }
}
