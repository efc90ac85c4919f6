/*
 * Shows a dialog titled with another app's name that offers to open a store link, with a Cancel
 * button that just closes it; when no link is given, no OK button is added, so the dialog only
 * informs.
 */
package com.pelnobex.campusm.object;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

/** When another app cannot be opened: offers to open its store page. */
public class LaunchExternalAppHelper {

    public static void showRedirectDialog(final Activity activity, String appName, final String storeUrl) {
        // A null name becomes empty so both the title and the formatted message still build.
        String name = appName != null ? appName : "";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(name)
                .setMessage(activity.getString(R.string.shell_open_app_store, name))
                .setNegativeButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_Cancel)), null);
        if (storeUrl != null && !storeUrl.isEmpty()) {
            builder.setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Any failure to start a viewer for the link, such as no app able to
                        // handle it, is swallowed and the dialog simply closes.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                    } catch (Exception ignored) {
                    }
                }
            });
        }
        builder.show();
    }
}
