package com.pelnobex.campusm.fragment;

/**
 * Location picker page. TAG_EXTRA_PARAMS is also the extras key under which web actions carry
 * the name of the page's JavaScript callback.
 */
public class LocationPicker extends ShellPageFragment {

    public static final String TAG_EXTRA_PARAMS = "cb";

    public LocationPicker() {
        super("Choose location");
    }
}
