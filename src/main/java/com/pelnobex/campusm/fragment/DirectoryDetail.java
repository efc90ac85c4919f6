package com.pelnobex.campusm.fragment;

/** Page "Directory" of the main screen. */
public class DirectoryDetail extends ShellPageFragment {

    public DirectoryDetail() {
        super("Directory");
    }
}
