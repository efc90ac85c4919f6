/*
 * Sets the organisation image from UniversalAppMinionsManager as the icon of an ActionBar or the
 * logo of a Toolbar, falling back to a bundled drawable when no image is set. The image loads
 * through Picasso, so the bar is updated later from the target's callback. On success the bitmap
 * is scaled to a 36dp square and placed on a canvas 8dp wider, leaving a blank strip to the right
 * of the image. Both overloads share pendingTargets, which holds each anonymous target from the
 * load call until it succeeds or fails.
 */
package com.pelnobex.campusm.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.lsbuni.R
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/** Picasso holds its targets weakly; these keep the inline targets until their load ends. */
private val pendingTargets = HashSet<Target>()

fun setActionBarIcon(context: Context, actionBar: ActionBar?) {
    // A null action bar is a no-op: nothing is loaded and no icon is set.
    actionBar ?: return

    // This replaces every display flag with just title and home; the home flag is what lets the
    // icon set below be shown.
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE or ActionBar.DISPLAY_SHOW_HOME)
    if (UniversalAppMinionsManager.getMinionOrgImage() != null) {
        // The also block runs while the argument is evaluated, before into() is called, so the
        // target is already in the set even if Picasso calls back straight away from its memory
        // cache.
        Picasso.get().load(UniversalAppMinionsManager.getMinionOrgImage()).into(object : Target {
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                // Each callback removes its own target so the set does not keep finished loads.
                pendingTargets.remove(this)
                Dbg.e("ActionBarUtil", e?.message)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                pendingTargets.remove(this)
                // dp become pixels for the current screen and are truncated; at density 1.5, 36dp
                // gives 54px and the 8dp below gives 12px.
                val requiredHeight = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        36f,
                        context.resources.displayMetrics
                ).toInt()
                val extraSpace = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        8f,
                        context.resources.displayMetrics
                ).toInt()
                // A null bitmap leaves the current icon unchanged.
                bitmap?.let {
                    val scaled = Bitmap.createScaledBitmap(it, requiredHeight, requiredHeight, true)
                    // Continuing the 1.5 density example, the bitmap is 66x54: the 54px image plus
                    // a 12px strip.
                    val b = Bitmap.createBitmap(
                            scaled.width + extraSpace,
                            scaled.height,
                            Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(b)
                    // Drawing with an identity matrix puts the image at the top-left, so the extra
                    // width all ends up on the right.
                    canvas.drawBitmap(scaled, Matrix(), null)
                    actionBar.setIcon(BitmapDrawable(context.resources, b))
                }
            }
        }.also { pendingTargets.add(it) })
    } else {
        // Without an organisation image this drawable is set right away, with no load and no
        // pending target.
        actionBar.setIcon(ContextCompat.getDrawable(context, R.drawable.ab_space_between_icon_and_title_ic))
    }
}

/**
 * Works like the ActionBar overload but sets the toolbar logo and leaves the display options
 * alone; the toolbar cannot be null.
 */
fun setActionBarIcon(context: Context, toolbar: Toolbar) {
    if (UniversalAppMinionsManager.getMinionOrgImage() != null) {
        Picasso.get().load(UniversalAppMinionsManager.getMinionOrgImage()).into(object : Target {
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                pendingTargets.remove(this)
                Dbg.e("ActionBarUtil", e?.message)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                pendingTargets.remove(this)
                // 24 + 12 is 36dp, the same height the ActionBar overload uses.
                val requiredHeight = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        24f + 12f,
                        context.resources.displayMetrics
                ).toInt()
                val extraSpace = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        8f,
                        context.resources.displayMetrics
                ).toInt()
                bitmap?.let {
                    val scaled = Bitmap.createScaledBitmap(it, requiredHeight, requiredHeight, true)
                    val b = Bitmap.createBitmap(
                            scaled.width + extraSpace,
                            scaled.height,
                            Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(b)
                    canvas.drawBitmap(scaled, Matrix(), null)
                    toolbar.setLogo(BitmapDrawable(context.resources, b))
                }
            }
        }.also { pendingTargets.add(it) })
    } else {
        toolbar.setLogo(ContextCompat.getDrawable(context, R.drawable.ab_space_between_icon_and_title_ic))
    }
    // The description is set at once on both branches, before any async load has finished.
    toolbar.logoDescription = "University Logo"
}
