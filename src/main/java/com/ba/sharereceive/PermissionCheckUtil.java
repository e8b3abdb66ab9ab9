/*
 * Asks the user for read access to external storage only when it is not yet granted, without
 * waiting for or reporting the answer.
 */
package com.ba.sharereceive;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionCheckUtil {

    public static void checkStoragePermission(Activity context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives later through the activity's onRequestPermissionsResult under
            // request code 100.
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    100);
        }
    }
}
