package com.pelnobex.campusm.control;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's text view, used by the layouts for their texts.
 */
public class TextView extends androidx.appcompat.widget.AppCompatTextView {

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
