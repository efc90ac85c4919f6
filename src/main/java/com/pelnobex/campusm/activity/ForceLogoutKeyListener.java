package com.pelnobex.campusm.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Keeps the forced-logout dialog up: the back key is swallowed. */
class ForceLogoutKeyListener implements DialogInterface.OnKeyListener {

    final FragmentHolder holder;

    ForceLogoutKeyListener(FragmentHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
