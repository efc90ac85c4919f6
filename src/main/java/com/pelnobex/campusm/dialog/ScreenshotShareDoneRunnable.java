package com.pelnobex.campusm.dialog;

/** Closes the share dialog once the screenshot share has been started (or has failed). */
class ScreenshotShareDoneRunnable implements Runnable {
    private final ShareDialog dialog;

    ScreenshotShareDoneRunnable(ShareDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (dialog.getFragmentManager() != null) dialog.dismissAllowingStateLoss();
    }
}
