package com.pelnobex.councilm.helper;

/**
 * Told by FlowServicePushNotifications once a new address has been chosen for a flow.
 */
public interface DialogCallback {
    void setPostcode();
}
