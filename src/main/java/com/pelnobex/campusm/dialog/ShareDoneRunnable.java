package com.pelnobex.campusm.dialog;

/** Closes the share dialog once the share chooser has been started (or the screenshot share has failed). */
class ShareDoneRunnable implements Runnable {
    private final ShareDialog dialog;

    ShareDoneRunnable(ShareDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (dialog.getFragmentManager() != null) dialog.dismissAllowingStateLoss();
    }
}
