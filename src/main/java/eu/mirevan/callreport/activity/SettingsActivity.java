/*
 * Hosts one preference fragment that fills the activity's whole content area and builds its screen
 * from the preferences XML resource. The activity keeps no values of its own: every setting the
 * user changes is stored by the preference framework.
 */
package eu.mirevan.callreport.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import eu.mirevan.callreport.R;

/**
 * Shows the preferences that QueryCalls, QueryContacts and TimeFormat read from the default
 * SharedPreferences. A change takes effect on the next refresh of the main screen.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace rather than add, so a second onCreate swaps the fragment in the content view
        // instead of stacking another one on top.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
