package com.pelnobex.campusm.fragment;

/** Page "Guide" of the main screen. */
public class GuideWeb extends ShellPageFragment {

    public GuideWeb() {
        super("Guide");
    }
}
