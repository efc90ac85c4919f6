package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

/**
 * A plain page of the main screen: a title (also put in the toolbar) over a list. The pages that
 * the main screen can show but that have no richer screen in this build extend it.
 */
public class ShellPageFragment extends Fragment {

    private final String title;

    public ShellPageFragment(String title) {
        this.title = title;
    }

    public String getTitle() {
        return DataHelper.getDatabaseString(title);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shell_page, container, false);
        ((TextView) v.findViewById(R.id.tvShellPageTitle)).setText(getTitle());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getTitle());
        }
    }
}
