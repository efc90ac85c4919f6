/*
 * Helpers that read the council pages inside FragmentHolder: the fragment in the content
 * container, its list, a row by adapter position, and a text view's text. The list and row helpers
 * populate the shadow list first so its children exist, and row subtracts the first visible
 * position because getChildAt takes a child index.
 */
package com.pelnobex.councilm.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.lsbuni.R;

/** Reading the council pages shown in FragmentHolder. */
final class CouncilScreens {

    private CouncilScreens() {
    }

    static Fragment current(FragmentHolder fh) {
        return fh.getSupportFragmentManager().findFragmentById(R.id.fvContent);
    }

    static ListView list(View root) {
        ListView list = root.findViewById(R.id.lvList);
        shadowOf(list).populateItems();
        return list;
    }

    static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return String.valueOf(((android.widget.TextView) row.findViewById(id)).getText());
    }
}
