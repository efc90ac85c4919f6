package com.pelnobex.campusm.fragment;

/** Page "Directory" of the main screen. */
public class Directory extends ShellPageFragment {

    public Directory() {
        super("Directory");
    }
}
