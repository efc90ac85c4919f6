/*
 * Runs after a position detail fragment's favourite state changes. It reloads favourites and
 * rewrites the first action entry as the remove or add label, depending on isFavourite(). It then
 * posts an adapter refresh to the UI thread while the fragment is attached; no listener is told.
 */
package com.pelnobex.campusm.fragment.map;

import android.widget.ArrayAdapter;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

class FavouriteToggleRunnable implements Runnable {

    final PositionDetailFragment fragment;

    FavouriteToggleRunnable(PositionDetailFragment frag) {
        fragment = frag;
    }

    @Override
    public void run() {
        fragment.updatingFavourites = true;
        fragment.favouritesHelper.updateFavourites(fragment.getActivity());
        fragment.updatingFavourites = false;
        // Index 0 is the favourite action; the other entries keep their positions.
        fragment.actionItems.remove(0);
        fragment.actionItems.add(0, DataHelper.getDatabaseString(fragment.app.getString((fragment.isFavourite()) ? R.string.lp_removeFavorite : R.string.lp_addToFavourites)));
        // Without an activity, the new label is still stored but the list is not redrawn until
        // something else notifies the adapter.
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) fragment.actionList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
