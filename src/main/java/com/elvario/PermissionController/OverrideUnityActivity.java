package com.elvario.PermissionController;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Started by PermissionController.requestPermission once its dialog is confirmed. Asks Android for
 * the permission named in the "PERMISSION_NAME" extra and, once the user has answered either way,
 * sets PermissionController.f_state to 1 and closes. Unity then reads the outcome with
 * hasPermission.
 */
public class OverrideUnityActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String permissionName = getIntent().getStringExtra("PERMISSION_NAME");
        ActivityCompat.requestPermissions(this, new String[]{permissionName}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionController.f_state = 1;
        finish();
    }
}
