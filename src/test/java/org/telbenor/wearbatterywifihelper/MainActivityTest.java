/*
 * Tests MainActivity's start-up flow. It first needs usage-stats access, shown as a dialog whose
 * OK closes the app when access is refused, and then shows a dialog before asking for the
 * notification permission. Granting that permission starts CheckWifiForegroundService; denying it,
 * or an interrupted request, closes the app with nothing started. Each test builds the activity
 * afresh with Robolectric and taps OK on the newest AlertDialog. Requests are answered through
 * Launch.answerPermissionRequest so the activity pauses and resumes as on a device.
 */
package org.telbenor.wearbatterywifihelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.telbenor.wearbatterywifihelper.stubs.Launch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the usage-stats app-op for this app's own uid and package, the check that comes first
     * in MainActivity's flow.
     */
    private void setUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Title of the most recently shown AlertDialog, from whichever activity showed it last.
     */
    private static CharSequence latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    private static void tapOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper, so its effects, such as finishing or the
        // permission request, are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, taps OK on the notification dialog and answers the request as Android does. */
    private MainActivity answerNotificationRequest(int... grantResults) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("Notification permission needed", latestDialogTitle());
        tapOk();
        // The request MainActivity made when OK was tapped; the answer given below is fed back to
        // it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // A granted answer is also recorded on the application, so permission checks made after
        // the answer agree with it as they would on a device.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Pauses the activity, delivers the answer and resumes the activity unless it has
        // finished, as the system's request screen does.
        Launch.answerPermissionRequest(controller, request, grantResults);
        return activity;
    }

    @Test
    public void usageAccessRefusedShowsDialogWhoseOkClosesTheApp() {
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        MainActivity activity = start();
        assertEquals("Package stats permission needed", latestDialogTitle());
        // Showing the dialog alone does not close the app; only its OK button does.
        assertFalse(activity.isFinishing());
        tapOk();
        assertTrue(activity.isFinishing());
        // Nothing may have started the wifi check.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void usageAccessModeDefaultFallsBackToThePermission() {
        // With the app-op at MODE_DEFAULT, access is decided by the PACKAGE_USAGE_STATS
        // permission. Without it the access dialog appears; once it is granted, a fresh activity
        // gets past that check and reaches the notification dialog.
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        start();
        assertEquals("Package stats permission needed", latestDialogTitle());

        shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        start();
        assertEquals("Notification permission needed", latestDialogTitle());
    }

    @Test
    public void grantedNotificationPermissionStartsTheWifiCheck() {
        MainActivity activity = answerNotificationRequest(PackageManager.PERMISSION_GRANTED);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CheckWifiForegroundService.class.getName(), service.getComponent().getClassName());
        assertEquals("Check notifications", ShadowToast.getTextOfLatestToast());
        // The app starts the check, says so in a toast and moves to the background while staying
        // alive.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedOrInterruptedNotificationRequestClosesTheApp() {
        // An empty result array is what Android delivers when a permission request is interrupted;
        // both answers must end the app the same way.
        for (int[] answer : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            MainActivity activity = answerNotificationRequest(answer);
            // ToastTest shows the app's Toast turning this same text into a dialog, which is why
            // it is read from the latest AlertDialog.
            assertEquals("Permission needed, cannot run app",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(app).getNextStartedService());
        }
    }
}
