/*
 * Wraps android.widget.Toast so callers keep the makeText/show pattern while getting white text on
 * watches and, on Android 12 and later, a timed dialog for long or multi-line messages. makeText
 * stores the text and a millisecond duration and prepares a platform toast; show unwraps the
 * context to its Activity and picks how to display on that activity's UI thread.
 */
package org.telbenor.wearbatterywifihelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.Timer;
import java.util.TimerTask;

public class Toast{

    private android.widget.Toast toast;
    /**
     * Durations are milliseconds, used directly as the dialog's timer delay; platformDuration maps
     * them to the platform's short or long flag.
     */
    public static final int LENGTH_SHORT = 1000;
    public static final int LENGTH_LONG = 2000;
    static int duration;
    static CharSequence message;
    Context context;

    public Toast( Context context) {
       this.context = context;
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        message = text;
        Toast.duration = duration;

        SpannableString spannableString = new SpannableString(message);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.BAKLAVA){
            // white text on watches
            PackageManager packageManager = context.getPackageManager();
            boolean isWatch = packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH);
            if(isWatch){
                spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannableString.length(), 0);
            }
        }

        toast.toast = android.widget.Toast.makeText(context,
                spannableString,
                platformDuration(duration));

        return toast;
    }

    public void show() {

        Activity activity=getActivity(context);

        activity.runOnUiThread(new Runnable() {
            public void run() {

                // long or multi-line messages are shown in a self-closing dialog on Android 12+
                if((message.toString().contains("\n") || message.length()>30) && Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setMessage(message);
                    dialogBuilder.setCancelable(true);
                    final AlertDialog dialog = dialogBuilder.create();
                    dialog.show();
                    final Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        public void run() {
                            dialog.dismiss(); // close the dialog once the duration has passed
                            t.cancel(); // also stop the timer thread
                        }
                    }, duration);
                }else if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)){
                    // On watches the spanned toast built in makeText is used; elsewhere a fresh
                    // toast with the plain message is made.
                    toast.show();
                }else{
                  android.widget.Toast.makeText(context, message, platformDuration(duration)).show();
                }
            }
        });
    }

    // the platform toast takes its own short/long flag, not milliseconds
    private static int platformDuration(int duration) {
        // E.g. LENGTH_LONG 2000 maps to the platform long flag, while 1000 or any value below 2000
        // maps to short.
        return duration >= LENGTH_LONG ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT;
    }

    // unwraps a context to the activity behind it, or null if there is none
    public static Activity getActivity(Context context) {
        if (context == null)  {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                // Wrappers are peeled one getBaseContext at a time until an Activity is found; an
                // Application context unwraps to a base that is not a wrapper, so it yields null.
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }

}
