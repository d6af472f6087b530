/*
 * Tests the app's own Toast class rather than Android's, with Robolectric's toast shadow replaced
 * by TextKeepingToast so that the spans of the shown text can be inspected. A message shown
 * through this class can come out as a self-closing AlertDialog. On a watch the text is coloured
 * white over its whole length, and getActivity finds the activity behind nested context wrappers.
 */
package org.telbenor.wearbatterywifihelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToastTest.TextKeepingToast.class)
public class ToastTest {

    /** Robolectric's toast keeps only a String; this one also keeps the text with its spans. */
    @Implements(android.widget.Toast.class)
    public static class TextKeepingToast extends ShadowToast {
        /**
         * Static, so it keeps the text of the last makeText call across tests until another call
         * replaces it.
         */
        static CharSequence lastText;

        @Implementation
        protected static android.widget.Toast makeText(Context context, CharSequence text, int duration) {
            lastText = text;
            // Handing on to Robolectric's makeText keeps ShadowToast's latest-toast tracking
            // working for the assertions.
            return ShadowToast.makeText(context, text, duration);
        }
    }

    /**
     * A bare Activity built for each test instance; the app's Toast is given it as its context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void longMessageIsADialogThatClosesItself() throws InterruptedException {
        // This text, with 50 as the duration, comes out as an AlertDialog and as no Android toast
        // at all.
        Toast.makeText(activity, "Permission needed, cannot run app", 50).show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission needed, cannot run app", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getLatestToast());
        // Waits in real time, 50 ms at a time for up to about 5 seconds. It runs the main looper
        // after each pause, so work posted to it in the meantime is done, and stops once the
        // dialog is gone.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void watchToastIsWhite() {
        // Marks the device as a watch, the case in which the toast text gets its colour.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        Toast.makeText(activity, "Results not found", Toast.LENGTH_SHORT).show();
        assertEquals("Results not found", ShadowToast.getTextOfLatestToast());
        Spanned text = (Spanned) TextKeepingToast.lastText;
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Color.WHITE, spans[0].getForegroundColor());
        // The single white span must reach the end of the text.
        assertEquals(text.length(), text.getSpanEnd(spans[0]));
    }

    @Test
    public void getActivityUnwrapsContexts() {
        // Unwraps two ContextWrapper layers to reach the activity; an Application, which is no
        // activity, and null both give null.
        assertSame(activity, Toast.getActivity(new ContextWrapper(new ContextWrapper(activity))));
        assertNull(Toast.getActivity(RuntimeEnvironment.getApplication()));
        assertNull(Toast.getActivity(null));
    }
}
