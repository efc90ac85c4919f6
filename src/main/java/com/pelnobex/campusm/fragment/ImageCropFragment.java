package com.pelnobex.campusm.fragment;

/** Page "Crop image" of the main screen. */
public class ImageCropFragment extends ShellPageFragment {

    public ImageCropFragment() {
        super("Crop image");
    }
}
