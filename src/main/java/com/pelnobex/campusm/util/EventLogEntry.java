package com.pelnobex.campusm.util;

/**
 * One queued debug log event; its String fields are sent by name, deleteFlag marks it as sent.
 */
public class EventLogEntry {
    public String tag;
    public String name;
    public String description;
    public String eventPayload;
    public String startupTimeLastUpdated;
    public String currentLocation;
    public String rolesLastUpdated;
    public String profilesLastUpdated;
    public String cmauthToken;
    public String beaconIds;
    public String userAgent;
    public String logLevel;
    public String clientTimestamp;
    public String hash;
    public String clientSessionId;
    public boolean deleteFlag;
}
