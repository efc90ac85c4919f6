/*
 * Searches schools by name through CouncilLookup and lists their names. A tap or either way of
 * cancelling calls deliver once and closes the dialog: a tap passes the school, a cancel passes
 * null. The schools list and the adapter are cleared and filled together, so list positions index
 * the matching school. Replies arriving after the fragment is removed are ignored.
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
import androidx.fragment.app.FragmentActivity;

import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.object.School;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Searches schools by name on the flow's school service (arguments "_serviceUrl", "_serviceUser",
 * "_servicePass") and hands the tapped one to the listener; a cancel hands it null.
 */
public class SchoolDialog extends DialogFragment {

    public interface OnSchoolSelectedListener {
        void schoolSelected(School school, FragmentActivity activity);
    }

    private OnSchoolSelectedListener listener;
    /**
     * Kept parallel to the adapter's rows.
     */
    private final ArrayList<School> schools = new ArrayList<School>();

    public void setOnSchoolSelectedListener(OnSchoolSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_council_search, container, false);
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ((TextView) view.findViewById(R.id.tvDialogTitle)).setText(DataHelper.getDatabaseString(getString(R.string.lp_find_school)));
        final EditText input = view.findViewById(R.id.etSearch);
        input.setHint(DataHelper.getDatabaseString(getString(R.string.lp_school_name)));
        final ProgressBar progress = view.findViewById(R.id.pbLoading);
        final TextView empty = view.findViewById(R.id.emptyResult);
        ListView list = view.findViewById(R.id.lvList);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // dismiss does not trigger onCancel, so the listener is called once, with the
                // tapped school.
                deliver(schools.get(position));
                dismiss();
            }
        });
        view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the postcode search, empty text is not checked and is sent as it is.
                progress.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);
                // The service is asked with operation "schoolSearch" and a single "searchText"
                // field. Rows are read under "school".
                CouncilLookup.run(getActivity(), args.getString("_serviceUrl"), args.getString("_serviceUser"),
                        args.getString("_servicePass"), "schoolSearch", "searchText", input.getText().toString().trim(), "school",
                        new CouncilLookup.Result() {
                            @Override
                            public void onRows(ArrayList<HashMap<String, Object>> rows) {
                                // Skips replies that arrive once the fragment is no longer added.
                                if (!isAdded()) return;
                                progress.setVisibility(View.GONE);
                                schools.clear();
                                adapter.clear();
                                if (rows != null) {
                                    for (HashMap<String, Object> row : rows) {
                                        School s = new School(CouncilLookup.text(row, "id"), CouncilLookup.text(row, "name"));
                                        schools.add(s);
                                        adapter.add(s.getName());
                                    }
                                }
                                // Null rows (failed call) and an empty list (no match) show
                                // different texts.
                                if (schools.isEmpty()) {
                                    empty.setText(DataHelper.getDatabaseString(getString(rows == null
                                            ? R.string.lp_lookup_failed : R.string.lp_no_school_found)));
                                    empty.setVisibility(View.VISIBLE);
                                }
                            }
                        });
            }
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button reports null before closing.
                deliver(null);
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or an outside touch also reports null.
        deliver(null);
    }

    private void deliver(School school) {
        // Nothing is sent without a listener or once the fragment has no activity. The activity is
        // passed along with the school.
        if (listener != null && getActivity() != null) listener.schoolSelected(school, getActivity());
    }
}
