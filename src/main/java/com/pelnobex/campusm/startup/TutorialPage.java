package com.pelnobex.campusm.startup;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.cmApp;

/**
 * Shown while a new profile starts up. Once shown it releases the threads waiting on
 * cmApp.hasShowTutorialPage (they wait on the Boolean instance the field held, so that same
 * instance is locked and notified) and closes.
 */
public class TutorialPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        release();
        finish();
    }

    /** Marks the tutorial as shown and wakes every waiter. */
    public static void release() {
        Boolean before = cmApp.hasShowTutorialPage;
        if (before == null) before = Boolean.FALSE;
        synchronized (before) {
            cmApp.hasShowTutorialPage = Boolean.TRUE;
            before.notifyAll();
        }
        synchronized (Boolean.TRUE) {
            Boolean.TRUE.notifyAll();
        }
    }
}
