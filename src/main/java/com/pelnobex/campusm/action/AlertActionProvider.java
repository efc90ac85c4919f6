/*
 * Builds the alert view as a plain TextView each time the menu asks for one, so the count is read
 * once, at creation. Taps are passed to whatever click action the main screen has set by then.
 */
package com.pelnobex.campusm.action;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ActionProvider;

import com.pelnobex.campusm.cmApp;

/**
 * Toolbar action view for alerts: a badge with the number of unread alerts (cmApp.alertCount);
 * a tap runs the click action the main screen sets.
 */
public class AlertActionProvider extends ActionProvider {

    private final Context context;
    private View.OnClickListener clickAction;
    private TextView badge;

    public AlertActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View onCreateActionView() {
        badge = new TextView(context);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(Color.WHITE);
        // Padding is 12 dp in pixels; at density 2.0 that is 24 px, and the minimum width is four
        // times that, 96 px.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        badge.setPadding(pad, 0, pad, 0);
        badge.setMinWidth(pad * 4);
        badge.setBackgroundColor(Color.TRANSPARENT);
        int count = 0;
        // Outside a cmApp application context the badge shows 0.
        if (context.getApplicationContext() instanceof cmApp) {
            count = ((cmApp) context.getApplicationContext()).alertCount;
        }
        badge.setText("\u2709 " + count);
        badge.setContentDescription(count + " alerts");
        badge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is read at tap time, so setOnClickAction may come before or after the
                // view is built; with none set, a tap does nothing.
                if (clickAction != null) {
                    clickAction.onClick(v);
                }
            }
        });
        return badge;
    }

    public void setOnClickAction(View.OnClickListener clickAction) {
        this.clickAction = clickAction;
    }
}
