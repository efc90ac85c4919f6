/*
 * Holds one stored alert as a serializable value: the constructor sets every field, the getters
 * read them, and only the read flag can change afterwards, through setRead.
 */
package com.pelnobex.campusm.object;

import java.io.Serializable;

/** One alert (push message) sent to the user, as kept in the app database. */
public class Alert implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alertId;
    private String title;
    private String description;
    private String date;
    /**
     * The only field with a setter; the others keep their constructor values for the object's
     * life.
     */
    private boolean read;

    public Alert(String alertId, String title, String description, String date, boolean read) {
        this.alertId = alertId;
        this.title = title;
        this.description = description;
        this.date = date;
        this.read = read;
    }

    public String getAlertId() {
        return alertId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
