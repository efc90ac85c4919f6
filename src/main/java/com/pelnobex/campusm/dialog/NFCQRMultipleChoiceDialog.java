/*
 * Presents the action instances handed to setItems in a list inside a dialog, one row per instance
 * showing its description through a view-holder adapter. A tap resolves the instance by row
 * position, routes it either to the listener or to the host activity, and then always dismisses.
 * The fragment retains its instance across configuration changes, so the list survives
 * re-creation, and onDestroyView keeps the retained dialog from closing when its view is torn
 * down.
 */
package com.pelnobex.campusm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.ActionBroker;

import java.util.ArrayList;

/**
 * Dialog that lists ActionBroker action instances and hands the one the user picks to its listener,
 * or performs it when no listener is set. The list must be supplied with setItems before the view
 * is created.
 */
public class NFCQRMultipleChoiceDialog extends DialogFragment {

    /**
     * Holds a posCode together with a description, both changeable through setters.
     */
    public static class ActionItem {

        private String description;
        private String posCode;

        public ActionItem(String posCode, String description) {
            this.posCode = posCode;
            this.description = description;
        }//constructor


        public String getDescription() {
            return description;
        }

        public String getPosCode() {
            return posCode;
        }

        public void setDescription(String desc) {
            this.description = desc;
        }

        public void setPosCode(String p) {
            posCode = p;
        }

    }

    /**
     * Reads actionInstances directly, so the list must be set before display; each row id is just
     * its position.
     */
    private class ActionInstanceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return actionInstances.size();
        }

        @Override
        public Object getItem(int i) {
            return actionInstances.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            ActionViewHolder holder = null;

            View rv = convertView;
            // Rows are inflated once and their title view is cached in a holder tag, so a recycled
            // convertView skips findViewById.
            if (rv == null) {
                //create new view..
                holder = new ActionViewHolder();


                rv = layoutInflater.inflate(R.layout.listitem_nfcqr_item, parent, false);
                holder.titleView = rv.findViewById(R.id.tvTitle);

                rv.setTag(holder);
            } else {
                holder = (ActionViewHolder) convertView.getTag();
            }

            ActionBroker.ActionInstance t = actionInstances.get(i);

            holder.titleView.setText(t.getDescription());

            return rv;
        }


        private class ActionViewHolder {
            public TextView titleView;
        }


    }

    public static abstract class OnActionSelectedListener
    {
        public abstract void onActionSelected(ActionBroker.ActionInstance actionInstance);
    }

    private ListView listView;
    private View rootView;
    private ArrayList<ActionBroker.ActionInstance> actionInstances;
    private LayoutInflater layoutInflater;
    private ActionInstanceAdapter adapter;
    private OnActionSelectedListener actionListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.dialog_nfcqr_picker, container, false);

        this.layoutInflater = inflater;

        // check if we have actions to show
        if(actionInstances == null)
        {
            // Without items there is nothing to pick, so the dialog closes and the bare layout is
            // returned.
            dismiss();
            return rootView;
        }

        // fill list view
        adapter = new ActionInstanceAdapter();

        // list view initialization
        listView = rootView.findViewById(R.id.lvList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // perform the selected action
                if(actionListener != null)
                    actionListener.onActionSelected(actionInstances.get(position));
                else
                    ((FragmentHolder)getActivity()).performAction(actionInstances.get(position));
                dismiss();
            }
        });

        getDialog().setTitle("Choose location");

        // Keeps this fragment, and the list given to setItems, across activity re-creation.
        setRetainInstance(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from being dismissed when its
        // view is destroyed during a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public void setItems(ArrayList<ActionBroker.ActionInstance> actions)
    {
        // Stores the list reference itself; it must be called before onCreateView, or the dialog
        // closes itself.
        this.actionInstances = actions;
    }

    public void setListener(OnActionSelectedListener listener)
    {
        this.actionListener = listener;
    }
}
