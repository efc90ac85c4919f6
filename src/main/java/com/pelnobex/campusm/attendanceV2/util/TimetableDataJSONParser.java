/*
 * Both getters share read and differ only in the key under "timetables". A null config, a missing
 * section or key, an empty name, or JSON that cannot be parsed all give null, so callers need only
 * a null check.
 */
package com.pelnobex.campusm.attendanceV2.util;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Reads the timetable (calendar) names of the attendance config:
 * {"timetables":{"student":"..","staff":".."}}.
 */
public class TimetableDataJSONParser {

    @Nullable
    public String getStudentTimetableName(String config) {
        return read(config, "student");
    }

    @Nullable
    public String getStaffTimetableName(String config) {
        return read(config, "staff");
    }

    @Nullable
    private static String read(String config, String key) {
        if (config == null) return null;
        try {
            JSONObject timetables = new JSONObject(config).optJSONObject("timetables");
            if (timetables == null) return null;
            String name = timetables.optString(key, "");
            // An empty string counts as no name, e.g. {"timetables":{"staff":""}} gives null for
            // staff.
            return name.isEmpty() ? null : name;
        } catch (Exception e) {
            return null;
        }
    }
}
