package com.pelnobex.campusm.fragment;

/** File viewer page; refreshes itself when a file dialog opened from it closes. */
public class FileViewer extends ShellPageFragment {

    public FileViewer() {
        super("Files");
    }

    public void doDialogReturn() {
        if (isAdded()) onResume();
    }
}
