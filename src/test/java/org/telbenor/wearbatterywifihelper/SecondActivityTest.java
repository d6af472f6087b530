/*
 * Checks that SecondActivity reads the results file written by the wifi check and shows one
 * "label: bytes" line per app, and how it reacts when the file is missing or ends early.
 */
package org.telbenor.wearbatterywifihelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SecondActivityTest {

    /**
     * The results file in the app's external files directory, the same path the wifi check writes
     * and deletes.
     */
    private final File resultsFile =
            new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "apps_using_wifi.dat");

    private SecondActivity start() {
        return Robolectric.buildActivity(SecondActivity.class).setup().get();
    }

    @Test
    public void showsOneLinePerAppInFileOrder() throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(resultsFile))) {
            // File layout: an int count, then for each app a modified UTF-8 label followed by a
            // long byte total.
            out.writeInt(2);
            out.writeUTF("*Maps*");
            out.writeLong(5000);
            out.writeUTF("Settings");
            out.writeLong(70);
        }
        SecondActivity activity = start();
        TextView text = activity.findViewById(R.id.my_centered_textview);
        assertEquals("*Maps*: 5000\nSettings: 70\n", text.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingOrShortFileIsReported() throws IOException {
        SecondActivity activity = start();
        assertEquals("Results not found", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Claims two entries but stops after the first label, so reading runs out of data before
        // the first byte total.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(resultsFile))) {
            out.writeInt(2);
            out.writeUTF("*Maps*");
        }
        activity = start();
        assertEquals("Error reading results", ShadowToast.getTextOfLatestToast());
        // Unlike a missing file, a read error leaves the activity open.
        assertFalse(activity.isFinishing());
    }
}
