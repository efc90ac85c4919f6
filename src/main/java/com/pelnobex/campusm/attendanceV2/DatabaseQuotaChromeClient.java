/*
 * Web chrome client whose only change is how it answers database quota overruns.
 */
package com.pelnobex.campusm.attendanceV2;

import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

/**
 * webviewchromeclient to handle the database quota event
 *
 */
class DatabaseQuotaChromeClient extends WebChromeClient {

    /**
     * Grants a fixed 5242880 bytes (5 × 1024 × 1024) whatever the estimated size, so a database
     * needing more than that still gets only this quota.
     */
    @Override
    public void onExceededDatabaseQuota(final String url,
                                        final String databaseIdentifier,
                                        final long quota,
                                        final long estimatedDatabaseSize,
                                        final long totalQuota,
                                        final WebStorage.QuotaUpdater quotaUpdater) {
        // raise the quota to 5 MB
        quotaUpdater.updateQuota(5242880L);
    }
}
