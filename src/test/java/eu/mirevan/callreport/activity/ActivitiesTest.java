/*
 * Checks the app end to end through its screens: every test writes a call log and a contact list
 * into a fresh temporary folder, registers them with PhoneProvider, and then drives the main
 * screen, the permission gate, the settings, the date and time window, the share intents and the
 * about screen as a user would. GlobalState is static and survives from one test to the next in a
 * run, so setUp clears it first. Rows are read with Start's helpers, so expectations are written
 * in its name | when | duration | icon form.
 */
package eu.mirevan.callreport.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import eu.mirevan.callreport.R;
import eu.mirevan.callreport.stubs.PhoneProvider;
import eu.mirevan.callreport.utility.GlobalState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static eu.mirevan.callreport.Start.launch;
import static eu.mirevan.callreport.Start.rows;
import static eu.mirevan.callreport.Start.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app does, each through the activities as the app joins them, with the stand-in
 * providers serving two calls from one contact and one from an unknown number.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    /**
     * Each line is number, date and time, duration in seconds and type; in the rows below, type 1
     * shows the received icon and type 2 the made icon.
     */
    private static final String CALLS = "+420601111222, 2026-12-01 09:15:00, 60, 1\n"
            + "+420601111222, 2026-12-03 18:40:00, 120, 2\n"
            + "+420999000111, 2026-12-05 12:00:00, 30, 1\n";
    /**
     * Two calls from the contact fold into one row: 60 + 120 seconds give 00:03:00, the call count
     * takes the place of the date and the icon is the sum icon.
     */
    private static final String ANNA = "Anna Novak | Number of calls: 2 | 00:03:00 | ic_functions_black_24dp";
    /**
     * A number with no contact shows as Unknown with its own date, time, duration and type icon.
     */
    private static final String UNKNOWN = "Unknown | 2026/12/05 12:00:00 | 00:00:30 | ic_call_received_blue_24dp";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File calls;

    @Before
    public void setUp() throws IOException {
        // Filter and bounds are static, so an earlier test's search or window would otherwise leak
        // into this one.
        GlobalState globalState = new GlobalState();
        globalState.setFilter("");
        GlobalState.setDateFrom(null);
        GlobalState.setDateTo(null);
        GlobalState.setTimeFrom(null);
        GlobalState.setTimeTo(null);
        calls = folder.newFile("calls.csv");
        Files.write(calls.toPath(), CALLS.getBytes(StandardCharsets.UTF_8));
        File contacts = folder.newFile("contacts.csv");
        // The contact's number is written with spaces, yet it still matches the calls that give it
        // without them.
        Files.write(contacts.toPath(), "1, Anna Novak, +420 601 111 222, anna.png\n".getBytes(StandardCharsets.UTF_8));
        // The row names a photo file, and this copy puts that file in the same folder as
        // contacts.csv.
        Files.copy(new File("stubs/anna.png").toPath(), new File(folder.getRoot(), "anna.png").toPath());
        PhoneProvider.register(calls, contacts);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the layout's private listener field by reflection and calls it as a swipe would, then
     * idles so the reload can finish; this helper depends on that field keeping its name in the
     * support library.
     */
    private static void refresh(MainActivity activity) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(
                activity.findViewById(R.id.activity_main_swipe_refresh_layout))).onRefresh();
        idle();
    }

    /**
     * Opens the screen that the main menu's item starts.
     */
    private static <T extends Activity> T open(MainActivity main, int item, Class<T> screen) {
        // The menu click only records the intent; building the activity from that intent gives it
        // exactly what MainActivity sent.
        shadowOf(main).clickMenuItem(item);
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share is wrapped in a chooser, so the SEND intent is taken from the chooser's extra.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    @Test
    public void permissionGateAsksForContactsThenCallLogThenOpensMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no permission granted, MainActivity finishes at once and starts the permission
        // gate.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());

        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        // A denial leaves the gate open; a tap on the splash view then asks for contacts again, as
        // a new request.
        activity.onRequestPermissionsResult(0, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        activity.findViewById(R.id.activity_splash).performClick();
        assertNotSame(asked, shadow.getLastRequestedPermission());
        assertEquals(Manifest.permission.READ_CONTACTS, shadow.getLastRequestedPermission().requestedPermissions[0]);

        // Once contacts are granted, the gate asks for the call log next and stays open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.READ_CALL_LOG, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isFinishing());

        // Cleared so that the next started intent can only come from the final grant.
        shadow.clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CALL_LOG},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listShowsContactGroupsAndUnknownCallers() {
        MainActivity activity = launch();
        assertEquals(Arrays.asList(ANNA, UNKNOWN), rows(activity));

        ListView listView = activity.findViewById(R.id.list_view_call_records);
        // The contact's photo, and the nobody placeholder for the unknown caller.
        int[] photos = {0xFFEF6C00, 0xFF616161};
        for (int i = 0; i < photos.length; i++) {
            ImageView photo = listView.getAdapter().getView(i, null, listView).findViewById(R.id.image_view_bitmap);
            assertEquals(photos[i], ((RoundedBitmapDrawable) photo.getDrawable()).getBitmap().getPixel(24, 24));
        }

        // A screen that is destroyed and collected before its load runs is left alone.
        ArrayList<Runnable> loads = new ArrayList<>();
        // Loads are queued rather than run, so one can be started after its activity is gone.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WeakReference<MainActivity> destroyed = new WeakReference<>(controller.destroy().get());
        // Dropping the controller leaves only the weak reference, so the collector is free to
        // reclaim the activity.
        controller = null;
        // Up to 100 requests, since a single System.gc call need not collect anything.
        for (int i = 0; destroyed.get() != null && i < 100; i++) {
            System.gc();
        }
        assertNull(destroyed.get());
        // The test passes if the late load and its follow-up on the main looper run without
        // throwing.
        loads.get(0).run();
        idle();
    }

    @Test
    public void emptyCallLogShowsNoCallText() throws IOException {
        Files.write(calls.toPath(), new byte[0]);
        // An empty call log gives no list rows, only the no-call text.
        assertEquals(Arrays.asList("No call found"), rows(launch()));
    }

    @Test
    public void refreshLoadsTheCallLogAgain() throws Exception {
        MainActivity activity = launch();
        // The file is replaced after launch, so the new row can only come from the refresh: 400
        // seconds is 6 minutes 40, and type 2 gives the made icon.
        Files.write(calls.toPath(), "+420999000111, 2026-12-06 08:00:00, 400, 2\n".getBytes(StandardCharsets.UTF_8));
        refresh(activity);
        assertEquals(Arrays.asList("Unknown | 2026/12/06 08:00:00 | 00:06:40 | ic_call_made_green_24dp"), rows(activity));
    }

    @Test
    public void searchFiltersByNameAndByNumber() {
        MainActivity activity = launch();
        SearchView searchView = (SearchView) shadowOf(activity).getOptionsMenu()
                .findItem(R.id.action_search).getActionView();
        // Mixed case still finds the contact, so the name search ignores case; the number search
        // then finds the caller with no name.
        searchView.setQuery("nOVa", false);
        assertEquals(Arrays.asList(ANNA), rows(activity));
        searchView.setQuery("+420999000111", false);
        assertEquals(Arrays.asList(UNKNOWN), rows(activity));
    }

    @Test
    public void shareButtonSendsTheReportFileThroughTheFileProvider() throws IOException {
        MainActivity activity = launch();
        // The view with the fabSearch id acts as the share button here.
        activity.findViewById(R.id.fabSearch).performClick();
        Intent sent = chosen(activity);
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("eu.mirevan.callreport.fileProvider", uri.getAuthority());
        assertEquals(uri, sent.getData());
        // The report goes to callreport.csv in the external cache dir: one line per row, the group
        // line with its latest date and call count, the single call with its time, and no newline
        // after the last line.
        File csv = new File(activity.getExternalCacheDir(), "callreport.csv");
        assertEquals("Anna Novak, 2026/12/03, Number of calls: 2, D: 00:03:00\n"
                        + "Unknown, 2026/12/05, T: 12:00:00, D: 00:00:30",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void tapOnRowSharesThatRecord() {
        MainActivity activity = launch();
        ListView listView = activity.findViewById(R.id.list_view_call_records);
        // Position 1 is the second row, the unknown caller, and its share text is that row's line
        // of the report file.
        listView.performItemClick(null, 1, 1);
        assertEquals("Unknown, 2026/12/05, T: 12:00:00, D: 00:00:30",
                chosen(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingChangedOnSettingsScreenRulesTheNextRefresh() throws Exception {
        MainActivity activity = launch();
        SettingsActivity settings = open(activity, R.id.action_settings, SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("sum_by")).setValue("sum_total");
        // setValue above stores the choice in the default SharedPreferences; the main screen
        // changes only after this refresh.
        refresh(activity);
        // Three calls, 60 + 120 + 30 = 210 seconds, shown as 00:03:30.
        assertEquals(Arrays.asList("Total | Number of calls: 3 | 00:03:30 | ic_functions_black_24dp"), rows(activity));
    }

    @Test
    public void dateAndTimeWindowLimitsTheListUntilCleared() throws Exception {
        MainActivity main = launch();
        DateAndTimeActivity activity = open(main, R.id.action_time, DateAndTimeActivity.class);

        activity.findViewById(R.id.text_view_date_from).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so 11 is the twelfth month, which matches the date text
        // checked below.
        date.updateDate(2026, 11, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        activity.findViewById(R.id.text_view_time_to).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(13, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2026/12/02", text(activity.getWindow().getDecorView(), R.id.text_view_date_from));
        assertEquals("13:00", text(activity.getWindow().getDecorView(), R.id.text_view_time_to));

        // Of the three calls, only the noon one is both on or after the from day and no later than
        // 13:00.
        refresh(main);
        assertEquals(Arrays.asList(UNKNOWN), rows(main));

        // Clearing the from date empties its field; after the refresh the earliest call, at 09:15,
        // passes again, but the contact's other call still falls after 13:00, so that contact
        // shows as a single plain row.
        activity.findViewById(R.id.text_view_date_from_clear).performClick();
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.text_view_date_from));
        refresh(main);
        assertEquals(Arrays.asList("Anna Novak | 2026/12/01 09:15:00 | 00:01:00 | ic_call_received_blue_24dp", UNKNOWN), rows(main));
    }

    @Test
    public void aboutOpensFromTheMenu() {
        MainActivity main = launch();
        AboutActivity activity = open(main, R.id.action_about, AboutActivity.class);
        ArrayList<View> shown = new ArrayList<>();
        // Exactly one view on the screen must carry the about text.
        activity.getWindow().getDecorView().findViewsWithText(shown,
                activity.getString(R.string.about_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }
}
