/*
 * Shows the about screen by inflating the activity_about layout once the base class has set up the
 * activity; it keeps no state and reads no input.
 */
package eu.mirevan.callreport.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import eu.mirevan.callreport.R;

/**
 * Tells what the app is.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
