/*
 * Handles the reply to the OAuth calendar request made by CalendarSelect. A reply carrying a
 * returnStatus only posts status runnables, with an extra one for "Not authorised" or "password is
 * empty" errors. Otherwise calViews, a list of view maps or a single "vitem" map, is turned into
 * rows that are stored in the database, replace the page's list and get the blended entry under
 * the usual rule, after which a runnable is posted to the page's handler. When the server asks for
 * re-authentication, a new OAuthHelper is wired to the page as both login and refresh listener, so
 * a successful sign-in or refresh reruns loadCalendars.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarFragment;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.timetable.services.TTWebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

class OAuthCalendarListener extends TTWebServiceListener {
    final CalendarSelect calendarSelect;
    /**
     * The user the token was looked up for; re-authentication is requested for this same user.
     */
    final String userId;

    OAuthCalendarListener(CalendarSelect select, String userId) {
        super();
        this.calendarSelect = select;
        this.userId = userId;
    }

    @Override
    public void finishedParsingData(@Nullable Map<String, ?> map, Bundle extraBundle) {
        // A returnStatus takes the place of data: nothing is parsed or stored, and the page's list
        // is left untouched.
        if (map.get("returnStatus") != null) {
            calendarSelect.handler.post(new OAuthReturnStatusRunnable(this));
            HashMap returnStatus = (HashMap)map.get("returnStatus");
            if(returnStatus.get("type").equals("E")) {
                HashMap authMap = (HashMap)map.get("returnStatus");
                if(authMap.get("desc").equals("Not authorised") || authMap.get("desc").equals("password is empty")) {
                    calendarSelect.handler.post(new OAuthNotAuthorisedRunnable(this));
                }
            }

        } else {
            // Same two shapes as the page's other listeners: a list with one map per view, or a
            // map whose "vitem" entry is the only view.
            Object calendarViewMapOrArray = ((HashMap)map.get("calendarViewsResponse")).get("calViews");
            ArrayList calendarViewArray = new ArrayList();
            CalendarRootPageData calendarRootPage;
            HashMap calendarViewMap;
            if(calendarViewMapOrArray instanceof ArrayList) {
                ArrayList calViews = (ArrayList)calendarViewMapOrArray;

                for(int i = 0; i < calViews.size(); ++i) {
                    calendarViewMap = (HashMap)calViews.get(i);
                    calendarRootPage = new CalendarRootPageData();
                    calendarRootPage.setOrder((String)calendarViewMap.get("order"));
                    calendarRootPage.setDesc((String)calendarViewMap.get("desc"));
                    calendarRootPage.setCalType((String)calendarViewMap.get("calType"));
                    calendarViewArray.add(calendarRootPage);
                }
            } else {
                calendarViewMap = (HashMap)((HashMap)calendarViewMapOrArray).get("vitem");
                calendarRootPage = new CalendarRootPageData();
                calendarRootPage.setOrder((String)calendarViewMap.get("order"));
                calendarRootPage.setDesc((String)calendarViewMap.get("desc"));
                calendarRootPage.setCalType((String)calendarViewMap.get("calType"));
                calendarViewArray.add(calendarRootPage);
            }

            // The list is cleared and filled on this callback's thread; only the adapter refresh
            // is posted to the handler.
            calendarSelect.calendarRoots.clear();
            Iterator iterator = calendarViewArray.iterator();

            while(iterator.hasNext()) {
                CalendarRootPageData data = (CalendarRootPageData)iterator.next();
                calendarSelect.app.getDataHelper().insertCalendarValue(data.getOrder(), data.getDesc(), data.getCalType(), calendarSelect.app.profileId);
                calendarSelect.calendarRoots.add(data);
            }

            // Marks the fetch as done, so later loads in this run read the stored rows.
            calendarSelect.app.calendarLUD = System.currentTimeMillis();
            // The blended entry is added after the database writes, so it is never stored, and
            // only when there are at least two real views.
            if(calendarSelect.calendarRoots.size() > 1 && calendarSelect.app.startupData.containsKey("showBlendedViewInCalendar") && calendarSelect.app.startupData.get("showBlendedViewInCalendar") != null && calendarSelect.app.startupData.get("showBlendedViewInCalendar").equals("Y")) {
                CalendarRootPageData blendedView = new CalendarRootPageData();
                blendedView.setOrder("");
                blendedView.setDesc(DataHelper.getDatabaseString(calendarSelect.app.getString(R.string.lp_blendedView)));
                blendedView.setCalType(CombiCalendarFragment.BLENDED_CAL_TYPE);
                calendarSelect.calendarRoots.add(blendedView);
            }

            // The list changes are shown on the UI thread by the loaded runnable, posted through the
            // page's handler, as the page may have left its activity by now.
            calendarSelect.handler.post(new OAuthCalendarsLoadedRunnable(this));
        }

    }

    @Override
    public void handleError(String error, String errorDetail) {
        Dbg.v("OAuth", error);
        // The list is emptied before the error runnable is posted, so the page shows no stale
        // views after a failure.
        calendarSelect.calendarRoots.clear();
        calendarSelect.handler.post(new OAuthCalendarErrorRunnable(this, error));
    }

    @Override
    public void onReauthRequired() {
        // A fresh helper is created on each re-authentication request and stored on the page,
        // where authComplete later uses it to exchange the sign-in code.
        calendarSelect.oAuthHelper = new OAuthHelper();
        calendarSelect.oAuthHelper.loginListener = calendarSelect;
        calendarSelect.oAuthHelper.refreshListener = calendarSelect;
        calendarSelect.oAuthHelper.doReauthentication(userId, true, calendarSelect.getActivity());
    }
}
