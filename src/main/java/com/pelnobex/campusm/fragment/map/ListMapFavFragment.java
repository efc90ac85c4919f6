package com.pelnobex.campusm.fragment.map;

import com.pelnobex.campusm.fragment.ShellPageFragment;

/** Page "Campus map" of the main screen. */
public class ListMapFavFragment extends ShellPageFragment {

    public ListMapFavFragment() {
        super("Campus map");
    }
}
