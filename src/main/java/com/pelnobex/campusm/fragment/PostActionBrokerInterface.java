package com.pelnobex.campusm.fragment;

/** A page whose web content gets the answers of actions it started (a javascript: URL). */
public interface PostActionBrokerInterface {
    void loadData(String jsUrl);
}
