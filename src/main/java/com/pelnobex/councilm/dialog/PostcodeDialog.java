/*
 * Runs a postcode search through CouncilLookup and shows the addresses in a list. The addresses
 * list and the adapter are cleared and filled together, so a tapped row's position indexes the
 * matching address. Results that arrive after the fragment is removed are dropped. The last
 * searched postcode goes to either listener with the address.
 */
package com.pelnobex.councilm.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.object.CouncilAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks for a postcode and looks up its addresses on the council address service (arguments
 * "_serviceUrl", "_serviceuser", "_sevicepass"). A single address is returned at once through the
 * one-return listener; several are listed and the tapped one goes to the selected listener. The
 * dismissed listener hears only of a cancel by the user.
 */
public class PostcodeDialog extends DialogFragment {

    public interface OnPostcodeSelectedListener {
        void onPostcodeSelected(CouncilAddress address, String postcode);
    }

    public interface OnOnePostcodeReturnListener {
        void onOnPostcodeReturn(CouncilAddress address, String postcode);
    }

    public interface OnDialogDismissedListener {
        void onDialogDismissed();
    }

    private OnPostcodeSelectedListener selectedListener;
    private OnOnePostcodeReturnListener oneReturnListener;
    private OnDialogDismissedListener dismissedListener;
    /**
     * Kept parallel to the adapter: index i here is the row at position i in the list.
     */
    private final ArrayList<CouncilAddress> addresses = new ArrayList<CouncilAddress>();
    /**
     * The trimmed text of the last search.
     */
    private String postcode = "";

    public void setPostcodeSelectedListener(OnPostcodeSelectedListener listener) {
        this.selectedListener = listener;
    }

    public void setOneReturnListener(OnOnePostcodeReturnListener listener) {
        this.oneReturnListener = listener;
    }

    public void setOnDialogDismissedListener(OnDialogDismissedListener listener) {
        this.dismissedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_council_search, container, false);
        // Missing arguments give an empty bundle, so the service URL and credentials read as null.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ((TextView) view.findViewById(R.id.tvDialogTitle)).setText(DataHelper.getDatabaseString(getString(R.string.lp_find_address)));
        final EditText input = view.findViewById(R.id.etSearch);
        input.setHint(DataHelper.getDatabaseString(getString(R.string.lp_enter_postcode)));
        final ProgressBar progress = view.findViewById(R.id.pbLoading);
        final TextView empty = view.findViewById(R.id.emptyResult);
        final ListView list = view.findViewById(R.id.lvList);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap hands on the address but does not dismiss; the dialog stays open unless
                // the listener closes it.
                if (selectedListener != null) selectedListener.onPostcodeSelected(addresses.get(position), postcode);
            }
        });
        view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postcode = input.getText().toString().trim();
                // Empty or blank input sends nothing.
                if (postcode.length() == 0) return;
                progress.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);
                // The service is asked with operation "addressLookup" and a single "postcode"
                // field. Rows are read under "address".
                CouncilLookup.run(getActivity(), args.getString("_serviceUrl"), args.getString("_serviceuser"),
                        args.getString("_sevicepass"), "addressLookup", "postcode", postcode, "address", new CouncilLookup.Result() {
                            @Override
                            public void onRows(ArrayList<HashMap<String, Object>> rows) {
                                // The reply can come after the dialog is gone, so its views and
                                // getString are not touched then.
                                if (!isAdded()) return;
                                progress.setVisibility(View.GONE);
                                addresses.clear();
                                adapter.clear();
                                if (rows != null) {
                                    for (HashMap<String, Object> row : rows) {
                                        CouncilAddress a = toAddress(row);
                                        addresses.add(a);
                                        adapter.add(a.getAddress());
                                    }
                                }
                                // Exactly one address with a one-return listener goes straight to
                                // that listener, though it is still listed. With no such listener,
                                // a single address is only listed for tapping.
                                if (addresses.size() == 1 && oneReturnListener != null) {
                                    oneReturnListener.onOnPostcodeReturn(addresses.get(0), postcode);
                                } else if (addresses.isEmpty()) {
                                    // A null rows value means the call failed, and an empty list
                                    // means no match, so the two show different texts.
                                    empty.setText(DataHelper.getDatabaseString(getString(rows == null
                                            ? R.string.lp_lookup_failed : R.string.lp_no_address_found)));
                                    empty.setVisibility(View.VISIBLE);
                                }
                            }
                        });
            }
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not call onCancel, so the listener hears of this cancel only once.
                cancelled();
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or an outside touch also counts as a cancel by the user.
        cancelled();
    }

    private void cancelled() {
        if (dismissedListener != null) dismissedListener.onDialogDismissed();
    }

    @SuppressWarnings("unchecked")
    static CouncilAddress toAddress(HashMap<String, Object> row) {
        Object roles = row.get("roles");
        return new CouncilAddress(CouncilLookup.text(row, "propertyId"), CouncilLookup.text(row, "postcode"),
                CouncilLookup.text(row, "latitude"), CouncilLookup.text(row, "longitude"),
                CouncilLookup.text(row, "description"), roles instanceof Map ? (Map<String, Object>) roles : null);
    }
}
