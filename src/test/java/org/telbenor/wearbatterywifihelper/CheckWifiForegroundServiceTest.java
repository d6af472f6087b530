/*
 * Runs the wifi usage check end to end on Robolectric. MainActivity starts
 * CheckWifiForegroundService, which reads the per-app wifi traffic recorded through
 * NetworkStatsStandIn for apps installed with Launch.installApp. The service posts its results as
 * notification 1000 and writes them to a file that SecondActivity shows when the notification is
 * tapped. runWifiCheck does the part both tests share and checks the notification's title, and
 * each test then checks the text. The second test also shows that a run with nothing to report
 * deletes a results file left from before.
 */
package org.telbenor.wearbatterywifihelper;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.telbenor.wearbatterywifihelper.stubs.Launch;
import org.telbenor.wearbatterywifihelper.stubs.NetworkStatsStandIn;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CheckWifiForegroundServiceTest {

    /**
     * Milliseconds in a minute; each traffic record below is dated a number of these minutes
     * before now.
     */
    private static final long MINUTE = 60_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Taken once when the test object is built, so each record's time is a fixed offset back from
     * the start of the test.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Empties the recorded traffic and registers the network statistics service before
     * MainActivity or the service asks for it, so each test sees only the traffic it adds.
     */
    @Before
    public void installStandIn() {
        NetworkStatsStandIn.install();
    }

    /** Runs the service that MainActivity starts, as Android would, and returns notification 1000. */
    private Notification runWifiCheck() {
        // With the notification permission already granted, building MainActivity is enough for it
        // to start the service; no dialog has to be answered.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        // Creates the service from the very intent MainActivity started and delivers one start
        // command (flags 0, start id 1); the assertions below expect its notifications to be in
        // place once this returns.
        Robolectric.buildService(CheckWifiForegroundService.class, started).create().startCommand(0, 1);
        // After the run only the results notification, 1000, may be posted, and 999 must not be
        // among the posted notifications.
        assertNull(notifications.getNotification(999));
        assertEquals(1, notifications.getAllNotifications().size());
        Notification results = notifications.getNotification(1000);
        assertEquals("Apps using wifi (last 2 hours, high to low)",
                results.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return results;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void listsInstalledAppsUsingWifiHighToLow() {
        Launch.installApp(10001, "Maps", false);
        Launch.installApp(10002, "Chat", false);
        Launch.installApp(10003, "Settings", true);
        // Within the two hours the title names, Maps (uid 10001) sums 3000+1000+500+500 = 5000
        // bytes and Settings (uid 10003) sums 8000+1000 = 9000; Settings' 100000 bytes at 150
        // minutes are older than that window.
        NetworkStatsStandIn.addUsage(TYPE_WIFI, 10001, 3000, 1000, now - 10 * MINUTE);
        NetworkStatsStandIn.addUsage(TYPE_WIFI, 10001, 500, 500, now - 60 * MINUTE);
        NetworkStatsStandIn.addUsage(TYPE_WIFI, 10003, 8000, 1000, now - 30 * MINUTE);
        NetworkStatsStandIn.addUsage(TYPE_WIFI, 10003, 100000, 0, now - 150 * MINUTE);
        // Chat has 18000 bytes only on mobile and 0 on wifi, and uid 99999 belongs to no installed
        // app, so neither may appear.
        NetworkStatsStandIn.addUsage(TYPE_MOBILE, 10002, 9000, 9000, now - 5 * MINUTE);
        NetworkStatsStandIn.addUsage(TYPE_WIFI, 10002, 0, 0, now - 5 * MINUTE);
        NetworkStatsStandIn.addUsage(TYPE_WIFI, 99999, 7000, 0, now - 5 * MINUTE);

        Notification results = runWifiCheck();
        // Settings (9000) comes before Maps (5000); in this data only the non-system app is shown
        // between asterisks.
        assertEquals("Settings;\n*Maps*", text(results));

        // Tapping the notification opens SecondActivity with the intent it carries, and that
        // screen lists each app with its wifi byte total in the same order.
        Intent tap = shadowOf(results.contentIntent).getSavedIntent();
        SecondActivity screen = Robolectric.buildActivity(SecondActivity.class, tap).setup().get();
        assertEquals("Settings: 9000\n*Maps*: 5000\n",
                ((TextView) screen.findViewById(R.id.my_centered_textview)).getText().toString());
    }

    @Test
    public void noWifiTrafficSaysNoAppsFoundAndDeletesEarlierResults() throws IOException {
        Launch.installApp(10001, "Maps", false);
        NetworkStatsStandIn.addUsage(TYPE_MOBILE, 10001, 4000, 0, now - MINUTE);
        // The same file SecondActivityTest reads results from; it is created empty here so the
        // test can show that the run removes it.
        File resultsFile = new File(app.getExternalFilesDir(null), "apps_using_wifi.dat");
        assertTrue(resultsFile.createNewFile());

        // Maps moved 4000 bytes, all on mobile, so the wifi check finds no app.
        assertEquals("No apps found", text(runWifiCheck()));
        assertFalse(resultsFile.exists());
    }
}
