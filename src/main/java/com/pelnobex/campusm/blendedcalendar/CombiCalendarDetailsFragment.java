/*
 * Builds its view in code: one padded TextView filled from the CalendarItem passed as a
 * serializable argument, with one line per field. Optional fields that are null are left out, and
 * without an item the text stays empty and the title is unchanged.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.calendar.CalendarItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** One event of the blended calendar: title, calendar, times, place and teacher. */
public class CombiCalendarDetailsFragment extends Fragment {
    public static final String ARG_ITEM = "calendarItem";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView tv = new TextView(getActivity());
        // 16 dp converted to pixels, e.g. at density 2.0 the padding is 32 px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        CalendarItem item = getArguments() == null ? null : (CalendarItem) getArguments().getSerializable(ARG_ITEM);
        if (item != null) {
            // Start and end share this format in the device's default locale, joined by " - " on
            // one line.
            SimpleDateFormat f = new SimpleDateFormat("EEE d MMM yyyy HH:mm", Locale.getDefault());
            StringBuilder sb = new StringBuilder();
            sb.append(item.getDesc1()).append('\n');
            if (item.getDesc2() != null) sb.append(item.getDesc2()).append('\n');
            if (item.getCalendarName() != null) sb.append(item.getCalendarName()).append('\n');
            if (item.getStart() != null) sb.append(f.format(item.getStart()));
            if (item.getEnd() != null) sb.append(" - ").append(f.format(item.getEnd()));
            // The line break is added even when neither time is known, which leaves an empty line.
            sb.append('\n');
            if (item.getLocCode() != null) sb.append(item.getLocCode()).append('\n');
            if (item.getTeacherName() != null) sb.append(item.getTeacherName());
            tv.setText(sb.toString());
            // The screen title becomes the event's first description.
            getActivity().setTitle(item.getDesc1());
        }
        return tv;
    }
}
