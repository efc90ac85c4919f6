/*
 * Collects a feedback comment and posts it as an XML request to the feedback service. onCreateView
 * fills the labels from the database strings and prefills the comment from the arguments, and the
 * Send button calls send. send checks the text and the network, builds the request from the
 * arguments and the app's person, profile and email, and runs the call on a background thread. The
 * result comes back through the main-thread handler to done, which reports a fault or, on success,
 * shows the store rating dialog and closes this one.
 */
package com.pelnobex.campusm.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;
import org.dom4j.Element;

import java.util.HashMap;

/**
 * The feedback form. Arguments: feedbackType (0 feedback, 1 problem, 2 idea, 3 preselected
 * problem), feedbackTitle, and for type 3 preSelectType, preSelectOption, preSetComment. Send
 * posts the comment to the feedback service; a fault is shown in an alert, a success closes the
 * form and offers the store rating.
 */
public class FeedbackDialog extends DialogFragment {

    private EditText comment;
    private Button send;
    private ProgressBar progress;
    /**
     * Bound to the main looper so the worker thread's result is handled on the UI thread, where
     * the views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_feedback, container, false);
        // Missing arguments are treated as an empty bundle, so the reads below fall back to their
        // defaults: an empty title, type 0 and no preselection.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ((TextView) v.findViewById(R.id.tvFeedbackTitle)).setText(args.getString("feedbackTitle", ""));
        comment = v.findViewById(R.id.etFeedbackComment);
        comment.setHint(DataHelper.getDatabaseString(getContext(), R.string.lp_feedback_hint));
        // The comment is prefilled only when preSetComment was passed; otherwise the field starts
        // empty and shows the hint.
        if (args.getString("preSetComment") != null) comment.setText(args.getString("preSetComment"));
        progress = v.findViewById(R.id.pbLoading);
        send = v.findViewById(R.id.btnSend);
        send.setText(DataHelper.getDatabaseString(getContext(), R.string.lp_send));
        send.setOnClickListener(view -> send());
        Button cancel = v.findViewById(R.id.btnCancel);
        cancel.setText(DataHelper.getDatabaseString(getContext(), R.string.lp_Cancel));
        cancel.setOnClickListener(view -> dismiss());
        return v;
    }

    private void send() {
        // Trimmed, so a comment of only spaces counts as empty and shows the error instead of
        // being sent.
        final String text = comment.getText().toString().trim();
        if (text.isEmpty()) {
            comment.setError(DataHelper.getDatabaseString(getContext(), R.string.lp_feedback_empty));
            return;
        }
        // Offline, no request is built; a short toast tells the user and the form stays open with
        // the text kept.
        if (!NetworkHelper.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), DataHelper.getDatabaseString(getContext(), R.string.lp_connectionError), Toast.LENGTH_SHORT).show();
            return;
        }
        final cmApp app = (cmApp) getActivity().getApplication();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Document doc = ServiceConnect.newRequest("feedback");
        Element root = doc.getRootElement();
        // The type defaults to 0 when the argument is missing; the preselection elements are added
        // only when given, so a plain feedback request carries neither.
        NetworkHelper.createdom4jElementWithContent(root, "feedbackType", String.valueOf(args.getInt("feedbackType", 0)));
        if (args.getString("preSelectType") != null) NetworkHelper.createdom4jElementWithContent(root, "preSelectType", args.getString("preSelectType"));
        if (args.getString("preSelectOption") != null) NetworkHelper.createdom4jElementWithContent(root, "preSelectOption", args.getString("preSelectOption"));
        NetworkHelper.createdom4jElementWithContent(root, "comment", text);
        NetworkHelper.createdom4jElementWithContent(root, "personId", app.personId);
        NetworkHelper.createdom4jElementWithContent(root, "profileId", app.profileId);
        NetworkHelper.createdom4jElementWithContent(root, "email", app.email);
        NetworkHelper.createdom4jElementWithContent(root, "orgCode", cmApp.getOrgCode(app));
        NetworkHelper.createdom4jElementWithContent(root, "platform", "android");
        final ServiceConnect connect = new ServiceConnect(app, app.defaults.getProperty("baseURL") + "/feedback");
        connect.dom4jpayload = doc;
        // Disabled before the thread starts so a second tap cannot start a second request; done
        // enables it again.
        send.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        // callService runs on a worker thread to keep the network call off the UI thread; its
        // result is posted back through handler.
        new Thread(() -> {
            final HashMap<String, Object> response = connect.callService();
            handler.post(() -> done(response));
        }, "feedback").start();
    }

    private void done(HashMap<String, Object> response) {
        // The dialog may be detached by the time the reply arrives; the result is then dropped and
        // no view is touched.
        if (getActivity() == null) return;
        progress.setVisibility(View.GONE);
        send.setEnabled(true);
        Object status = response.get("returnStatus");
        // A reply that reports failure only through returnStatus with type "E" has its desc copied
        // into faultstring, so both failure shapes take the one fault path below. Example:
        // returnStatus {type "E", desc "X"} and no faultstring gives faultstring "X".
        if (response.get("faultstring") == null && status instanceof HashMap && "E".equals(((HashMap<?, ?>) status).get("type"))) {
            response.put("faultstring", ((HashMap<?, ?>) status).get("desc"));
        }
        if (response.get("faultstring") != null) {
            // On a fault the form stays open with Send enabled again, so the user can retry.
            handler.post(new ShowFaultRunnable(this, response));
            return;
        }
        // The rating dialog is shown on the parent fragment manager before dismiss, so it stays up
        // after this dialog closes.
        FragmentManager fm = getParentFragmentManager();
        PlayStoreRatingDialog rating = new PlayStoreRatingDialog();
        rating.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
        rating.show(fm, "_RATINGDIALOG");
        dismiss();
    }
}
