/*
 * Builds its layout in code: a vertical LinearLayout with an add-photo button above an ImageView.
 * The button opens PhotoInputDialog under this fragment's child fragment manager, and the chosen
 * photo is shown in the ImageView.
 */
package com.pelnobex.councilm.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.PhotoInputDialog;

/**
 * Report-it page: lets the user attach a photo (camera or gallery, behind the permission checks of
 * PhotoInputDialog) and shows it.
 */
public class ReportProblem extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final ImageView photo = new ImageView(getActivity());
        // Lets the ImageView adjust its bounds so the photo keeps its aspect ratio.
        photo.setAdjustViewBounds(true);
        Button add = new Button(getActivity());
        add.setText(DataHelper.getDatabaseString(getString(R.string.lp_add_photo)));
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoInputDialog.show(getChildFragmentManager(), new PhotoInputDialog.OnPhotoSelectedListener() {
                    @Override
                    public void onPhotoSelected(Uri uri, Bitmap bitmap) {
                        // The URI is preferred; the bitmap is only used when the listener gets a
                        // null URI.
                        if (uri != null) photo.setImageURI(uri);
                        else photo.setImageBitmap(bitmap);
                    }
                });
            }
        });
        // Adding order sets the stacking: button first, photo below it.
        layout.addView(add);
        layout.addView(photo);
        return layout;
    }
}
