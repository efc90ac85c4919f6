package com.pelnobex.campusm.dialog;

/** Closes the share dialog once the app share chooser has been started. */
class AppShareDoneRunnable implements Runnable {
    private final ShareDialog dialog;

    AppShareDoneRunnable(ShareDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (dialog.getFragmentManager() != null) dialog.dismissAllowingStateLoss();
    }
}
