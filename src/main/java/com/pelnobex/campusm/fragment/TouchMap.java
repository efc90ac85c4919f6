/*
 * Builds an ImageView drawn through one shared Matrix, and one touch listener drives both
 * pinch-zoom and drag. The image path comes from the argument "mapImage", then the activity intent
 * extra of the same name, then falls back to the launcher icon. Every event first goes to the
 * ScaleGestureDetector, and a move pans the image only when no scale is in progress.
 */
package com.pelnobex.campusm.fragment;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.lsbuni.R;

/**
 * A map image that can be dragged and pinch-zoomed (hosted by MapHolder). The image is the
 * argument "mapImage" (a file path) when given, else the app icon as a placeholder.
 */
public class TouchMap extends Fragment {

    /**
     * Accumulates every zoom and pan. Changes are post-applied, so each zoom happens about the
     * current on-screen finger focus.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Last pointer position in view pixels. It is reset on ACTION_DOWN so that a new drag does not
     * jump by the gap from the previous one.
     */
    private float lastX, lastY;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ImageView image = new ImageView(inflater.getContext());
        // Only the MATRIX scale type makes the ImageView draw with setImageMatrix.
        image.setScaleType(ImageView.ScaleType.MATRIX);
        String path = getArguments() != null ? getArguments().getString("mapImage") : null;
        if (path == null && getActivity() != null) path = getActivity().getIntent().getStringExtra("mapImage");
        if (path != null) {
            // decodeFile returns null for a file it cannot decode, which leaves the view empty
            // instead of showing the icon.
            image.setImageBitmap(android.graphics.BitmapFactory.decodeFile(path));
        } else {
            image.setImageResource(R.drawable.ic_launcher);
        }
        final ScaleGestureDetector scale = new ScaleGestureDetector(inflater.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        // Example: factor 1.1 with focus (200, 300) scales by 10% about that
                        // point, so the content under the fingers stays in place.
                        matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                        image.setImageMatrix(matrix);
                        return true;
                    }
                });
        image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                scale.onTouchEvent(e);
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    lastX = e.getX();
                    lastY = e.getY();
                } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !scale.isInProgress()) {
                    // Example: moving from (100, 100) to (130, 90) shifts the image 30 px right
                    // and 10 px up.
                    matrix.postTranslate(e.getX() - lastX, e.getY() - lastY);
                    image.setImageMatrix(matrix);
                    lastX = e.getX();
                    lastY = e.getY();
                }
                // Returning true claims the gesture, so later MOVE events keep arriving.
                return true;
            }
        });
        return image;
    }
}
