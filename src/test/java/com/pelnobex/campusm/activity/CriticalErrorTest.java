/*
 * Starts CriticalError with a title and a retry intent as extras. It then checks that the title
 * view shows that title and that tapping retry starts an activity carrying the retry intent's
 * data.
 */
package com.pelnobex.campusm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.pelnobex.campusm.lsbuni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CriticalErrorTest {

    @Test
    public void showsTitleAndRetryStartsTheAction() {
        Intent action = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/retry"));
        Intent start = new Intent(Intent.ACTION_MAIN)
                .setClassName("com.pelnobex.campusm.lsbuni", CriticalError.class.getName())
                .putExtra(CriticalError.EXTRA_TITLE, "Server unavailable")
                .putExtra(CriticalError.EXTRA_ACTION, action);
        CriticalError activity = Robolectric.buildActivity(CriticalError.class, start).setup().get();

        assertEquals("Server unavailable", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        activity.findViewById(R.id.tvRetry).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Comparing the data URI checks that retry relaunches the given action rather than some
        // other screen.
        assertEquals(action.getData(), started.getData());
    }
}
