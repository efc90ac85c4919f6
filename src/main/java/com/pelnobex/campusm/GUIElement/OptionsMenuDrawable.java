package com.pelnobex.campusm.GUIElement;

import com.pelnobex.campusm.ErrorLogger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Drawable that shows an alpha-only icon, loaded from URL through a static soft-reference memory
 * cache and a file cache.
 */
public class OptionsMenuDrawable extends Drawable {
    private Bitmap bitmap;
    Context context;
    private String imageUrl;
    private File cacheDir;
    public int width;
    /**
     * Shared by all instances, keyed by URL; the GC may clear values under memory pressure.
     * Synchronized, as the loader threads write it while the UI thread reads it.
     */
    private static Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    private Runnable backgroundRunnable;
    /**
     * Runs on the UI thread after loading and picks the bitmap back up from the memory cache.
     */
    private Runnable returnLoadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // If the soft reference was cleared, get() returns null and nothing is redrawn.
                OptionsMenuDrawable.this.bitmap = OptionsMenuDrawable.cache.get(OptionsMenuDrawable.this.imageUrl).get();
                
                if (OptionsMenuDrawable.this.bitmap != null) {
                    OptionsMenuDrawable.this.invalidateSelf();
                }
            } catch(Exception exception) {
                ErrorLogger.logError(exception, "OptionsMenuDrawable : ReturnLoad : ");
            }
        }
    };
    
    public OptionsMenuDrawable(Context context1, String fileUrl) {
        this.context = context1;
        this.imageUrl = fileUrl;
        // Uses the current activity's cache directory when there is one, else the passed context.
        Context context2 = cmApp.currentActivity;
        
        this.cacheDir = Utils.GetFileCacheDir((context2 == null ? context1 : context2), "cmImageCacheDir");
        
        if(!this.cacheDir.exists()) {
            this.cacheDir.mkdirs(); // create directory if it doesn't exist
        }
        
        if (cache.containsKey(this.imageUrl) && cache.get(this.imageUrl).get() != null) { // if we currently have the image cached in our map
            this.bitmap = cache.get(this.imageUrl).get(); // get image
        }
        else {
            // The launcher icon stands in until the download finishes, reduced to alpha to match
            // loaded images.
            this.bitmap = BitmapFactory.decodeStream(context1.getResources().openRawResource(R.drawable.ic_launcher)).extractAlpha(); // decode the default photo and save only the alpha channel
            
            this.backgroundRunnable = new Runnable() { // create new thread to call loadImage()
                
                public void run() {
                    loadImage(OptionsMenuDrawable.this);
                }
            };
            // Each cache miss starts its own thread, so many drawables for one URL all download
            // it.
            new Thread(null, this.backgroundRunnable, "MagentoBackground").start();
        }
    }
    
    static void loadImage(OptionsMenuDrawable photo) {
        Bitmap bitmap = null;
        String theSearchUrl = photo.imageUrl;
        // The file name is the URL's hashCode, so two URLs with the same hash share one file.
        String key = String.valueOf(theSearchUrl.hashCode());
        File f = new File(photo.cacheDir, key);
        // The disk cache is tried first, and the network is used only if decoding fails or the
        // file is missing.
        if((bitmap = photo.decodeSampledBitmap(f)) == null) { // see if we have the file saved on the device
            try {      
                HttpURLConnection con = HttpClientGenerator.getHttpURLConnection(theSearchUrl, "GET");
                InputStream is = HttpClientGenerator.openConnectionCheckRedirects(con);
                OutputStream os = new FileOutputStream(f);
                Utils.CopyStream(is, os);
                // The stream is left open if CopyStream throws; a partial file then fails to
                // decode and is downloaded again.
                os.close();
                
                bitmap = photo.decodeSampledBitmap(f);
                
            }
            catch(Exception ex) {
                Dbg.e("OptionsMenuDrawble: getBitmap", "error openConnectionCheckRedirects: " + ex.toString());
                ex.printStackTrace();
                bitmap = null;
            }
        }
        
        if(bitmap != null) {
            // Assumes context is an Activity; any other context throws ClassCastException on this
            // background thread.
            cache.put(photo.imageUrl, new SoftReference<>(bitmap));
            ((Activity)photo.context).runOnUiThread(photo.returnLoadRunnable); // post the runnable to this activity
        }
    }
    
    /**
     * Returns an alpha-only bitmap scaled down near 32px, or null on any failure.
     */
    private Bitmap decodeSampledBitmap(File f) {
        try { // decodes file
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);
            // The new size we want to scale to
            final int REQUIRED_SIZE = 32;
            // Double the sample size for each halving that stays at or above the required size.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while(true) {
                // Example: at 200x200 the loop runs twice (100, 50), giving scale 4 (a power of two,
                // as the decoder expects).
                if(width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2).extractAlpha();
        }
        catch(Exception e) {
            Dbg.e("OptionsMenuDrawble: decodeFile", "error decoding file: " + e.toString());
        }
        return null;
    }

    @Override
    public void draw(Canvas canvas) {       
        // Centres horizontally within width; if width is unset (0), the offset goes negative and
        // the image is clipped.
        int halfWidth = (this.width - this.bitmap.getWidth()) / 2;
        
        canvas.drawColor(0);
        
        Paint p = new Paint();
        p.setColor(Color.LTGRAY);
        
        // The grey paint colours the alpha-only bitmap; the 2px top offset is fixed.
        canvas.drawBitmap(this.bitmap, (float)halfWidth, 2.0f, p);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // UNKNOWN avoids promising opacity, since the bitmap has transparent pixels.
        return PixelFormat.UNKNOWN;
    }
}
