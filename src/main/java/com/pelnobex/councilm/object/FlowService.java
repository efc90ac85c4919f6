package com.pelnobex.councilm.object;

/**
 * One service of a startup flow (e.g. bin-collection or school alerts): the URL of its look-up
 * service with the HTTP credentials for it, and whether the user has it switched on.
 */
public class FlowService {

    private final String serviceId;
    private final String serviceURL;
    private final String httpUsername;
    private final String httpPassword;
    private boolean on;

    public FlowService(String serviceId, String serviceURL, String httpUsername, String httpPassword, boolean on) {
        this.serviceId = serviceId;
        this.serviceURL = serviceURL;
        this.httpUsername = httpUsername;
        this.httpPassword = httpPassword;
        this.on = on;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceURL() {
        return serviceURL;
    }

    public String getHttpUsername() {
        return httpUsername;
    }

    public String getHttpPassword() {
        return httpPassword;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
