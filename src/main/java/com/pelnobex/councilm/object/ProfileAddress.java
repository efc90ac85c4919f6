/*
 * Holds a profile's property id, postcode and address text.
 */
package com.pelnobex.councilm.object;

/**
 * The address stored for a profile (chosen at sign-up or in settings).
 */
public class ProfileAddress {

    private final String propertyid;
    private final String postcode;
    private final String address;

    public ProfileAddress(String propertyid, String postcode, String address) {
        this.propertyid = propertyid;
        this.postcode = postcode;
        // A null address becomes "", so callers such as FlowServicePushNotifications.getAddress
        // can test isEmpty() without a null check.
        this.address = address == null ? "" : address;
    }

    public String getPropertyid() {
        return propertyid;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getAddress() {
        return address;
    }
}
