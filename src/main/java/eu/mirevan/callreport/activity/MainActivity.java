/*
 * Lists call-log records, filters them by a search query, and shares records as text. onCreate
 * sets up Joda-Time and sends the user to PermissionsActivity unless both READ_CONTACTS and
 * READ_CALL_LOG are granted; otherwise it calls startIt. startIt builds fresh QueryContacts and
 * QueryCalls objects and runs aSyncStart. That task loads contacts and calls off the main thread
 * and fills in names that are missing, then calls inflateListCall on the main thread.
 * inflateListCall binds queryCalls.getCallList to the list through a custom adapter.
 * Pull-to-refresh reruns startIt, a search query change rebuilds the list, and tapping a row
 * shares that record's CSV through share(File).
 */
package eu.mirevan.callreport.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.mirevan.callreport.R;
import eu.mirevan.callreport.core.Call;
import eu.mirevan.callreport.core.CallRecord;
import eu.mirevan.callreport.core.QueryCalls;
import eu.mirevan.callreport.core.QueryContacts;
import eu.mirevan.callreport.core.ViewRecord;
import eu.mirevan.callreport.utility.GlobalState;
import eu.mirevan.callreport.utility.TimeFormat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.format.DateTimeFormat;

/**
 * Simple Call Report, reads all information about calls from Call Log.
 */
public class MainActivity extends AppCompatActivity {
    private ListView lvCallRecords;
    private SwipeRefreshLayout swipeRefreshLayout;
    private QueryCalls queryCalls;
    private QueryContacts queryContacts;
    private GlobalState globalState;
    private TextView tvNoCall;
    /**
     * Set by inflateListCall and read afterwards by aSyncStart.onPostExecute to decide whether the
     * no-call text is shown.
     */
    private boolean empty;
    /**
     * Requested only from share(File), and only on Android versions below N.
     */
    private static final String[] PERM_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int REQUEST = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before any Joda-Time formatting below, because it loads the time zone data on
        // Android.
        JodaTimeAndroid.init(this);

        // Lets vector drawables be loaded from resources on pre-Lollipop devices, where the
        // call-type icons are looked up by name in getView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }

        swipeRefreshLayout = findViewById(R.id.activity_main_swipe_refresh_layout);
        // A pull-to-refresh reruns startIt in full, so the query objects and the button listener
        // are all rebuilt on each refresh.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        startIt();
                    }
                }
        );

        // If either permission is missing, the user goes to PermissionsActivity and this activity
        // finishes, so Back does not return to a list that cannot load.
        if (!permissionContact() || !permissionCall()) {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
        } else {
            startIt();
        }
    }

    private void startIt() {
        FloatingActionButton fab = findViewById(R.id.fabSearch);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares every record as the CSV file that getAllCsv writes, through the File
                // overload of share.
                share(queryCalls.getAllCsv());
            }
        });

        // These must be assigned before the task is executed, because the background work and the
        // adapter read them through the activity.
        globalState = new GlobalState();
        queryContacts = new QueryContacts(getApplicationContext());
        queryCalls = new QueryCalls(getApplicationContext());

        lvCallRecords = findViewById(R.id.list_view_call_records);
        lvCallRecords.setFastScrollEnabled(true);
        tvNoCall = findViewById(R.id.text_view_no_call);
        // Kept hidden until inflateListCall knows whether any record exists.
        tvNoCall.setVisibility(View.GONE);

        new aSyncStart(MainActivity.this).execute();
    }

    private void inflateListCall() {
        CallRecord[] listCall = queryCalls.getCallList();
        // Exactly one of the empty text and the list is made visible, based on this length.
        empty = listCall.length == 0;

        if (empty) {
            tvNoCall.setVisibility(View.VISIBLE);
            lvCallRecords.setVisibility(View.GONE);
        } else {
            tvNoCall.setVisibility(View.GONE);
            lvCallRecords.setVisibility(View.VISIBLE);

            // R.id.tvName is passed as the adapter's text view id, but getView is overridden and
            // binds every field itself.
            ArrayAdapter<CallRecord> arrayAdapterCallRecord = new ArrayAdapter<CallRecord>(this,
                    R.layout.record, R.id.tvName, listCall) {
                @Override
                @NonNull
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    ViewRecord viewRecord;

                    // Uses the view-holder pattern: a new row is inflated once and stores its
                    // child views in a ViewRecord tag, so recycled rows skip the findViewById
                    // calls.
                    if (convertView == null) {
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        assert layoutInflater != null;
                        convertView = layoutInflater.inflate(R.layout.record, parent, false);

                        viewRecord = new ViewRecord();

                        viewRecord.name = convertView.findViewById(R.id.tvName);
                        viewRecord.date = convertView.findViewById(R.id.tvDate);
                        viewRecord.time = convertView.findViewById(R.id.tvTime);
                        viewRecord.duration = convertView.findViewById(R.id.tvDuration);
                        viewRecord.icon = convertView.findViewById(R.id.image_view_bitmap);
                        viewRecord.type = convertView.findViewById(R.id.image_view_call_type);

                        convertView.setTag(viewRecord);
                    } else {
                        viewRecord = (ViewRecord) convertView.getTag();
                    }

                    CallRecord callRecord = getItem(position);

                    if (callRecord != null) {
                        viewRecord.name.setText(callRecord.getName());

                        // When the counter exceeds 1, the date field shows the number_of_calls
                        // label and the time field shows the count, e.g. a counter of 3 shows "3";
                        // the date and time of the call are not shown.
                        if (callRecord.getCounter() > 1) {
                            viewRecord.date.setText(getString(R.string.number_of_calls));
                            viewRecord.time.setText(String.valueOf(callRecord.getCounter()));
                        } else {
                            // The no_date label is chosen only when both date and time are null;
                            // otherwise the date is shown as yyyy/MM/dd and the time as HH:mm:ss.
                            if ((callRecord.getDate() == null) && (callRecord.getTime() == null)) {
                                viewRecord.date.setText(getString(R.string.no_date));
                            } else {
                                viewRecord.date.setText(callRecord.getDate().toString(DateTimeFormat.forPattern("yyyy/MM/dd")));
                                viewRecord.time.setText(callRecord.getTime().toString(DateTimeFormat.forPattern("HH:mm:ss")));
                            }
                        }
                        viewRecord.duration.setText(new TimeFormat().int2Time(callRecord.getDuration(), getApplicationContext()));

                        int iconId;
                        String iconName;

                        // iconId is used on Lollipop and later, and iconName is used for the name
                        // lookup on older devices. Rejected and blocked calls share one icon, -1
                        // gets its own icon, and any other type falls to the help icon.
                        switch (callRecord.getType()) {
                            case CallLog.Calls.INCOMING_TYPE:
                                iconId = R.drawable.ic_call_received_blue_24dp;
                                iconName = "@drawable/ic_call_received_blue_24dp";
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                iconId = R.drawable.ic_call_missed_red_24dp;
                                iconName = "@drawable/ic_call_missed_red_24dp";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                            case CallLog.Calls.BLOCKED_TYPE:
                                iconId = R.drawable.ic_call_missed_outgoing_purple_24dp;
                                iconName = "@drawable/ic_call_missed_outgoing_purple_24dp";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                iconId = R.drawable.ic_call_made_green_24dp;
                                iconName = "@drawable/ic_call_made_green_24dp";
                                break;
                            case CallLog.Calls.VOICEMAIL_TYPE:
                                iconId = R.drawable.ic_voicemail_black_24dp;
                                iconName = "@drawable/ic_voicemail_black_24dp";
                                break;
                            case -1:
                                iconId = R.drawable.ic_functions_black_24dp;
                                iconName = "@drawable/ic_functions_black_24dp";
                                break;
                            default:
                                iconId = R.drawable.ic_help_outline_black_24dp;
                                iconName = "@drawable/ic_help_outline_black_24dp";
                                break;
                        }

                        // The contact photo is looked up by the record's name and then cropped to
                        // a circle.
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(
                                getApplicationContext().getResources(),
                                queryContacts.getPhoto(callRecord.getName())
                        );
                        roundedBitmapDrawable.setCircular(true);
                        viewRecord.icon.setImageDrawable(roundedBitmapDrawable);

                        // Context.getDrawable(int) exists only from Lollipop on, so older devices
                        // resolve the resource id from its name and load it with
                        // Resources.getDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            int imageResource = getResources().getIdentifier(iconName, null, getPackageName());
                            Drawable drawable = getResources().getDrawable(imageResource);
                            viewRecord.type.setImageDrawable(drawable);
                        } else {
                            viewRecord.type.setImageDrawable(getDrawable(iconId));
                        }
                    }
                    return convertView;
                }
            };

            lvCallRecords.setAdapter(arrayAdapterCallRecord);

            // The listener captures the listCall array from this call, so a tap shares the record
            // at that position of the array that is shown.
            lvCallRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {

                    share(queryCalls.getCsv(listCall[position]));
                }
            });
        }
    }

    /**
     * Below Android N without storage permission, or when csv is null, this only requests
     * WRITE_EXTERNAL_STORAGE and shares nothing, so the user has to tap again after granting it.
     */
    private void share(File csv) {
        if (((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) && !permissionStorage()) || (csv == null)) {
            ActivityCompat.requestPermissions(this,
                    PERM_STORAGE,
                    REQUEST);
        } else {
            File callReportDir = getApplicationContext().getCacheDir();

            // The chooser starts only if the app cache directory exists.
            if (callReportDir.exists()) {
                Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                // The read grant lets the receiving app open the content URI built below.
                intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Uri fileURI = Uri.parse("file://" + csv);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    intentShareFile.setType("text/plain");
                } else {
                    fileURI = FileProvider.getUriForFile(MainActivity.this,
                            getApplicationContext().getPackageName() + ".fileProvider",
                            csv);
                    intentShareFile.setDataAndType(fileURI, "text/plain");
                }
                intentShareFile.putExtra(Intent.EXTRA_STREAM, fileURI);
                startActivity(Intent.createChooser(intentShareFile, getString(R.string.share)));
            }
        }
    }

    /**
     * Loads contacts and calls off the main thread. The activity is held through a WeakReference,
     * so the running task does not keep it alive; once it is collected, the task does nothing.
     */
    private static class aSyncStart extends AsyncTask<Void, Void, Void> {
        /**
         * Holding the activity through a WeakReference means the running task does not keep it
         * alive; once it has been collected, the later steps return early.
         */
        private final WeakReference<MainActivity> activityReference;

        aSyncStart(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work: it turns the refresh spinner on
            // and hides the no-call text while loading.
            MainActivity activity = activityReference.get();
            activity.swipeRefreshLayout.setRefreshing(true);

            TextView textViewNoCall = activity.findViewById(R.id.text_view_no_call);
            textViewNoCall.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            MainActivity activity = activityReference.get();
            if (activity == null) {
                return null;
            }
            activity.swipeRefreshLayout.setRefreshing(true);
            // Contacts and their phone numbers are searched before the calls, so the loop below
            // can resolve a number to a name. Only calls whose name is null are filled in, so
            // names that are already set are kept.
            activity.queryContacts.searchContacts();
            activity.queryContacts.searchPhone();
            activity.queryCalls.searchCalls();
            ArrayList<Call> alCalls = activity.queryCalls.getCalls();

            for (int i = 0; i < alCalls.size(); i++) {
                if (alCalls.get(i).getName() == null) {
                    alCalls.get(i).setName(activity.queryContacts.getName(alCalls.get(i).getNumber()));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            MainActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            activity.swipeRefreshLayout.setRefreshing(true);
            // Called on the main thread because it touches views; it also sets empty, which is
            // checked next.
            activity.inflateListCall();

            TextView tvNoCall = activity.findViewById(R.id.text_view_no_call);
            if (activity.empty) {
                tvNoCall.setVisibility(View.VISIBLE);
            }

            // The spinner is turned off only after the list or the empty text is in place.
            activity.swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Sends the string itself as plain text through a chooser titled "share", so no file, URI
     * grant or storage permission is involved.
     */
    private void share(String csv) {
        ShareCompat.IntentBuilder.from(MainActivity.this)
                .setText(csv)
                .setType("text/plain")
                .setChooserTitle("share")
                .startChooser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Each query change and each submit stores the text in globalState and rebuilds the list
        // on the main thread. Returning false leaves SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                globalState.setFilter(query);
                inflateListCall();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                globalState.setFilter(newText);
                inflateListCall();
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Known items return true after starting their screen; any other item returns whatever the
        // superclass reports.
        boolean done = true;

        switch (item.getItemId()) {
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.action_time:
                startActivity(new Intent(this, DateAndTimeActivity.class));
                break;
            default:
                done = super.onOptionsItemSelected(item);
        }
        return done;
    }

    /**
     * Check for READ_CONTACTS permission
     *
     * @return true if permission already granted
     */
    private boolean permissionContact() {
        return ActivityCompat.checkSelfPermission(
                getApplicationContext(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check for READ_CALL_LOG permission
     *
     * @return true if permission already granted
     */
    private boolean permissionCall() {
        return ActivityCompat.checkSelfPermission(
                getApplicationContext(),
                Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check for WRITE_EXTERNAL_STORAGE permission
     *
     * @return true if permission already granted
     */
    private boolean permissionStorage() {
        return ActivityCompat.checkSelfPermission(
                getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
