/*
 * Refreshes a position detail fragment after a favourite is removed. It reloads favourites through
 * the fragment's helper and rewrites the first action label to match the new favourite state. It
 * then tells any favourite listener which position code was dropped and posts an adapter refresh
 * to the UI thread.
 */
package com.pelnobex.campusm.fragment.map;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

class FavouriteDeleteRunnable implements Runnable {

    final PositionDetailFragment fragment;

    FavouriteDeleteRunnable(PositionDetailFragment frag) {
        fragment = frag;
    }

    @Override
    public void run() {
        // The flag is raised only for the length of the reload and cleared right after it.
        fragment.updatingFavourites = true;
        fragment.favouritesHelper.updateFavourites(fragment.getActivity());
        fragment.updatingFavourites = false;
        // Index 0 holds the favourite action, so replacing it in place leaves the positions of the
        // other actions unchanged.
        fragment.actionItems.remove(0);
        fragment.actionItems.add(0, DataHelper.getDatabaseString(fragment.app.getString((fragment.isFavourite()) ? R.string.lp_removeFavorite : R.string.lp_addToFavourites)));
        if (fragment.favouriteListener != null) {
            fragment.favouriteListener.deleteFav((String) (fragment.getArguments().get("posCode")));
        }
        // The activity is read once and checked, because a detached fragment returns null and then
        // no redraw is posted.
        Activity act = fragment.getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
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
