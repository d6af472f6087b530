/*
 * Entry screen that checks two permissions each time it resumes and, once both are held, starts
 * CheckWifiForegroundService, shows a toast and sends its task to the back. The usage-stats check
 * runs first and, when it is missing, shows a dialog whose OK closes the activity; the
 * notification check, needed only from Android 13, shows a dialog whose OK starts the system
 * request, and onRequestPermissionsResult either lets the next onResume go ahead or closes the
 * activity.
 */
package org.telbenor.wearbatterywifihelper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import androidx.core.app.ActivityCompat;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // check permission has been granted
        if( hasPackageStatsPermissionBeenGranted() && hasNotificationPermissionBeenGranted() ){
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName("org.telbenor.wearbatterywifihelper", "org.telbenor.wearbatterywifihelper.CheckWifiForegroundService" ));
            startForegroundService(serviceIntent);
            Toast.makeText(this,"Check notifications",Toast.LENGTH_LONG).show();
            // The results arrive in the service's notification, so the activity moves out of the
            // way instead of staying on screen.
            moveTaskToBack(true);
        }
    }

    public boolean hasPackageStatsPermissionBeenGranted() {

        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);

        // noteOpNoThrow returns a mode instead of throwing when the op is denied.
        int mode = appOps.noteOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), getPackageName());

        boolean granted;
        // MODE_DEFAULT leaves the decision to the normal permission check, so the manifest
        // permission decides; any mode other than DEFAULT or ALLOWED counts as denied.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            int result = checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS);
            granted = (result == PackageManager.PERMISSION_GRANTED);
        }
        else if (mode == AppOpsManager.MODE_ALLOWED) {
            granted = true;
        }
        else {
            granted = false;
        }

        if(granted) {
            return granted;
        }else{
            // tell the user how to grant the permission, then close
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("Package stats permission needed");
            dialogBuilder.setMessage("\nThis permission must be granted via Wear Installer 2. Tap 'OK' to finish.\n");
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });dialogBuilder.create().show();
            return granted;
        }
    }

    boolean hasNotificationPermissionBeenGranted() {

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); earlier
        // versions post notifications without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Notification permission needed");
        dialogBuilder.setMessage("\nAs part of its core functionality, this app sends a notification with details of apps using wifi. Tap 'OK' to continue.\n");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Request code 1 is the one matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        });dialogBuilder.create().show();
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // An empty result array, as when the request is interrupted, counts as a refusal and
            // closes the app.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // has the user granted notifications? the system resumes this activity next, and
                // onResume continues the app
            } else {
                // user tapped 'don't allow'? finish
                Toast.makeText(this,"Permission needed, cannot run app",Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

}
