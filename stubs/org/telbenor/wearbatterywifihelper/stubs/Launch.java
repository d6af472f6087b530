/*
 * The start: plays the Android device and its user under Robolectric. It sets the device up from a
 * device file (system property "device", else stubs/device.txt), launches the app's launcher
 * activity, taps OK on each dialog, answers the permission request as the file says, runs the
 * service that the app started, opens the last notification, and prints what the user sees.
 * Run it with: mvn -q test -Dtest=Launch -Ddevice=stubs/device.txt
 */
package org.telbenor.wearbatterywifihelper.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Activity> openActivities = new ArrayList<>();
    private int dialogsSeen;
    private int toastsSeen;
    private boolean grant = true;
    private ShadowActivity.PermissionsRequest answered;

    /** Installs an app on the Robolectric device. */
    public static void installApp(int uid, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = "app.uid" + uid;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** As on Android: the system's request screen pauses the activity, the answer comes back, and it resumes unless finished. */
    public static void answerPermissionRequest(ActivityController<? extends Activity> controller,
            ShadowActivity.PermissionsRequest request, int[] grantResults) {
        controller.pause();
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
        if (!controller.get().isFinishing()) {
            controller.resume();
        }
    }

    @Test
    public void run() throws Exception {
        NetworkStatsStandIn.install();
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("device", "stubs/device.txt")))) {
            String[] f = line.trim().split("\\s+");
            switch (f[0]) {
                case "app" -> installApp(Integer.parseInt(f[1]), line.trim().split("\\s+", 4)[3], "system".equals(f[2]));
                case "wifi", "mobile" -> NetworkStatsStandIn.addUsage(
                        "wifi".equals(f[0]) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                        Integer.parseInt(f[1]), Long.parseLong(f[2]), Long.parseLong(f[3]),
                        now - Long.parseLong(f[4]) * 60_000);
                case "usage-access" -> shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                        switch (f[1]) {
                            case "allowed" -> AppOpsManager.MODE_ALLOWED;
                            case "ignored" -> AppOpsManager.MODE_IGNORED;
                            default -> AppOpsManager.MODE_DEFAULT;
                        });
                case "answer" -> grant = "grant".equals(f[1]);
                case "watch" -> shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
                default -> { }
            }
        }

        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Only the first service the app asked to start is run here, and only once the launched
        // activity, its dialogs and its permission request have settled; on Android each service
        // the app starts is created and started.
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return;
        }
        Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                .create().startCommand(0, 1);
        StatusBarNotification last = null;
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("notification " + posted.getId() + ": " + oneLine(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    + " | " + oneLine(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            if (last == null || posted.getPostTime() >= last.getPostTime()) {
                last = posted;
            }
        }
        if (last != null && last.getNotification().contentIntent != null) {
            open(shadowOf(last.getNotification().contentIntent).getSavedIntent());
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        openActivities.add(activity);
        report();
        for (boolean acted = true; acted; ) {
            acted = false;
            for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                Button ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) : null;
                if (dialog.isShowing() && ok != null && ok.getVisibility() == View.VISIBLE) {
                    ok.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    report();
                    acted = true;
                }
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                // One answer covers every permission in the request, where an Android user may
                // grant some and deny others; the new array's zeros already equal
                // PERMISSION_GRANTED, so only a denial needs to fill it.
                int[] results = new int[request.requestedPermissions.length];
                if (grant) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                answerPermissionRequest(controller, request, results);
                report();
                acted = true;
            }
        }
        printTexts(activity.findViewById(android.R.id.content));
    }

    /** Prints the dialogs and toasts shown, and the activities closed, since the last report. */
    private void report() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            ShadowDialog dialog = shadowOf(dialogs.get(dialogsSeen));
            CharSequence message = dialog instanceof ShadowAlertDialog alert ? alert.getMessage() : null;
            System.out.println("dialog: " + oneLine(dialog.getTitle()) + " | " + oneLine(message));
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        openActivities.removeIf(activity -> {
            if (activity.isFinishing()) {
                System.out.println("closed: " + activity.getClass().getSimpleName());
            }
            return activity.isFinishing();
        });
    }

    private static void printTexts(View view) {
        if (view instanceof TextView text && view.isShown()) {
            System.out.println("screen: " + oneLine(text.getText()));
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static String oneLine(CharSequence text) {
        return text == null ? "" : text.toString().trim().replaceAll("\\s*\n\\s*", " ");
    }
}
