package com.pelnobex.campusm.fragment;

/** Page "News" of the main screen. */
public class News extends ShellPageFragment {

    public News() {
        super("News");
    }
}
