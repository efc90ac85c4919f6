package com.pelnobex.campusm.activity;

import android.content.Intent;

import com.pelnobex.campusm.security.BiometricActivity;

/**
 * Shows the biometric lock over the main screen. BiometricActivity records a successful unlock
 * (cmPrefs USER_AUTHENTICATION_SUCCESSFULL) and clears FragmentHolder.askForBiometricOnResume.
 */
class BiometricPromptRunnable implements Runnable {

    final FragmentHolder holder;

    BiometricPromptRunnable(FragmentHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.startActivity(new Intent(holder, BiometricActivity.class));
    }
}
