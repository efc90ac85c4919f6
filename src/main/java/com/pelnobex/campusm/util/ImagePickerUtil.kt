/*
 * Launches the camera and turns a returned picture into a JavaScript URL for a web page.
 * startCameraIntent copies the action's extras into the capture intent. onImagePickerResult reads
 * the callback name from the returned extras, decodes the picture on a worker thread and shrinks
 * it with scale. It then hands the finished URL to the caller on the UI thread.
 */
package com.pelnobex.campusm.util

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import com.pelnobex.campusm.activity.FragmentHolder
import java.io.ByteArrayOutputStream

/**
 * Camera / gallery picture for a web page (action type 9/1). The picture comes back through
 * FragmentHolder.onActivityResult (request 30 camera, 40 gallery) with the action's extras in
 * FragmentHolder.EXTRA_IMAGE_PARAM_BUNDLE, and [onImagePickerResult] makes the page call:
 * cb("success", "data:image/jpeg;base64,...") or cb("error").
 */
object ImagePickerUtil {
    const val REQUEST_TAKE_PICTURE = 30
    const val REQUEST_USE_EXISTING = 40
    private const val MAX_SIDE = 1024

    fun startCameraIntent(activity: Activity, extras: Bundle?) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A copy of the bundle goes into the intent, not the caller's own instance.
        if (extras != null) intent.putExtra(FragmentHolder.EXTRA_IMAGE_PARAM_BUNDLE, Bundle(extras))
        try {
            activity.startActivityForResult(intent, REQUEST_TAKE_PICTURE)
        } catch (ex: Exception) {
            android.widget.Toast.makeText(activity, ex.toString(), android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    fun onImagePickerResult(activity: Activity, data: Intent?, shouldReuseExisting: Boolean, callback: (String?) -> Unit) {
        val params = data?.getBundleExtra(FragmentHolder.EXTRA_IMAGE_PARAM_BUNDLE)
        // "cb" is preferred over "callback"; with neither, the caller gets null at once and no
        // worker thread starts.
        val cb = params?.getString("cb") ?: params?.getString("callback")
        if (cb == null) {
            callback(null)
            return
        }
        Thread {
            val bitmap: Bitmap? = try {
                // A gallery pick is read from its content URI, while a camera result carries its
                // bitmap under the "data" extra.
                if (shouldReuseExisting) {
                    data?.data?.let { uri ->
                        activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    }
                } else {
                    @Suppress("DEPRECATION")
                    data?.extras?.get("data") as? Bitmap
                }
            } catch (ex: Exception) {
                // Any read or decode failure becomes a null bitmap, which leads to the "error"
                // call.
                null
            }
            val url = if (bitmap != null) {
                val scaled = scale(bitmap)
                val out = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
                // NO_WRAP keeps the Base64 on one line, so the data URL stays inside a single
                // JavaScript string literal.
                val b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                "javascript:$cb(\"success\",\"data:image/jpeg;base64,$b64\")"
            } else {
                "javascript:$cb(\"error\")"
            }
            // The callback always runs on the UI thread, whatever the outcome.
            activity.runOnUiThread { callback(url) }
        }.start()
    }

    private fun scale(bitmap: Bitmap): Bitmap {
        val side = maxOf(bitmap.width, bitmap.height)
        if (side <= MAX_SIDE) return bitmap
        // The aspect ratio is kept: a 4000x3000 picture gives f = 0.256 and becomes 1024x768.
        val f = MAX_SIDE.toFloat() / side
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * f).toInt(), (bitmap.height * f).toInt(), true)
    }
}
