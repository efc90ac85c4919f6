/*
 * Builds the settings screen for a school-based flow service as one ListView of mixed rows held in
 * schoolItems. The rows are a notification header and switch, then an optional selected-schools
 * header with one row per stored school, then a header and an add button that stay at the end. The
 * adapter hands each row's view to its SchoolListItem, so the screen changes by editing
 * schoolItems and calling notifyDataSetChanged. FlowServicePushNotifications, built from the flow
 * id in the arguments, drives the switch and supplies the service used to search for schools.
 * Adding and removing schools also updates the app's data helper.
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
import androidx.fragment.app.FragmentActivity;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.dialog.SchoolDialog.OnSchoolSelectedListener;
import com.pelnobex.councilm.helper.FlowServicePushNotifications;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.School;

import java.util.ArrayList;

public class FlowServiceDetailForSchool extends Fragment {

    String flowComponent;
    /**
     * Kept as a field so the same header instance can be tested with contains and inserted when
     * the first school is added later.
     */
    SchoolHeaderItem selectedSchoolsHeader;
    SchoolListAdapter schoolAdapter;
    String flowId;
    LayoutInflater inflater;
    /**
     * Row models in display order; only address rows are ever removed, so the last two entries
     * stay the select header and the add button, which the insertion code relies on.
     */
    ArrayList<SchoolListItem> schoolItems;
    FlowServicePushNotifications pushNotifications;
    ListView listView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_service_list, container, false);

        schoolAdapter = new SchoolListAdapter();
        listView = view.findViewById(R.id.lvList);
        this.inflater = inflater;
        schoolItems = new ArrayList<SchoolListItem>();
        schoolItems.add(new SchoolHeaderItem(DataHelper.getDatabaseString(getString(R.string.lp_push_notification))));
        schoolItems.add(new SchoolPushSwitchItem());


        // Schools already stored in the data helper; their header is added only when there is at
        // least one.
        ArrayList<School> selectedSchools = ((cmApp) getActivity().getApplication()).dh.getFlowSchools();
        selectedSchoolsHeader = new SchoolHeaderItem(DataHelper.getDatabaseString(getString(R.string.lp_SELECTED_SCHOOLS)));
        if (selectedSchools.size() > 0) {
            schoolItems.add(selectedSchoolsHeader);
            for (School school : selectedSchools) {
                schoolItems.add(new SchoolAddressItem(school));
            }
        }

        schoolItems.add(new SchoolHeaderItem(DataHelper.getDatabaseString(getString(R.string.lp_SELECT_YOUR_SCHOOLS_FROM_LIST))));
        schoolItems.add(new SchoolAddItem());


        // The fragment must be created with arguments holding "flowcomponent" and "flowid";
        // without arguments this line fails.
        Bundle args = getArguments();
        flowComponent = args.getString("flowcomponent");
        flowId = args.getString("flowid");
        // Created after the rows but before the adapter is attached; rows only use
        // pushNotifications when they are bound, which happens after this point.
        pushNotifications = new FlowServicePushNotifications(getActivity(), getFragmentManager(), flowId);
        listView.setAdapter(schoolAdapter);

        return view;
    }

    /**
     * Each row builds its own view and reports a view type from 0 to 2, matching the adapter's
     * getViewTypeCount of 3.
     */
    private abstract class SchoolListItem {
        public abstract View bindView(LayoutInflater inflater, View convertView);

        public abstract int getViewType();
    }


    private class SchoolPushSwitchItem extends SchoolListItem {
        @Override
        public int getViewType() {
            return 2;
        }

        private class SchoolPushSwitchHolder {
            public CheckBox checkBox;
        }


        public SchoolPushSwitchItem() {
        }

        @Override
        public View bindView(LayoutInflater inflater, View convertView) {

            // Only a freshly inflated view gets its title, state and listener; a recycled type-2
            // view is returned as is, which works because this is the only row of that type.
            if (convertView == null) {

                SchoolPushSwitchHolder sHolder = new SchoolPushSwitchHolder();
                convertView = inflater.inflate(R.layout.listitem_startupflow_item, null);

                TextView title = convertView.findViewById(R.id.tvTitle);
                title.setText(DataHelper.getDatabaseString(getString(R.string.lp_receive_notification)));
                sHolder.checkBox = convertView.findViewById(R.id.cbPush);
                // The switch starts with the stored state of the flow's notifications.
                sHolder.checkBox.setChecked(pushNotifications.isServiceOn());
                convertView.setTag(sHolder);
                // Attached after setChecked, so loading the stored state does not fire it.
                // Checking calls tickbox with FALSE; unchecking switches the service off and
                // leaves the screen through the back action.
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
                SchoolPushSwitchHolder sHolder = (SchoolPushSwitchHolder) convertView.getTag();

            }

            return convertView;
        }
    }

    class SchoolHeaderItem extends SchoolListItem {
        String text;

        private class SchoolHeaderHolder {
            public TextView titleView;
        }

        public SchoolHeaderItem(String text) {
            this.text = text;

        }

        @Override
        public View bindView(LayoutInflater inflater, View convertView) {
            View view = convertView;
            SchoolHeaderHolder sHolder;

            if (view == null) {
                sHolder = new SchoolHeaderHolder();
                view = inflater.inflate(R.layout.listitem_reportit_header, null);
                sHolder.titleView = view.findViewById(R.id.tvTitle);
                //create a new "Holder" with subviews
                view.setTag(sHolder);
            } else {
                sHolder = (SchoolHeaderHolder) view.getTag();
                // Type 1 is used only by headers, but a recycled view without a holder tag is
                // replaced by a fresh inflation instead of failing on the cast.
                if (sHolder == null) {
                    sHolder = new SchoolHeaderHolder();
                    view = inflater.inflate(R.layout.listitem_reportit_header, null);
                    sHolder.titleView = view.findViewById(R.id.tvTitle);
                    //create a new "Holder" with subviews
                    view.setTag(sHolder);
                }
            }

            sHolder.titleView.setText(text);

            return view;
        }

        @Override
        public int getViewType() {
            return 1;
        }
    }


    class SchoolListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return schoolItems.size();
        }

        @Override
        public Object getItem(int position) {
            return schoolItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift whenever rows are inserted or removed.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Address rows and the add row both report type 0, so a view recycled from one kind
            // can reach the other's bindView; each checks for its own subview and inflates a new
            // view when it is missing.
            return schoolItems.get(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SchoolListItem item = schoolItems.get(position);

            return item.bindView(inflater, convertView);
        }
    }

    class SchoolAddressItem extends SchoolListItem {
        private School school;

        public SchoolAddressItem(School school) {
            this.school = school;

        }

        @Override
        public View bindView(LayoutInflater inflater, View convertView) {

            View view = convertView;
            TextView title;
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_school_address_item, null);
                title = view.findViewById(R.id.tvTitle);

            } else {
                // A recycled add-button view has no tvTitle, so its absence marks the view as
                // unusable and it is replaced.
                title = view.findViewById(R.id.tvTitle);
                if (title == null) {
                    view = inflater.inflate(R.layout.listitem_school_address_item, null);
                    title = view.findViewById(R.id.tvTitle);
                }
            }

            title.setText(school.getName());
            Button button = view.findViewById(R.id.removeSchool);
            // Set on every bind so the button refers to this row's school, not the school the view
            // was first created for.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cmApp app = ((cmApp) getActivity().getApplication());
                    // Removes the school from storage and drops this exact row object; the
                    // selected-schools header is left in place.
                    app.dh.removeFlowSchool(school);
                    schoolItems.remove(SchoolAddressItem.this);
                    schoolAdapter.notifyDataSetChanged();
                }
            });


            return view;
        }

        @Override
        public int getViewType() {
            return 0;
        }
    }


    private class SchoolAddItem extends SchoolListItem {
        @Override
        public int getViewType() {
            return 0;
        }


        public SchoolAddItem() {
        }

        @Override
        public View bindView(LayoutInflater inflater, View convertView) {

            View view = convertView;
            Button addButton;

            if (view == null) {
                view = inflater.inflate(R.layout.listitem_add_school_button, null);

            }
            // A recycled address view has no addSchool button, so the null check below swaps it
            // for a fresh add-button layout.
            addButton = view.findViewById(R.id.addSchool);

            if (addButton == null) {
                view = inflater.inflate(R.layout.listitem_add_school_button, null);
                addButton = view.findViewById(R.id.addSchool);
            }
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open the school search dialog for the flow's first service
                    FlowService svc = pushNotifications.getStartupFlow().getFlowServices().get(0);
                    // The search uses only the first service of the startup flow, and its URL is
                    // logged under the "FindSchool" tag.
                    Dbg.d("FindSchool", svc.getServiceURL());
                    String url = svc.getServiceURL();

                    String httpUser = svc.getHttpUsername();
                    String httpPwd = svc.getHttpPassword();

                    SchoolDialog dia = new SchoolDialog();
                    dia.setStyle(R.style.DialogTheme, R.style.DialogTheme);
                    Bundle bundle = new Bundle();

                    // The dialog receives the service URL and HTTP credentials through its
                    // arguments under these keys.
                    bundle.putString("_serviceUrl", url);
                    bundle.putString("_serviceUser", httpUser);
                    bundle.putString("_servicePass", httpPwd);

                    dia.setArguments(bundle);
                    dia.setOnSchoolSelectedListener(new OnSchoolSelectedListener() {

                        @Override
                        public void schoolSelected(School school, FragmentActivity activity) {
                            // A null selection is ignored, so the list and storage stay unchanged.
                            if (school != null) {
                                ((cmApp) activity.getApplication()).dh.setFlowSchool(school);
                                // Inserting at size()-2 keeps the final header and add button
                                // last. For example, with no schools the list is [push header,
                                // switch, select header, add], size 4. The selected header goes in
                                // at index 2, making size 5, and the school row then goes in at
                                // index 3, right after that header.
                                if (!schoolItems.contains(selectedSchoolsHeader)) schoolItems.add(schoolItems.size() - 2, selectedSchoolsHeader);
                                schoolItems.add(schoolItems.size() - 2, new SchoolAddressItem(school));
                                schoolAdapter.notifyDataSetChanged();
                            }

                        }
                    });
                    // Shown through the fragment's manager under the tag "_SCHOOLDIALOG".
                    dia.show(getFragmentManager(), "_SCHOOLDIALOG");
                }

            });


            return view;
        }
    }


}
