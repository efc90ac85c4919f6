/*
 * Checks the photo options dialog of the report page. The camera button closes the dialog and asks
 * for permissions that include CAMERA; once they are granted, a capture intent starts, and its
 * result bitmap appears in the page's image view. The gallery button starts a pick intent on
 * external images. Permission results are delivered to the activity by hand, and the main looper
 * is idled for 300 ms before the started intent is read.
 */
package com.pelnobex.councilm.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnobex.campusm.CouncilProfile;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.councilm.fragment.ReportProblem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhotoInputDialogTest {

    @Test
    public void cameraOpensOnceBothPermissionsAreGrantedAndGalleryOpensOnStorage() throws Exception {
        cmApp app = CouncilProfile.setUp();
        FragmentHolder fh = Robolectric.buildActivity(FragmentHolder.class).setup().get();
        fh.navigate(FragmentHolder.PAGE_REPORT_IT, null);
        CouncilProfile.until(() -> fh.getSupportFragmentManager().findFragmentById(R.id.fvContent) instanceof ReportProblem);
        LinearLayout page = (LinearLayout) fh.getSupportFragmentManager().findFragmentById(R.id.fvContent).getView();
        // The page's first child opens the photo options; its second child is the image view that
        // shows the chosen photo.
        page.getChildAt(0).performClick();
        CouncilProfile.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog options = ShadowDialog.getLatestDialog();

        options.findViewById(R.id.btnCamera).performClick();
        assertFalse(options.isShowing());
        String[] asked = shadowOf(fh).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        // Granting in the shadow application and then calling onRequestPermissionsResult with
        // every entry granted covers both the system state and the activity callback.
        shadowOf(app).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        fh.onRequestPermissionsResult(shadowOf(fh).getLastRequestedPermission().requestCode, asked, granted);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent camera = shadowOf(fh).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries a 4x4 bitmap in the "data" extra, which the page shows once it
        // is received.
        Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        shadowOf(fh).receiveResult(camera, Activity.RESULT_OK, shot);
        CouncilProfile.until(() -> ((ImageView) page.getChildAt(1)).getDrawable() != null);

        page.getChildAt(0).performClick();
        // The dialog must be a new one, not the first one that was dismissed.
        CouncilProfile.until(() -> ShadowDialog.getLatestDialog() != options && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGallery).performClick();
        Intent gallery = shadowOf(fh).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
    }
}
