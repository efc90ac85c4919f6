package com.pelnobex.campusm.blendedcalendar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers for the blended calendar. */
public class CombiCalendarHelper {
    private static final Pattern OFFSET = Pattern.compile("(Z|[+-]\\d{2}:?\\d{2})$");

    /**
     * The zone offset, in milliseconds, at the end of a server time stamp such as
     * 2024-01-15T09:00:00.000+01:00 (0 for Z or for a stamp without an offset).
     */
    public static long getOffsetFromString(String stamp) {
        if (stamp == null) return 0L;
        Matcher m = OFFSET.matcher(stamp.trim());
        if (!m.find() || m.group(1).equals("Z")) return 0L;
        String o = m.group(1).replace(":", "");
        int sign = o.charAt(0) == '-' ? -1 : 1;
        int hours = Integer.parseInt(o.substring(1, 3));
        int minutes = Integer.parseInt(o.substring(3, 5));
        return sign * (hours * 3600000L + minutes * 60000L);
    }
}
