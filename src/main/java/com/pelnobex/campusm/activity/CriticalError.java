/*
 * Shows an error screen whose title text and retry action come in as intent extras. The retry
 * view, when tapped, starts the stored action intent, so the caller decides where a retry leads.
 */
package com.pelnobex.campusm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.lsbuni.R;

/**
 * Shows a critical error title and lets the user retry by starting the supplied action intent.
 */
public class CriticalError extends AppCompatActivity {

    public static final String EXTRA_TITLE = "errorTitle";
    /**
     * Key for the Intent to start on retry. It is read as a Parcelable, so the caller must put an
     * Intent under this key.
     */
    public static final String EXTRA_ACTION = "errorAction";

    private TextView titleView;
    private TextView retryView;

    private Intent actionIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_critical_error);
        getSupportActionBar().hide();

        this.titleView = findViewById(R.id.tvTitle);
        this.retryView = findViewById(R.id.tvRetry);

        if (getIntent().getExtras() != null) {
            titleView.setText(getIntent().getExtras().getString(EXTRA_TITLE));
            actionIntent = getIntent().getExtras().getParcelable(EXTRA_ACTION);
        }

        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // actionIntent is null when the screen was started with no extras or without
                // EXTRA_ACTION; in that case tapping retry does nothing.
                if (actionIntent != null)
                    startActivity(actionIntent);
            }
        });

    }
}
