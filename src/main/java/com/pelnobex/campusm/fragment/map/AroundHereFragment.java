package com.pelnobex.campusm.fragment.map;

import com.pelnobex.campusm.fragment.ShellPageFragment;

/** Page "Around here" of the main screen. */
public class AroundHereFragment extends ShellPageFragment {

    public AroundHereFragment() {
        super("Around here");
    }
}
