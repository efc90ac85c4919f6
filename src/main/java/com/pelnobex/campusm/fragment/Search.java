package com.pelnobex.campusm.fragment;

/** Page "Search" of the main screen. */
public class Search extends ShellPageFragment {

    public Search() {
        super("Search");
    }
}
