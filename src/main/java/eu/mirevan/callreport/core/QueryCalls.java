/*
 * Turns the device call log into report rows and a CSV file. searchCalls loads the call-log
 * entries into alCalls. getCallList filters them with checkThisCall, merges them per contact or
 * into totals, bubble-sorts them by the chosen key and returns copies. The preference keys sum_by,
 * sum_inout, sort, sort_ascending and the filter switches decide how rows are kept, grouped and
 * ordered, as do the filter text and the date and time bounds read from GlobalState. The counter
 * field carries the row count from filtering and summing to the array that getCallList returns.
 */
package eu.mirevan.callreport.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;

import eu.mirevan.callreport.R;
import eu.mirevan.callreport.utility.GlobalState;
import eu.mirevan.callreport.utility.TimeFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Reads the call log, filters it by preferences and GlobalState settings, then groups and sorts the
 * result. searchCalls must run before getCallList. getCallList must run before getAllCsv, since
 * alCallRecord is null until getCallList builds it.
 */
public class QueryCalls {

    private final Context context;
    private final ArrayList<Call> alCalls;
    private final SharedPreferences sharedPreferences;
    /**
     * Working rows for the latest getCallList run. Each run rebuilds this list, and getAllCsv
     * writes it out.
     */
    private ArrayList<CallRecord> alCallRecord;
    /**
     * The number of rows getCallList copies out. It counts the filtered calls, and sumContacts or
     * sumTotal then replace it with the merged size.
     */
    private int counter;


    public QueryCalls(Context appContext) {
        context = appContext;
        alCalls = new ArrayList<>();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void searchCalls() {
        // Without READ_CALL_LOG permission, or when the query gives no cursor, nothing is read and
        // alCalls stays as it was.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursorAllCalls = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    null, null, null, null);
            if (cursorAllCalls != null) {
                // Sized from the cursor count so each row gets a slot, filled in cursor order.
                Call[] calls = new Call[cursorAllCalls.getCount()];
                int numberID = cursorAllCalls.getColumnIndex(CallLog.Calls.NUMBER);
                int dateID = cursorAllCalls.getColumnIndex(CallLog.Calls.DATE);
                int durationID = cursorAllCalls.getColumnIndex(CallLog.Calls.DURATION);
                int typeID = cursorAllCalls.getColumnIndex(CallLog.Calls.TYPE);
                int counter = 0;

                while (cursorAllCalls.moveToNext()) {
                    Call call = new Call();
                    // Spaces are stripped, just as searchPhone strips them from contact numbers.
                    call.setNumber(cursorAllCalls.getString(numberID).replace(" ", ""));
                    // CallLog DATE holds epoch milliseconds, and the same instant becomes both the
                    // date and the time.
                    call.setDate(new DateTime(Long.valueOf(cursorAllCalls.getString(dateID))));
                    call.setTime(new DateTime(Long.valueOf(cursorAllCalls.getString(dateID))));
                    call.setDuration(cursorAllCalls.getInt(durationID));
                    call.setType(cursorAllCalls.getInt(typeID));
                    // A number that is empty after stripping, for example one made only of spaces,
                    // is shown as the no_number text.
                    if (call.getNumber().isEmpty()) {
                        call.setNumber(context.getResources().getString(R.string.no_number));
                    }

                    calls[counter] = call;
                    counter++;
                }
                cursorAllCalls.close();

                // Appends to any calls already held; nothing clears alCalls first.
                Collections.addAll(alCalls, calls);
            }
        }
    }

    /**
     * Returns the list itself, not a copy. Names set on these Call objects are what checkThisCall
     * and getCallList read.
     */
    public ArrayList<Call> getCalls() {
        return this.alCalls;
    }

    /**
     * Builds the rows fresh on each call, so current preferences and GlobalState values apply. For
     * example, if three calls pass the filter and two come from the same contact, sum_contacts
     * gives two rows with counters 2 and 1.
     */
    public CallRecord[] getCallList() {
        this.alCallRecord = new ArrayList<>();
        counter = 0;

        for (Call thisCall : alCalls)
            if (checkThisCall(thisCall)) {
                // Each accepted call becomes a row with counter 0, and summing sets the real
                // counts later.
                CallRecord addThisCall = new CallRecord();
                addThisCall.setName(thisCall.getName());
                addThisCall.setNumber(thisCall.getNumber());
                addThisCall.setDate(thisCall.getDate());
                addThisCall.setDuration(thisCall.getDuration());
                addThisCall.setTime(thisCall.getTime());
                addThisCall.setType(thisCall.getType());

                alCallRecord.add(addThisCall);

                counter++;
            }

        // Summing replaces alCallRecord and resets counter, so it must come before sorting and
        // before the copy below.
        sum();

        // Totals carry no date, so they are not sorted
        if (!sharedPreferences.getString("sum_by", "sum_contacts")
                .equals("sum_total")) {
            sort();
        }

        // Rows are copied into new CallRecord objects, so changes to the returned rows do not
        // reach alCallRecord, which getAllCsv writes later.
        CallRecord[] callRecords = new CallRecord[counter];
        for (int i = 0; i < callRecords.length; i++) {
            callRecords[i] = new CallRecord(alCallRecord.get(i).getName(),
                    alCallRecord.get(i).getNumber(),
                    alCallRecord.get(i).getDate(),
                    alCallRecord.get(i).getTime(),
                    alCallRecord.get(i).getDuration(),
                    alCallRecord.get(i).getType(),
                    alCallRecord.get(i).getCounter());
        }

        return callRecords;
    }

    /**
     * A sum_by value other than these two leaves one row per call, each with counter 0.
     */
    private void sum() {
        switch (sharedPreferences.getString("sum_by", "sum_contacts")) {
            case "sum_contacts":
                sumContacts();
                break;
            case "sum_total":
                sumTotal();
                break;
        }
    }

    /**
     * Walks the rows in list order and merges each one into any earlier-kept group it matches; a
     * row that matches none starts a group. For example, with sum_inout on, rows A 60s, B 30s and
     * A 20s give A with counter 2, 80s and type -1, and B with counter 1 and 30s.
     */
    private void sumContacts() {
        ArrayList<CallRecord> alCallRecordSummed = new ArrayList<>();
        for (CallRecord callRecordContacts : alCallRecord) {
            boolean doIt;
            boolean done = false;
            for (CallRecord callRecordSummed : alCallRecordSummed) {
                doIt = callRecordContacts.getName().equals(callRecordSummed.getName());
                // Rows named with the unknown text never match by name alone, because different
                // numbers share that label.
                if (callRecordContacts.getName().equals(context.getString(R.string.unknown))) {
                    doIt = false;
                }
                if (!doIt) {
                    if (callRecordContacts.getName().equals(context.getString(R.string.unknown))
                            && callRecordSummed.getName().equals(context.getString(R.string.unknown))) {
                        // Two unknown rows match only when PhoneNumberUtils.compare finds their
                        // numbers equal.
                        doIt = PhoneNumberUtils.compare(callRecordContacts.getNumber(), callRecordSummed.getNumber());
                    }
                }
                // With sum_inout off, a match must also share a call type, so a contact can get
                // one incoming and one outgoing group.
                if (!sharedPreferences.getBoolean("sum_inout", true)) {
                    if (doIt) {
                        if (callRecordContacts.getType() != callRecordSummed.getType()) {
                            doIt = false;
                        } else {
                            doIt = true;
                        }
                    }
                }
                if (doIt) {
                    callRecordSummed.addCounter();
                    callRecordSummed.addDuration(callRecordContacts.getDuration());
                    // Each merged row overwrites the date, so a group keeps the date of its last
                    // row in list order while its time stays that of its first row.
                    callRecordSummed.setDate(callRecordContacts.getDate());
                    if (sharedPreferences.getBoolean("sum_inout", true)) {
                        callRecordSummed.setType(-1);
                    }

                    done = true;
                }
            }
            // A row that joined no group starts one with a count of one.
            if (!done) {
                callRecordContacts.addCounter();
                alCallRecordSummed.add(callRecordContacts);
            }
        }

        // The groups replace the rows, and counter becomes their number.
        alCallRecord.clear();
        alCallRecord.addAll(alCallRecordSummed);
        counter = alCallRecord.size();
    }

    /**
     * Collapses all rows into one total row when sum_inout is on, or into an incoming and an
     * outgoing row when it is off. In the split case any type other than INCOMING_TYPE, such as
     * MISSED_TYPE, counts as outgoing.
     */
    private void sumTotal() {
        long totalIn;
        long totalOut;
        int counterIn;
        int counterOut;

        totalIn = 0;
        totalOut = 0;
        counterIn = 0;
        counterOut = 0;
        if (sharedPreferences.getBoolean("sum_inout", true)) {
            for (int i = 0; i < alCallRecord.size(); i++) {
                totalIn += alCallRecord.get(i).getDuration();
                counterIn++;
            }
        } else {
            for (int i = 0; i < alCallRecord.size(); i++) {
                if (alCallRecord.get(i).getType() == CallLog.Calls.INCOMING_TYPE) {
                    totalIn += alCallRecord.get(i).getDuration();
                    counterIn++;
                } else {
                    totalOut += alCallRecord.get(i).getDuration();
                    counterOut++;
                }
            }
        }

        // Total rows carry no number, date or time, so getCallList skips sorting them and getCsv
        // prints no date for them.
        alCallRecord.clear();
        CallRecord callRecordIn;
        CallRecord callRecordOut;
        String name;
        if (sharedPreferences.getBoolean("sum_inout", true)) {
            name = context.getString(R.string.total);
            callRecordIn = new CallRecord(name, null, null, null, totalIn
                    , -1, counterIn);
            alCallRecord.add(callRecordIn);
            counter = 1;
        } else {
            // For example, three incoming calls of 40s each and two outgoing calls totalling 45s
            // give an incoming row with counter 3 and 120s and an outgoing row with counter 2 and
            // 45s.
            name = context.getString(R.string.incoming_calls);
            callRecordIn = new CallRecord(name, null, null, null, totalIn
                    , CallLog.Calls.INCOMING_TYPE, counterIn);
            alCallRecord.add(callRecordIn);
            name = context.getString(R.string.outgoing_calls);
            callRecordOut = new CallRecord(name, null, null, null, totalOut
                    , CallLog.Calls.OUTGOING_TYPE, counterOut);
            alCallRecord.add(callRecordOut);
            counter = 2;
        }
    }

    /**
     * Bubble sort: each pass swaps out-of-order neighbours, and the loop repeats until a pass
     * makes no swap. Equal keys never swap, so they keep their order. When sort_ascending is
     * false, the default, each flipped test gives descending order. For example, durations 30 then
     * 90 give 30>90 as false, which flips to true, so the pair swaps to 90 then 30.
     */
    private void sort() {
        CallRecord callRecord;
        boolean sort;

        boolean notDone = true;
        while (notDone) {
            notDone = false;
            for (int i = 0; i < alCallRecord.size() - 1; i++) {
                // Stays null unless the pair must swap, so an unknown sort key leaves the list
                // unchanged.
                callRecord = null;
                switch (sharedPreferences.getString("sort", "sort_duration")) {
                    case "sort_date":
                        sort = alCallRecord.get(i).getDate().isAfter(alCallRecord.get(i + 1).getDate());
                        // The time decides only when the dates are equal, which happens for summed
                        // rows whose date moved.
                        if (alCallRecord.get(i).getDate().equals(alCallRecord.get(i + 1).getDate())) {
                            sort = alCallRecord.get(i).getTime().isAfter(alCallRecord.get(i + 1).getTime());
                        }
                        // Flip only when date or time differ, so that a tie stays false.
                        if (!alCallRecord.get(i).getDate().equals(alCallRecord.get(i + 1).getDate())
                                || !alCallRecord.get(i).getTime().equals(alCallRecord.get(i + 1).getTime())) {
                            if (!sharedPreferences.getBoolean("sort_ascending", false)) {
                                sort = !sort;
                            }
                        }
                        if (sort) {
                            callRecord = alCallRecord.get(i + 1);
                        }
                        break;
                    case "sort_name":
                        // String.compareTo is case-sensitive, so in ascending order every
                        // uppercase letter sorts before any lowercase one.
                        sort = (alCallRecord.get(i).getName().compareTo(alCallRecord.get(i + 1).getName()) > 0);
                        if (!alCallRecord.get(i).getName().equals(alCallRecord.get(i + 1).getName())) {
                            if (!sharedPreferences.getBoolean("sort_ascending", false)) {
                                sort = !sort;
                            }
                        }
                        if (sort) {
                            callRecord = alCallRecord.get(i + 1);
                        }
                        break;
                    case "sort_duration":
                        sort = alCallRecord.get(i).getDuration() > alCallRecord.get(i + 1).getDuration();
                        if (alCallRecord.get(i).getDuration() != alCallRecord.get(i + 1).getDuration()) {
                            if (!sharedPreferences.getBoolean("sort_ascending", false)) {
                                sort = !sort;
                            }
                        }
                        if (sort) {
                            callRecord = alCallRecord.get(i + 1);
                        }
                        break;
                    case "sort_number":
                        // Orders by the number of calls in each row.
                        sort = alCallRecord.get(i).getCounter() > alCallRecord.get(i + 1).getCounter();
                        if (alCallRecord.get(i).getCounter() != alCallRecord.get(i + 1).getCounter()) {
                            if (!sharedPreferences.getBoolean("sort_ascending", false)) {
                                sort = !sort;
                            }
                        }
                        if (sort) {
                            callRecord = alCallRecord.get(i + 1);
                        }
                        break;
                }
                if (callRecord != null) {
                    alCallRecord.set(i + 1, alCallRecord.get(i));
                    alCallRecord.set(i, callRecord);
                    notDone = true;
                }
            }
        }
    }

    /**
     * Starts by accepting the call and runs each later test only while the call is still accepted,
     * so the first failed test decides the result.
     */
    private boolean checkThisCall(Call call) {
        boolean checked = true;
        String filter = new GlobalState().getFilter();
        if (!filter.isEmpty()) {
            // The filter matches part of the name ignoring case, so a filter of ann matches
            // Joanne. Failing that, it matches the number under PhoneNumberUtils.compare.
            checked = call.getName().toLowerCase().contains(filter.toLowerCase());
            if (!checked) {
                checked = PhoneNumberUtils.compare(call.getNumber(), filter);
            }
        }
        if (sharedPreferences.getBoolean("ignore_zero", false)) {
            if (checked) {
                checked = call.getDuration() != 0;
            }
        }
        // Drops calls named with the unknown text, and calls whose name equals their number, which
        // getName returns when hide_number is off.
        if (sharedPreferences.getBoolean("ignore_not_in_address", false)) {
            if (checked) {
                checked = !call.getName().equals(context.getString(R.string.unknown));
            }
            if (checked) {
                checked = !call.getName().equals(call.getNumber());
            }
        }
        // Applies only when one type switch is off. The call must then be incoming with
        // incoming_call on, or outgoing with outgoing_call on. With both switches off nothing
        // passes, and other types such as missed calls are dropped.
        if (!sharedPreferences.getBoolean("incoming_call", true)
                || !sharedPreferences.getBoolean("outgoing_call", true)) {
            boolean callTypeIn = false;
            boolean callTypeOut = false;

            if (sharedPreferences.getBoolean("incoming_call", true)) {
                callTypeIn = (call.getType() == CallLog.Calls.INCOMING_TYPE);
            }
            if (sharedPreferences.getBoolean("outgoing_call", true)) {
                callTypeOut = (call.getType() == CallLog.Calls.OUTGOING_TYPE);
            }
            if (checked) {
                checked = (callTypeIn || callTypeOut);
            }
        }
        DateTime dateTime = GlobalState.getDateFrom();
        if (dateTime != null) {
            if (checked) {
                // The start bound compares full instants, so a call passes only at or after that
                // exact moment.
                checked = (call.getDate().isAfter(dateTime))
                        || call.getDate().equals(dateTime);
            }
        }

        dateTime = GlobalState.getDateTo();
        if (dateTime != null) {
            if (checked) {
                // The end bound includes its whole calendar day. For example, with an end bound at
                // noon, a call at 18:00 that day still passes through the start-of-day comparison.
                checked = (call.getDate().isBefore(dateTime)
                        || call.getDate().withTimeAtStartOfDay().isEqual(dateTime.withTimeAtStartOfDay()));
            }
        }

        // The time bounds compare only hour and minute, so they apply on every day. A window that
        // crosses midnight, from 22:00 to 02:00, lets no call through.
        dateTime = GlobalState.getTimeFrom();
        if (dateTime != null) {
            if (checked) {
                checked = checkTimeAfter(dateTime, call.getTime());
            }
        }

        dateTime = GlobalState.getTimeTo();
        if (dateTime != null) {
            if (checked) {
                checked = checkTimeBefore(dateTime, call.getTime());
            }
        }

        return checked;
    }

    /**
     * True when the call's clock time is at or after the bound, to the minute, with seconds
     * ignored. Within the same hour, comparing minutes of the day is the same as comparing
     * minutes: a bound of 09:30 and a call at 09:45 give 570 ≤ 585, which is true.
     */
    private boolean checkTimeAfter(DateTime dateTime, DateTime call) {
        boolean HHmm;

        HHmm = dateTime.getHourOfDay() < call.getHourOfDay();
        if (dateTime.getHourOfDay() == call.getHourOfDay()) {
            HHmm = dateTime.getMinuteOfDay() <= call.getMinuteOfDay();
        }
        return HHmm;
    }

    /**
     * The mirror of checkTimeAfter: a bound of 17:00 lets a call at 17:00:59 pass, because seconds
     * are ignored.
     */
    private boolean checkTimeBefore(DateTime dateTime, DateTime call) {
        boolean HHmm;

        HHmm = dateTime.getHourOfDay() > call.getHourOfDay();
        if (dateTime.getHourOfDay() == call.getHourOfDay()) {
            HHmm = dateTime.getMinuteOfDay() >= call.getMinuteOfDay();
        }
        return HHmm;
    }


    /**
     * Builds one line of name, date when present, then either the time or the call count, then D:
     * with the duration formatted by TimeFormat.int2Time. For example, a group with counter 3
     * prints its name, its date, the number_of_calls text with 3, and its duration.
     */
    public String getCsv(CallRecord callRecord) {
        TimeFormat timeFormat = new TimeFormat();
        String csv;

        csv = callRecord.getName() + ", ";

        DateTime date = callRecord.getDate();
        if (date != null) {
            csv += date.toString(DateTimeFormat.forPattern("yyyy/MM/dd")) + ", ";
        }

        // A counter below 2 means a lone call, including unsummed rows at 0, so its time is shown.
        // A total with fewer than two calls has no time and shows neither.
        if (callRecord.getCounter() < 2) {
            DateTime time = callRecord.getTime();
            if (time != null) {
                csv += "T: " + time.toString(DateTimeFormat.forPattern("HH:mm:ss")) + ", ";
            }
        } else {
            csv += context.getString(R.string.number_of_calls) + " " + callRecord.getCounter() + ", ";
        }

        csv += "D: " + timeFormat.int2Time(callRecord.getDuration(), context);

        return csv;
    }

    /**
     * Writes each row of the last getCallList result as one line, with no trailing newline, to
     * callreport.csv in the external cache directory. FileWriter replaces any earlier file. With
     * no rows, the file holds the no_call_found text.
     */
    public File getAllCsv() {
        File csvFile;
        StringBuilder csv = new StringBuilder();

        if (alCallRecord.size() > 0) {
            for (int i = 0; i < alCallRecord.size(); i++) {
                csv.append(getCsv(alCallRecord.get(i)));
                if ((i + 1) < alCallRecord.size()) {
                    //noinspection StringConcatenationMissingWhitespace
                    csv.append("\n");
                }
            }
        } else {
            csv = new StringBuilder(context.getString(R.string.no_call_found));
        }

        try {
            csvFile = new File(context.getExternalCacheDir(), "callreport.csv");

            FileWriter writer = new FileWriter(csvFile);
            try {
                writer.append(csv.toString());
                writer.flush();
            } finally {
                // Closing in finally closes the writer even when append or flush throws.
                writer.close();
            }
        } catch (IOException e) {
            e.getMessage();
            // A failed write returns null, so callers must check the result.
            csvFile = null;
        }

        return csvFile;
    }
}
