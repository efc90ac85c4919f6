package com.pelnobex.councilm.object;

import java.util.Map;

/**
 * An address returned by the council address look-up: property id, postcode, coordinates,
 * description, and the roles ("roleName": a String, a list of them or a map) that apply to it.
 */
public class CouncilAddress {

    private final String propertyId;
    private final String postcode;
    private final String latitude;
    private final String longitude;
    private final String address;
    private final Map<String, Object> roles;

    public CouncilAddress(String propertyId, String postcode, String latitude, String longitude, String address,
                          Map<String, Object> roles) {
        this.propertyId = propertyId;
        this.postcode = postcode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.roles = roles;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, Object> getRoles() {
        return roles;
    }
}
