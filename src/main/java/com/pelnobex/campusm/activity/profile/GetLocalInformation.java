package com.pelnobex.campusm.activity.profile;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.pelnobex.campusm.listener.OnPermissionRequestListener;

/**
 * ADDRESS groups (extras profileGroupIndex, subtype): the group's profiles are offered on
 * AvailableProfile, where a tap sets the profile up as a guest.
 */
public class GetLocalInformation extends AppCompatActivity {

    private static final int PERMISSION_REQUEST = 7;
    private OnPermissionRequestListener permissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, AvailableProfile.class);
        intent.putExtra("profileGroupIndex", getIntent().getIntExtra("profileGroupIndex", 0));
        startActivity(intent);
        finish();
    }

    /** Asks for the permissions; the listener gets the answer (PermissionsHelper calls this). */
    public void requestPermissions(String[] permissions, String rationale, OnPermissionRequestListener listener) {
        permissionListener = listener;
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST && permissionListener != null) {
            permissionListener.onRequestPermissionsResult(permissions, grantResults);
        }
    }
}
