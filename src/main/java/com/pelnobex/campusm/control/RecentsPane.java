package com.pelnobex.campusm.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * The main screen's sliding pane: the recents menu lies under the content and is revealed by a
 * swipe. Sliding can be switched off (setSlidingEnabled) while a page needs the gesture itself.
 */
public class RecentsPane extends SlidingPaneLayout {

    private boolean slidingEnabled = true;

    public RecentsPane(Context context) {
        super(context);
    }

    public RecentsPane(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecentsPane(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSlidingEnabled(boolean enabled) {
        this.slidingEnabled = enabled;
        if (!enabled && isOpen()) {
            closePane();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled && !isOpen()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled && !isOpen()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
