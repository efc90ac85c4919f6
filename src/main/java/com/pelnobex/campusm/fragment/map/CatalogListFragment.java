package com.pelnobex.campusm.fragment.map;

import com.pelnobex.campusm.fragment.ShellPageFragment;

/** Page "Catalogue" of the main screen. */
public class CatalogListFragment extends ShellPageFragment {

    public CatalogListFragment() {
        super("Catalogue");
    }
}
