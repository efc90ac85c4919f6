package com.pelnobex.campusm.fragment;

/** Page "Previous download" of the main screen. */
public class PreviousDownload extends ShellPageFragment {

    public PreviousDownload() {
        super("Previous download");
    }
}
