/*
 * Turns a toolbar tap into a zxing scan intent started for a result from the main screen, so the
 * scan comes back to the holder under its touchpoint request code.
 */
package com.pelnobex.campusm;

import android.content.Intent;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.pelnobex.campusm.activity.FragmentHolder;

/** The toolbar "Scan" button: opens the QR scanner for a touchpoint code (result request 900). */
public class QRButtonActioner implements View.OnClickListener {

    private final FragmentHolder holder;

    public QRButtonActioner(FragmentHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // Any failure to build or start the scan intent is only logged, and the tap then does
        // nothing.
        try {
            Intent intent = new IntentIntegrator(holder).createScanIntent();
            holder.startActivityForResult(intent, FragmentHolder.TOUCHPOINT_QR_REQUEST_CODE);
        } catch (Exception ex) {
            Dbg.e("QRButtonActioner", "cannot start the scanner: " + ex);
        }
    }
}
