/*
 * Lists the current profile's startup flows from the app database, one row each. A row shows the
 * flow's menu text and a display-only checkbox, set from a FlowServicePushNotifications built for
 * that flow. Tapping a row opens the flow's detail page through FragmentHolder, passing its native
 * component and id. "SCHOOLS", in any case, picks the school page; any other component picks the
 * generic one.
 */
package com.pelnobex.councilm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.councilm.helper.FlowServicePushNotifications;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;

/**
 * The council services of the profile (its startup flows), each with whether its notifications
 * are on; a tap opens its settings (schools for "SCHOOLS", else the generic settings screen).
 */
public class FlowServicesList extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_service_list, container, false);
        cmApp app = (cmApp) getActivity().getApplication();
        ArrayList<StartupFlow> flows = app.dh.getStartupFlows(app.profileId);
        // A null result from the database becomes an empty list, so the adapter shows no rows
        // instead of failing.
        if (flows == null) flows = new ArrayList<StartupFlow>();
        final ArrayList<StartupFlow> items = flows;
        ListView list = view.findViewById(R.id.lvList);
        list.setAdapter(new ArrayAdapter<StartupFlow>(getActivity(), R.layout.listitem_startupflow_item, R.id.tvTitle, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter recycles convertView and fills tvTitle from the flow's
                // toString(); the next line overwrites that with the menu description.
                View row = super.getView(position, convertView, parent);
                final StartupFlow flow = items.get(position);
                ((TextView) row.findViewById(R.id.tvTitle)).setText(flow.getMenuDescription());
                CheckBox box = row.findViewById(R.id.cbPush);
                // Each bind builds a new helper, which reads the profile's flows and the stored
                // on/off state again, so a redrawn row shows the latest stored choice.
                box.setChecked(new FlowServicePushNotifications(getActivity(), getParentFragmentManager(), flow.getFlowId()).isServiceOn());
                // With the box neither clickable nor focusable, taps fall through to the row
                // listener and the box cannot be toggled here.
                box.setClickable(false);
                box.setFocusable(false);
                // Set on every bind because rows are recycled, so the listener captures the flow
                // of this position.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putString("flowcomponent", flow.getNativeComponent());
                        args.putString("flowid", flow.getFlowId());
                        ((FragmentHolder) getActivity()).navigate(flow.getNativeComponent().equalsIgnoreCase("SCHOOLS")
                                ? FragmentHolder.PAGE_FLOW_DETAIL_SCHOOL : FragmentHolder.PAGE_FLOW_DETAIL, args);
                    }
                });
                return row;
            }
        });
        return view;
    }
}
