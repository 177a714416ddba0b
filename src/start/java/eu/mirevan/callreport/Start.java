/*
 * Drives the whole app once without a device: it points PhoneProvider at two CSV files, launches
 * the main screen with both permissions granted, lets the background load finish, and prints the
 * title and one line per shown row. launch, rows and text are public and static so the activity
 * tests reuse them to reach the same state and read rows in the same form.
 */
package eu.mirevan.callreport;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.mirevan.callreport.activity.MainActivity;
import eu.mirevan.callreport.stubs.PhoneProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs MainActivity under Robolectric as a phone would launch it, with the call log and the
 * contacts served by PhoneProvider from -Dcalls and -Dcontacts (by default stubs/calls.csv and
 * stubs/contacts.csv), both permissions granted, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // System properties let a run pick other files, for example -Dcalls=my.csv; without them
        // the paths are relative to the working directory.
        PhoneProvider.register(new File(System.getProperty("calls", "stubs/calls.csv")),
                new File(System.getProperty("contacts", "stubs/contacts.csv")));
        MainActivity activity = launch();
        System.out.println("== " + activity.getTitle());
        for (String row : rows(activity)) {
            System.out.println(row);
        }
    }

    /**
     * Launches MainActivity with both permissions granted, once aSyncStart has loaded.
     */
    public static MainActivity launch() {
        // Without both grants MainActivity finishes and starts PermissionsActivity instead, so
        // there would be no list to read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        // aSyncStart loads at once, and ends on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs what the load posted to the main looper, so the list is filled before the
        // activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Each row as name | date time | duration | type icon, or the no-calls text.
     */
    public static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        TextView noCall = activity.findViewById(R.id.text_view_no_call);
        // When the no-call text is visible the list is not read at all, and the result is that one
        // text.
        if (noCall.getVisibility() == View.VISIBLE) {
            rows.add(noCall.getText().toString());
            return rows;
        }
        ListView listView = activity.findViewById(R.id.list_view_call_records);
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            ImageView type = row.findViewById(R.id.image_view_call_type);
            // The icon is named by the drawable resource it was created from, which the
            // Robolectric shadow records.
            rows.add(text(row, R.id.tvName) + " | " + text(row, R.id.tvDate) + " "
                    + text(row, R.id.tvTime) + " | " + text(row, R.id.tvDuration) + " | "
                    + activity.getResources().getResourceEntryName(
                    shadowOf(type.getDrawable()).getCreatedFromResId()));
        }
        return rows;
    }

    /**
     * The text of the TextView with this id under the view.
     */
    public static String text(View view, int id) {
        // Throws if no view has this id or the view found is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
