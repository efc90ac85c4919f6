package com.pelnobex.campusm.util;

/**
 * The device and user fields sent with every debug log upload (each field by name, as text).
 */
public class BaseMessageParams {
    public String platform;
    public String deviceBrand;
    public String deviceModel;
    public String network;
    public String language;
    public String country;
    public String os;
    public String udid;
    public String languagePackId;
    public String firebaseToken;
    public String orgCode;
    public String personId;
    public String profileId;
    public String buildNumber;
}
