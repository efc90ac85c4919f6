package com.pelnobex.campusm.fragment;

/** Page "Downloads" of the main screen. */
public class Downloads extends ShellPageFragment {

    public Downloads() {
        super("Downloads");
    }
}
