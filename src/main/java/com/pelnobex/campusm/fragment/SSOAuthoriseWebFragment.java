package com.pelnobex.campusm.fragment;

/** Sign-in web page (argument "url"), shown as a web app so campusm:// links work. */
public class SSOAuthoriseWebFragment extends WebApp {
}
