package com.pelnobex.campusm.listener;

/** Told the outcome of a permission request made through FragmentHolder.requestPermissions. */
public abstract class OnPermissionRequestListener {
    public abstract void onRequestPermissionsResult(String[] permissions, int[] grantResults);
}
