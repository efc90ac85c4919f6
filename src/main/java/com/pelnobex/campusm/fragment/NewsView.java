package com.pelnobex.campusm.fragment;

/** Page "News" of the main screen. */
public class NewsView extends ShellPageFragment {

    public NewsView() {
        super("News");
    }
}
