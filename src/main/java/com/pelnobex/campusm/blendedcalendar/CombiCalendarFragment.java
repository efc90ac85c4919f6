/*
 * Shows the events of the stored calendar views as one list sorted by start time. onCreateView
 * builds the list and starts a background thread that runs load, then posts the result to the main
 * thread. There, events and the row texts are refilled together, so a row's position indexes its
 * event. load sends one calendarEvents request per matching stored view and turns each returned
 * calitem into a CalendarItem given that view's desc. Tapping a row hands its event to the details
 * page through FragmentHolder.navigate.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The blended calendar: the events of every stored calendar view, fetched from the calendarEvents
 * service and listed by start time. A tap opens the event's details.
 */
public class CombiCalendarFragment extends Fragment {

    /** The calType of the blended row CalendarSelect adds. */
    public static final String BLENDED_CAL_TYPE = "RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh";
    /**
     * Events in list order. The click handler reads events.get(position), so this list must stay
     * index-aligned with rows.
     */
    private final ArrayList<CalendarItem> events = new ArrayList<>();
    /**
     * Row texts the adapter shows. They are rebuilt only on the main thread, right after events,
     * and followed by notifyDataSetChanged.
     */
    private final ArrayList<String> rows = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calendar_select, container, false);
        ListView list = v.findViewById(R.id.listView);
        ProgressBar progress = v.findViewById(R.id.pbLoading);
        // The adapter wraps rows itself, so refilling that list and notifying is enough to update
        // the view.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, view, position, id) -> {
            Bundle b = new Bundle();
            b.putSerializable(CombiCalendarDetailsFragment.ARG_ITEM, events.get(position));
            ((FragmentHolder) getActivity()).navigate(FragmentHolder.PAGE_COMBI_CALENDAR_DETAIL, b);
        });
        final cmApp app = (cmApp) getActivity().getApplication();
        // A desc argument, when present, becomes the activity title; otherwise the title is left
        // as it was.
        String title = getArguments() != null ? getArguments().getString("desc") : null;
        if (title != null) getActivity().setTitle(title);
        progress.setVisibility(View.VISIBLE);
        // Handler on the main looper, so the loaded list reaches the lists and views only on the
        // UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The network calls of load run on this worker thread. A missing calType argument
            // means every stored view.
            final ArrayList<CalendarItem> loaded = load(app, getArguments() != null ? getArguments().getString("calType") : null);
            handler.post(() -> {
                // The fragment may have left its activity while loading; the result is then
                // dropped and no view is touched.
                if (getActivity() == null) return;
                events.clear();
                events.addAll(loaded);
                rows.clear();
                // Example: an event starting Monday 15 January at 09:00 with desc1 Lecture and
                // locCode B101 gives "Mon 15 Jan 09:00  Lecture (B101)". Day and month names
                // follow the device locale.
                SimpleDateFormat f = new SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault());
                for (CalendarItem c : events) {
                    rows.add((c.getStart() != null ? f.format(c.getStart()) + "  " : "") + c.getDesc1()
                            + (c.getLocCode() != null ? " (" + c.getLocCode() + ")" : ""));
                }
                adapter.notifyDataSetChanged();
                progress.setVisibility(View.GONE);
            });
        }, "combiCalendar").start();
        // Records one page hit in the local insight store for a later upload.
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Blended Calendar");
        return v;
    }

    /** The events of the stored view of this calType, or of every stored view (blended, or no calType). */
    private static ArrayList<CalendarItem> load(cmApp app, String calType) {
        ArrayList<CalendarItem> result = new ArrayList<>();
        HashMap<String, String> credentials = app.getCredentialsForService("CAL");
        // Blended when no calType came or it equals BLENDED_CAL_TYPE; otherwise only views with an
        // equal calType are requested.
        boolean blended = calType == null || calType.equals(BLENDED_CAL_TYPE);
        for (CalendarRootPageData root : app.getDataHelper().getCalendarRootData(app.profileId)) {
            if (!blended && !calType.equals(root.getCalType())) continue;
            Document doc = ServiceConnect.newRequest("calendarEvents");
            // Without stored CAL credentials, the person id is sent as the username and the
            // password is empty.
            NetworkHelper.createdom4jElementWithContent(doc.getRootElement(), "username", credentials != null ? credentials.get("username") : app.personId);
            NetworkHelper.createdom4jElementWithContent(doc.getRootElement(), "password", credentials != null ? credentials.get("password") : "");
            NetworkHelper.createdom4jElementWithContent(doc.getRootElement(), "calType", root.getCalType());
            ServiceConnect connect = new ServiceConnect(app, app.defaults.getProperty("baseURL") + "/calendarEvents");
            connect.dom4jpayload = doc;
            // several calitems: the answer's root holds only them, parsed as a list
            Object items = connect.callService().get("calendarEventsResponse");
            // A single calitem arrives as one map rather than a list and is wrapped below. A null
            // answer or any other shape leaves list empty, so that view adds no events.
            if (items instanceof HashMap) items = ((HashMap<?, ?>) items).get("calitem");
            ArrayList<Object> list = new ArrayList<>();
            if (items instanceof ArrayList) list.addAll((ArrayList<?>) items);
            else if (items instanceof HashMap) list.add(items);
            for (Object o : list) {
                CalendarItem item = new CalendarItem();
                // The view's desc is passed along with the event's fields, so the merged list
                // keeps track of each event's calendar.
                item.setCalendarItemDetails((HashMap<String, String>) o, root.getDesc());
                result.add(item);
            }
        }
        // Events without a start compare equal to every event. List.sort is stable, so such events
        // keep much of their fetched order.
        result.sort((a, b) -> a.getStart() == null || b.getStart() == null ? 0 : a.getStart().compareTo(b.getStart()));
        return result;
    }
}
