/*
 * Checks Android runtime permissions for an activity and, when a stored flag allows, asks the
 * hosting activity to prompt for the missing ones. The flag named by permissionKey is read through
 * SharedPreferencesHelper. When it is true and a permission is missing, the request goes to
 * FragmentHolder or GetLocalInformation, whichever the activity is, and false is returned so the
 * caller waits for the listener. When it is false, the methods only report the current grant
 * state. A list holding fine location is widened to include coarse location before checking or
 * requesting.
 */
package com.pelnobex.campusm.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.GetLocalInformation;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

import java.util.Arrays;
import java.util.HashSet;

public class PermissionsHelper {
    /**
     * Preference keys, each naming a stored boolean that decides whether a check may prompt for
     * that permission group; the audio path clears its flag after a result so later checks stop
     * prompting.
     */
    public static final String ARG_SHOULD_CHECK_STORAGE = "_shouldCheckStorage";
    public static final String ARG_SHOULD_CHECK_LOCATION = "_shouldCheckLocation";
    public static final String ARG_SHOULD_CHECK_COARSE_LOCATION = "_shouldCheckCoarseLocation";

    public static final String ARG_SHOULD_CHECK_COARSE_AND_BACKGROUND = "_shouldCheckCoarseAndBackground";
    public static final String ARG_SHOULD_CHECK_FINE_AND_BACKGROUND = "_shouldCheckFineAndBackground";
    public static final String ARG_SHOULD_CHECK_COARSE = "_shouldCheckCoarse";
    public static final String ARG_SHOULD_CHECK_BACKGROUND = "_shouldBackground";

    public static final String ARG_SHOULD_CHECK_AUDIO = "_shouldCheckAudio";

    public static final String ARG_SHOULD_CHECK_CAMERA_AND_STORAGE = "_shouldCheckCameraAndStorage";

    /**
     * Returns true only when every permission in the widened list is granted. With the key's flag
     * set and something missing, it asks the host activity to prompt, passing the rationale and
     * listener, and returns false; an activity of any other type gets no prompt but still false.
     */
    public static boolean checkMultiplePermissions(Activity activity, String[] permissions, String permissionKey, String rationale, OnPermissionRequestListener onPermissionRequestListener) {
        // Reassigned before both branches, so a list with fine location is also checked and
        // requested for coarse location.
        permissions = modifyPermissionList(permissions);
        if (SharedPreferencesHelper.getBoolean(activity, permissionKey)) {
            if (hasPermissions(activity, permissions)) {
                return true;
            } else if (activity instanceof FragmentHolder) {
                ((FragmentHolder) activity).requestPermissions(permissions, rationale, onPermissionRequestListener);
            } else if (activity instanceof GetLocalInformation) {
                ((GetLocalInformation) activity).requestPermissions(permissions, rationale, onPermissionRequestListener);
            }
            return false;
        } else {
            return hasPermissions(activity, permissions);
        }
    }


    /**
     * Single-permission form. It returns true for write-storage on API 33 and above without
     * checking grants, and true when the permission is held; otherwise it prompts only when the
     * key's flag is set, and returns false either way.
     */
    public static boolean checkPermissions(Activity activity, String permission, String permissionKey, String rationale,
                                           @Nullable OnPermissionRequestListener onPermissionRequestListener) {
        int sdk = Build.VERSION.SDK_INT;

        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && sdk >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        // The widened list is what gets requested, while the grant checks below test only the
        // single permission passed in.
        String[] permissions = modifyPermissionList(new String[]{permission});
        if (SharedPreferencesHelper.getBoolean(activity, permissionKey)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (activity instanceof FragmentHolder) {
                    // On Android 11 and above, background location is requested through the
                    // overload taking request code 0, without rationale or listener; every other
                    // permission uses the rationale form.
                    if (permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && sdk >= Build.VERSION_CODES.R) {
                        ((FragmentHolder) activity).requestPermissions(permissions, 0);
                    } else {
                        ((FragmentHolder) activity).requestPermissions(permissions, rationale, onPermissionRequestListener);
                    }
                } else if (activity instanceof GetLocalInformation) {
                    if (permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && sdk >= Build.VERSION_CODES.R) {
                        ((GetLocalInformation) activity).requestPermissions(permissions, 0);
                    } else {
                        ((GetLocalInformation) activity).requestPermissions(permissions, rationale, onPermissionRequestListener);
                    }
                }
                return false;
            } else {
                return true;
            }
        } else {
            return (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
        }


    }

    /**
     * Same grant test as the non-prompting branch of checkPermissions, including the write-storage
     * shortcut on API 33 and above, but it reads no flag and never prompts.
     */
    public static boolean checkPermissionsNoPrompt(Activity activity, String permission) {
        int sdk = Build.VERSION.SDK_INT;

        if (sdk >= Build.VERSION_CODES.TIRAMISU && permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
        return (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Stops at the first missing permission. A null activity, a null array or an empty array skips
     * the loop and yields true.
     */
    public static boolean hasPermissions(Activity context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses a set, so an existing coarse entry is not doubled: {FINE} becomes {FINE, COARSE} in set
     * order, which need not match the input order. An array without fine location is returned as
     * the same array.
     */
    public static String[] modifyPermissionList(String[] permissions) {
        if (Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            HashSet<String> permissionsSet = new HashSet<>(Arrays.asList(permissions));
            permissionsSet.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions = permissionsSet.toArray(new String[permissionsSet.size()]);
        }
        return permissions;
    }
}
