package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads a remote image into a view, scaled down to at most the given size (Picasso caches it).
 */
public class ImageLoader {

    private final int requiredSize;

    public ImageLoader(Context context, int requiredSize) {
        this.requiredSize = requiredSize;
    }

    public void DisplayImage(String url, Activity activity, ImageView imageView) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Picasso.get().load(url).resize(requiredSize, 0).onlyScaleDown().into(imageView);
    }
}
