/*
 * Both public methods share read and differ only in the key looked up under "notifications". A
 * null config, or a missing section or key, gives an empty list. A parse error also empties the
 * list, so callers get all the reminders or none.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the reminder settings of the attendance config, in their configured order (the index is
 * the reminder's notificationType): {"notifications":{"student":[{title,message,padding}],"staff":[..]}}.
 */
public class NotificationJSONParser {

    public List<NotificationDataModel> extractNotificationSettingsForStudent(String config) {
        return read(config, "student");
    }

    public ArrayList<NotificationDataModel> extractNotificationSettingsForLecturer(String config) {
        return read(config, "staff");
    }

    private static ArrayList<NotificationDataModel> read(String config, String key) {
        ArrayList<NotificationDataModel> list = new ArrayList<>();
        // A null config yields an empty list rather than an exception.
        if (config == null) return list;
        try {
            JSONObject notifications = new JSONObject(config).optJSONObject("notifications");
            JSONArray array = notifications == null ? null : notifications.optJSONArray(key);
            if (array == null) return list;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Missing fields fall back to an empty title or message and a padding of 0.
                list.add(new NotificationDataModel(item.optString("title", ""),
                        item.optString("message", ""), item.optInt("padding", 0)));
            }
        } catch (Exception e) {
            // Dropping entries already read keeps the result all or nothing, so list indices still
            // match the configured reminder types.
            list.clear();
        }
        return list;
    }
}
