package com.pelnobex.councilm.object;

/**
 * A beacon (uuid / major / minor) placed at a map position, identified by its position code.
 */
public class LocationBeacon {

    private final String uuid;
    private final String major;
    private final String minor;
    private final String posCode;

    public LocationBeacon(String uuid, String major, String minor, String posCode) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.posCode = posCode;
    }

    public String getPosCode() {
        return posCode;
    }
}
