package org.telbenor.wearbatterywifihelper;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Displays the results file written by CheckWifiForegroundService.
 */
public class SecondActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // check there are results to read, if not close this activity

        File resultsFile = new File(this.getExternalFilesDir(null), "apps_using_wifi.dat");
        // The file is absent when the service has never run, or when its last run found no apps.
        if(!resultsFile.exists()){
            Toast.makeText(this,"Results not found",Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // setContentView resets the layout, so the appends below do not pile up across resumes.
        setContentView(R.layout.activity_second);
        TextView resultsView = findViewById(R.id.my_centered_textview);

        try (DataInputStream in = new DataInputStream(new FileInputStream(resultsFile))) {
            // Reads in write order: count, then name/long pairs. A short file throws an
            // IOException, and the stream is closed either way.
            int numApps = in.readInt();
            for (int i = 0; i < numApps; i++) {
                String name = in.readUTF();
                long bytes = in.readLong();
                resultsView.append(name + ": " + bytes + "\n");
            }
        }catch(IOException e){
            Toast.makeText(this,"Error reading results",Toast.LENGTH_LONG).show();
        }

    }
}
