package com.pelnobex.campusm.activity;

import com.microsoft.appcenter.crashes.AbstractCrashesListener;

/**
 * Crash-report listener of the main screen; the defaults of AbstractCrashesListener send every
 * report (reports are only on when bool hockeyAppCrashReportsEnabled is true).
 */
class CrashListener extends AbstractCrashesListener {

    final FragmentHolder holder;

    CrashListener(FragmentHolder holder) {
        this.holder = holder;
    }
}
