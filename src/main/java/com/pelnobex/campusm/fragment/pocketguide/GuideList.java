package com.pelnobex.campusm.fragment.pocketguide;

import com.pelnobex.campusm.fragment.ShellPageFragment;

/** Page "Guide" of the main screen. */
public class GuideList extends ShellPageFragment {

    public GuideList() {
        super("Guide");
    }
}
