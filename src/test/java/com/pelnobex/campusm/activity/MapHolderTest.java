/*
 * Builds MapHolder twice and inspects the TouchMap fragment's ImageView. With no extras it shows
 * the launcher icon. With a mapImage extra naming a 300×200 PNG written to a temporary file, it
 * shows that image decoded at full size, and a one-finger drag moves the image matrix by the drag
 * distance.
 */
package com.pelnobex.campusm.activity;

import static com.pelnobex.campusm.activity.FragmentHolderTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelnobex.campusm.fragment.TouchMap;
import com.pelnobex.campusm.lsbuni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** MapHolder under the host's native graphics, as the app starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the image decoded as the device decodes it
public class MapHolderTest {

    @Test
    public void mapHolderShowsTheMapImageThatADragMoves() throws Exception {
        MapHolder holder = Robolectric.buildActivity(MapHolder.class).setup().get();
        idle();
        // The fragment container holds a TouchMap, and its view is an ImageView.
        assertTrue(holder.getSupportFragmentManager().findFragmentById(R.id.fvFragment) instanceof TouchMap);
        ImageView placeholder = (ImageView) holder.getSupportFragmentManager().findFragmentById(R.id.fvFragment).getView();
        assertEquals(R.drawable.ic_launcher, shadowOf(placeholder.getDrawable()).getCreatedFromResId());

        File map = File.createTempFile("map", ".png");
        // The host's image library writes a real black PNG, which the native graphics mode then
        // decodes as a device would.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", map);
        holder = Robolectric.buildActivity(MapHolder.class, new Intent().putExtra("mapImage", map.getPath())).setup().get();
        idle();
        ImageView image = (ImageView) holder.getSupportFragmentManager().findFragmentById(R.id.fvFragment).getView();
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // A press at (100,100) and a move to (150,125) is a drag of 50 pixels across and 25 down.
        // The matrix translation must equal exactly that, which means it started at 0,0.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 125, 0));
        float[] at = new float[9];
        image.getImageMatrix().getValues(at);
        assertEquals(50f, at[Matrix.MTRANS_X], 0.01f);
        assertEquals(25f, at[Matrix.MTRANS_Y], 0.01f);
    }
}
