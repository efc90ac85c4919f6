package com.pelnobex.campusm.fragment.map;

/** The street map page; the map renderer is a plain stand-in, the same listing as the campus map. */
public class GoogleMapFragment extends CampusMapFragment {
}
