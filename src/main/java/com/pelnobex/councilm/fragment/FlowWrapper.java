/*
 * Shows one flow's prompt in the notification-prompt layout. On "yes" it switches the flow's
 * notifications on through FlowServicePushNotifications, then moves on to the page named by the
 * int "action" argument. The other button moves on without changing anything. For "BINS" the
 * fragment registers as the helper's DialogCallback, so when an address dialog opens, the move
 * waits for setPostcode.
 */
package com.pelnobex.councilm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.helper.DialogCallback;
import com.pelnobex.councilm.helper.FlowServicePushNotifications;

/**
 * Sets up a flow the user agreed to in the NotificationPromptDialog: shows the flow's prompt,
 * switches its notifications on (asking for an address first for "BINS"), then opens the page the
 * flow's menu item was for (arguments: the action's extras with "flowcomponent", plus int
 * "action").
 */
public class FlowWrapper extends Fragment implements DialogCallback {

    private FlowServicePushNotifications pushNotifications;
    private String flowComponent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notification_prompt, container, false);
        flowComponent = getArguments() == null ? "" : getArguments().getString("flowcomponent", "");
        // Without "flowid" the component is passed as the id, and the helper then matches it
        // against the flows' native components; with no arguments the id is null and no flow
        // matches.
        String flowId = getArguments() == null ? null : getArguments().getString("flowid", flowComponent);
        pushNotifications = new FlowServicePushNotifications(getActivity(), getParentFragmentManager(), flowId);
        TextView title = view.findViewById(R.id.tvDialogTitle);
        TextView message = view.findViewById(R.id.tvMessage);
        // When no flow matched, title and message keep the layout's own text.
        if (pushNotifications.getStartupFlow() != null) {
            title.setText(pushNotifications.getStartupFlow().getMenuDescription());
            message.setText(pushNotifications.getStartupFlow().getStepPrompt());
        }
        view.findViewById(R.id.btnNever).setVisibility(View.GONE);
        view.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean asksAddress = "BINS".equalsIgnoreCase(flowComponent);
                if (asksAddress) pushNotifications.passInterface(FlowWrapper.this);
                // FALSE asks for no forced address change, so the address dialog opens only when
                // no address is stored for the flow yet.
                pushNotifications.tickbox(flowComponent, pushNotifications.getStartupFlow(), pushNotifications.getFlowPos(), Boolean.FALSE);
                // For "BINS" it moves on here only if the services read as on after tickbox; when
                // a PostcodeDialog opened instead, setPostcode moves on once an address is chosen.
                if (!asksAddress || pushNotifications.isServiceOn()) goOn();
            }
        });
        view.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goOn();
            }
        });
        ((android.widget.Button) view.findViewById(R.id.btnNo)).setText(DataHelper.getDatabaseString(getString(R.string.lp_council_skip)));
        return view;
    }

    @Override
    public void setPostcode() {
        goOn();
    }

    /** Opens the page of the flow's menu item. */
    private void goOn() {
        if (!isAdded() || getArguments() == null || !(getActivity() instanceof FragmentHolder)) return;
        // Copied so the fragment's own arguments keep "action"; the target page gets the remaining
        // extras, including "flowcomponent".
        Bundle next = new Bundle(getArguments());
        int action = next.getInt("action", -1);
        next.remove("action");
        // -1, the default when "action" is absent, navigates nowhere and leaves this fragment
        // showing.
        if (action >= 0) ((FragmentHolder) getActivity()).navigate(action, next);
    }
}
