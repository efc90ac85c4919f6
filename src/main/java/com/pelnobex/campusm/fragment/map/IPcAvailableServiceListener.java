package com.pelnobex.campusm.fragment.map;

import java.util.HashMap;

/** Answers of the live-notes call for map positions: locRef → note, or an error. */
public interface IPcAvailableServiceListener {
    void error(String msg);

    void onSuccessfullUpdate(HashMap<String, String> notes);
}
