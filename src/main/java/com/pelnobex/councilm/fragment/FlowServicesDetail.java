/*
 * Shows the settings screen for a flow service as a ListView built from the items list. The rows
 * are a push notification header and switch, and, only for the "BINS" component, a
 * selected-address header and a row with the stored address. The adapter hands each row's view to
 * its ServiceListItem. FlowServicePushNotifications, built from the flow id in the arguments,
 * supplies the switch state and the address and turns the service on or off. As a DialogCallback,
 * the fragment's setPostcode replaces the address row with the helper's current address.
 */
package com.pelnobex.councilm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.helper.DialogCallback;
import com.pelnobex.councilm.helper.FlowServicePushNotifications;

import java.util.ArrayList;

public class FlowServicesDetail extends Fragment implements DialogCallback {

    ListView listView;
    FlowServicePushNotifications pushNotifications;
    LayoutInflater inflater;
    ServiceListAdapter adapter;
    String flowId;
    String flowComponent;
    private ArrayList<ServiceListItem> items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_service_list, container, false);

        adapter = new ServiceListAdapter();
        listView = view.findViewById(R.id.lvList);
        this.inflater = inflater;
        Bundle args = getArguments();
        // The fragment must be created with arguments holding "flowcomponent" and "flowid".
        flowComponent = args.getString("flowcomponent");
        flowId = args.getString("flowid");
        items = new ArrayList<ServiceListItem>();
        items.add(new ServiceHeaderItem("Push Notification"));
        items.add(new ServicePushSwitchItem());
        // Must exist before the BINS check, because the address row is read from it; the switch
        // row reads it later, when bound.
        pushNotifications = new FlowServicePushNotifications(getActivity(), getFragmentManager(), flowId);
        // contentEquals is an exact, case-sensitive match, and flowComponent must not be null
        // here.
        if (flowComponent.contentEquals("BINS")) {
            items.add(new ServiceHeaderItem(DataHelper.getDatabaseString(getString(R.string.lp_selected_address))));
            // Only the first element of the returned array is shown, so the array needs at least
            // one entry.
            String[] postcode = pushNotifications.getAddress();
            items.add(new ServiceAddressItem(postcode[0]));
        }

        listView.setAdapter(adapter);

        return view;
    }


    private class ServiceListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Types are 0 for the address row, 1 for headers and 2 for the switch, all within the
            // three declared by getViewTypeCount.
            return items.get(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ServiceListItem item = items.get(position);

            return item.bindView(inflater, convertView);
        }
    }

    private abstract class ServiceListItem {

        public abstract int getViewType();

        public abstract View bindView(LayoutInflater inflater, View convertView);

    }


    private class ServicePushSwitchItem extends ServiceListItem {
        @Override
        public int getViewType() {
            return 2;
        }

        private class ServicePushSwitchHolder {

            public CheckBox checkBox;
        }


        public ServicePushSwitchItem() {
        }

        @Override
        public View bindView(LayoutInflater inflater, View convertView) {

            // Only one switch row exists, so a recycled type-2 view already carries its state and
            // listener and is returned unchanged.
            if (convertView == null) {

                ServicePushSwitchHolder sHolder = new ServicePushSwitchHolder();
                convertView = inflater.inflate(R.layout.listitem_startupflow_item, null);

                TextView title = convertView.findViewById(R.id.tvTitle);
                title.setText(DataHelper.getDatabaseString(getString(R.string.lp_receive_notification)));
                sHolder.checkBox = convertView.findViewById(R.id.cbPush);
                sHolder.checkBox.setChecked(pushNotifications.isServiceOn());
                convertView.setTag(sHolder);
                // Attached after setChecked so loading the initial state does not trigger it.
                // Checking calls tickbox with FALSE; unchecking turns the service off and closes
                // the screen through the back action.
                sHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked)
                            pushNotifications.tickbox(flowComponent, pushNotifications.getStartupFlow(), pushNotifications.getFlowPos(), Boolean.FALSE);
                        else {
                            pushNotifications.switchoffservice();
                            getActivity().onBackPressed();
                        }

                    }
                });
            } else {
                ServicePushSwitchHolder sHolder = (ServicePushSwitchHolder) convertView.getTag();

            }

            return convertView;
        }
    }

    private class ServiceHeaderItem extends ServiceListItem {
        String text;

        private class ServiceHeaderHolder {
            public TextView titleView;
        }

        public ServiceHeaderItem(String text) {
            this.text = text;

        }

        @Override
        public View bindView(LayoutInflater inflater, View convertView) {
            View view = convertView;
            ServiceHeaderHolder sHolder;

            if (view == null) {
                sHolder = new ServiceHeaderHolder();
                view = inflater.inflate(R.layout.listitem_reportit_header, null);
                sHolder.titleView = view.findViewById(R.id.tvTitle);
                //create a new "Holder" with subviews
                view.setTag(sHolder);
            } else {
                // Every type-1 view is created by this method, so a recycled one carries a
                // ServiceHeaderHolder tag and the cast holds.
                sHolder = (ServiceHeaderHolder) view.getTag();

            }

            sHolder.titleView.setText(text);

            return view;
        }

        @Override
        public int getViewType() {
            return 1;
        }
    }

    private class ServiceAddressItem extends ServiceListItem {
        String address;

        private class ServiceAddressHolder {
            public TextView addressView;
            public Button changeButton;
        }

        public ServiceAddressItem(String address) {
            this.address = address;

        }

        @Override
        public View bindView(LayoutInflater inflater, View convertView) {

            View view = convertView;
            ServiceAddressHolder sHolder;
            if (view == null) {
                sHolder = new ServiceAddressHolder();
                view = inflater.inflate(R.layout.listitem_report_address, null);
                sHolder.addressView = view.findViewById(R.id.tvAddress);
                sHolder.changeButton = view.findViewById(R.id.bChangeAddress);
                // Attached only when the view is inflated; it does not depend on the row's
                // address, so it stays valid when the view is reused.
                sHolder.changeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands this fragment to the helper as its callback before tickbox runs
                        // with TRUE, the variant used by the change-address button.
                        pushNotifications.passInterface(FlowServicesDetail.this);
                        pushNotifications.tickbox(flowComponent, pushNotifications.getStartupFlow(), pushNotifications.getFlowPos(), Boolean.TRUE);
                    }
                });
                view.setTag(sHolder);
            } else {
                sHolder = (ServiceAddressHolder) view.getTag();
            }

            // Set on every bind, so a recycled view shows this row's address.
            sHolder.addressView.setText(address);

            return view;
        }

        @Override
        public int getViewType() {
            return 0;
        }
    }


    @Override
    public void setPostcode() {
        String[] postcode;
        postcode = pushNotifications.getAddress();
        // Drops the last row and appends a fresh address row, which assumes the address row is
        // last; that holds when the BINS rows were added in onCreateView.
        items.remove(this.items.size() - 1);

        items.add(new ServiceAddressItem(postcode[0]));
        // Makes the adapter rebind the rows so the new address is displayed.
        adapter.notifyDataSetChanged();
    }
}
