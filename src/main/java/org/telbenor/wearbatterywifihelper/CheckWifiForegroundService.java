/*
 * Finds which apps used wifi in the last two hours and reports them to the user. onCreate
 * registers the two notification channels; onStartCommand then, in one pass on the calling thread,
 * shows a foreground notification, gets sorted per-app totals from getWifiUsingApps, posts them in
 * a notification that opens SecondActivity, and stops the service. getWifiUsingApps also writes
 * the totals to apps_using_wifi.dat in the external files directory for SecondActivity to read, or
 * deletes that file when there is nothing to report.
 */
package org.telbenor.wearbatterywifihelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckWifiForegroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels "100" and "101" must exist before onStartCommand builds notifications on them,
        // and onCreate always runs before the first onStartCommand.
        createNotificationChannel();
        createNotifyChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Notification notification =
                new NotificationCompat.Builder(this, "100")
                .setContentTitle("WBWH service")
                .setContentText("WBWH running")
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .build();

        // A service started with startForegroundService must call startForeground soon after
        // starting; id 999 differs from the results notification's 1000, so removing this one
        // later leaves the results in place.
        startForeground(999, notification);

        List<String> apps = getWifiUsingApps(this);

        String mes="";
        // The list is already in descending byte order, so the biggest user comes first; two apps
        // A and B give "A;" and "B" on separate lines.
        if(!apps.isEmpty()) {
            mes = String.join(";\n", apps);
        }else{
            mes="No apps found";
        }

        // tapping the notification opens the results screen
        Intent notificationIntent = new Intent(getApplicationContext(), SecondActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0,notificationIntent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        Notification n = new NotificationCompat.Builder(this, "101")
                .setSmallIcon(R.mipmap.wearbatterywifihelper_round)
                .setContentTitle("Apps using wifi (last 2 hours, high to low)")
                .setContentText(mes)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mes))
                .build();

        notificationManager.notify(1000, n);

        // true removes the id 999 notification only; the results notification stays until tapped,
        // when setAutoCancel clears it.
        stopForeground(true);
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Collects wifi usage of installed apps over the last two hours, sorted high to low,
     * and saves it to the results file.
     * @param context
     * @return names of the apps that used wifi
     */
    public List<String> getWifiUsingApps(Context context) {

        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        PackageManager pm = context.getPackageManager();
        List<String> appList = new ArrayList<>();
        int num = 0;
        Map<Integer, String> uidToName = new HashMap<>();

        // pull the dictionary of all installed apps, uid to name. Then when processing stats, only include those
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // Apps without FLAG_SYSTEM are wrapped in asterisks, e.g. label Maps becomes *Maps*,
            // so user-installed apps stand out.
            boolean isSystem = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            String appName = pm.getApplicationLabel(info).toString();
            if (!isSystem) {
                appName = "*" + appName + "*";
            }
            // Apps sharing a uid map to one entry and the label put last wins; stats for uids with
            // no entry here are dropped below.
            uidToName.put(info.uid, appName);
        }

        long endTime = System.currentTimeMillis();

        try {
            // The window is 1000*60*60*2 = 7,200,000 ms before endTime; the summary can hold
            // several buckets for one uid, which is why totals are summed per uid.
            NetworkStats stats = networkStatsManager.querySummary(
                    ConnectivityManager.TYPE_WIFI,
                    "",
                    endTime - (1000*60*60*2),
                    endTime
            );

            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            Map<Integer, Long> bytesByUid = new HashMap<>();

            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);

                int uid = bucket.getUid();
                if (uidToName.containsKey(uid)) {
                    long totalBytes = bucket.getRxBytes() + bucket.getTxBytes();
                    // Received plus sent bytes are added across buckets, e.g. buckets of 300+200
                    // and 100+0 bytes for one uid give 600.
                    bytesByUid.put(uid, bytesByUid.getOrDefault(uid, 0L) + totalBytes);
                }
            }
            stats.close();

            List<Map.Entry<Integer, Long>> sortList = new ArrayList<>(bytesByUid.entrySet());


            // Comparing b to a sorts by total bytes, high to low.
            sortList.sort((a, b) -> b.getValue().compareTo(a.getValue()));

            for (Map.Entry<Integer, Long> entry : sortList) {
                // Zero-byte uids are skipped here and again when writing, so num equals the number
                // of name/bytes pairs written after the count.
                if (entry.getValue() > 0) {
                    appList.add(uidToName.get(entry.getKey()));
                    num=num+1;
                }
            }
            // save results, read them back in the second activity
            File resultsFile = new File(this.getExternalFilesDir(null), "apps_using_wifi.dat");
            // With nothing to report the earlier file is removed, so SecondActivity shows "Results
            // not found" rather than old totals.
            if(num > 0) {
                try {
                    DataOutputStream out = new DataOutputStream(new FileOutputStream(resultsFile));
                    // File layout: an int count, then for each app a writeUTF name and a long byte
                    // total in sorted order; SecondActivity reads it back in this same order.
                    out.writeInt(num);
                    for (Map.Entry<Integer, Long> e : sortList) {
                        if (e.getValue() > 0) {
                            out.writeUTF(uidToName.get(e.getKey()));
                            out.writeLong(e.getValue());
                        }
                    }
                    out.close();
                } catch (IOException e) {
                    Log.d("WBWH_","IOError:"+ e.toString());
                }
            }else{
                // no results, delete earlier result file
                resultsFile.delete();
            }

        }catch(Exception e){
            // On failure appList keeps whatever was added before it, possibly nothing, in which
            // case the caller shows "No apps found".
            Log.d("WBWH_", "Sort/Query failed", e);
        }

        return appList;

    }

    private void createNotificationChannel() {

        NotificationChannel serviceChannel = new NotificationChannel(
                "100",
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

    /**
     * High importance, with PRIORITY_HIGH on the builder for older Android versions, lets the
     * results notification alert the user.
     */
    private void createNotifyChannel() {

        NotificationChannel serviceChannel = new NotificationChannel(
                "101",
                "Notify Channel",
                NotificationManager.IMPORTANCE_HIGH
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

}
