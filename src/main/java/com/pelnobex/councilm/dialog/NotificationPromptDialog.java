/*
 * Shows a title and message from the arguments, each defaulting to empty text, with three buttons.
 * A caller's listener replaces the default action and does not close the dialog by itself. A
 * button left without a listener just dismisses. The listeners are read in onCreateView, so they
 * must be set before the view is built.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.lsbuni.R;

/**
 * Asks whether to set up a flow's notifications now (arguments "_dialogtitle", "_dialogmessage"),
 * with Yes / Not now / Never buttons whose listeners the caller sets.
 */
public class NotificationPromptDialog extends DialogFragment {

    /**
     * Listeners live only in fields, not in the arguments. A copy re-created by the fragment
     * manager has none, so its buttons only dismiss.
     */
    private View.OnClickListener yesListener;
    private View.OnClickListener noListener;
    private View.OnClickListener neverListener;

    public void setOnYesClickListener(View.OnClickListener listener) {
        this.yesListener = listener;
    }

    public void setOnNoClickListener(View.OnClickListener listener) {
        this.noListener = listener;
    }

    public void setOnNeverClickListener(View.OnClickListener listener) {
        this.neverListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notification_prompt, container, false);
        // Missing arguments are treated as an empty bundle, so the texts fall back to "".
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ((TextView) view.findViewById(R.id.tvDialogTitle)).setText(args.getString("_dialogtitle", ""));
        ((TextView) view.findViewById(R.id.tvMessage)).setText(args.getString("_dialogmessage", ""));
        view.findViewById(R.id.btnYes).setOnClickListener(orDismiss(yesListener));
        view.findViewById(R.id.btnNo).setOnClickListener(orDismiss(noListener));
        view.findViewById(R.id.btnNever).setOnClickListener(orDismiss(neverListener));
        return view;
    }

    /**
     * Returns the caller's listener as it is, or one that only dismisses when none was set.
     */
    private View.OnClickListener orDismiss(View.OnClickListener listener) {
        return listener != null ? listener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
    }
}
