/*
 * Checks QueryCalls on a fixed set of six calls that setUp adds straight into its call list, with
 * no provider involved, and checks TimeFormat's duration text. Each step changes a preference or a
 * GlobalState bound and reads getCallList again, so the same calls are grouped, sorted and
 * filtered anew under the new settings. The static GlobalState is reset in setUp so no bound or
 * filter carries over between tests.
 */
package eu.mirevan.callreport.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.mirevan.callreport.utility.GlobalState;
import eu.mirevan.callreport.utility.TimeFormat;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * The rules that the report list rests on: grouping, sorting and filtering in QueryCalls, and the
 * duration format of TimeFormat.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryCallsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    private QueryCalls queryCalls;

    @Before
    public void setUp() {
        // Joda-Time needs its time zone data loaded before DateTime.parse is used.
        JodaTimeAndroid.init(context);
        new GlobalState().setFilter("");
        GlobalState.setDateFrom(null);
        GlobalState.setDateTo(null);
        GlobalState.setTimeFrom(null);
        GlobalState.setTimeTo(null);
        queryCalls = new QueryCalls(context);
        // Six calls: an incoming and an outgoing one with a contact, two from one unknown number,
        // one outgoing to another, and one whose name is its number.
        add("Anna", "+420601111222", "2026-12-01T09:15", 60, 1);
        add("Anna", "+420601111222", "2026-12-03T18:40", 120, 2);
        add("Unknown", "+420999000111", "2026-12-05T12:00", 30, 1);
        add("Unknown", "+420999000111", "2026-12-06T07:59", 0, 3);
        add("Unknown", "+420888000111", "2026-12-02T23:30", 5, 2);
        add("+420777000111", "+420777000111", "2026-12-04T10:00", 40, 1);
    }

    private void add(String name, String number, String date, long duration, int type) {
        Call call = new Call();
        call.setName(name);
        call.setNumber(number);
        call.setDate(DateTime.parse(date));
        // Date and time are both set from the same instant.
        call.setTime(DateTime.parse(date));
        call.setDuration(duration);
        call.setType(type);
        queryCalls.getCalls().add(call);
    }

    private void set(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit writes at once, so the next getCallList already sees the value.
        editor.commit();
    }

    /**
     * Each record as name counter duration type.
     */
    private List<String> list() {
        List<String> list = new ArrayList<>();
        for (CallRecord record : queryCalls.getCallList()) {
            list.add(record.getName() + " " + record.getCounter() + " " + record.getDuration() + " " + record.getType());
        }
        return list;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (CallRecord record : queryCalls.getCallList()) {
            names.add(record.getName() + " " + record.getDuration());
        }
        return names;
    }

    /**
     * By default calls are grouped and in and out are summed: a group of two gets type -1 and sums
     * 60 + 120 = 180, while a lone call keeps its own type.
     */
    @Test
    public void groupsByContactUnknownsByNumberOrIntoTotals() {
        // By contact, longest first; unknown callers group only when their numbers match.
        assertEquals(Arrays.asList("Anna 2 180 -1", "+420777000111 1 40 1", "Unknown 2 30 -1",
                "Unknown 1 5 2"), list());

        set("sum_inout", false);
        // With in and out kept apart each call stands alone here, and the missed call is not
        // merged with the incoming one from the same number.
        assertEquals(Arrays.asList("Anna 1 120 2", "Anna 1 60 1", "+420777000111 1 40 1",
                "Unknown 1 30 1", "Unknown 1 5 2", "Unknown 1 0 3"), list());
        // Missed calls count as outgoing.
        set("sum_by", "sum_total");
        // Incoming is 60 + 30 + 40 = 130 over 3 calls; outgoing is 120 + 5 + 0 = 125 over 3, the
        // missed call included.
        assertEquals(Arrays.asList("Incoming calls 3 130 1", "Outgoing calls 3 125 2"), list());

        set("sum_inout", true);
        // 130 + 125 = 255 over all six calls, with type -1.
        assertEquals(Arrays.asList("Total 6 255 -1"), list());

        set("sum_by", "sum_none");
        // Ungrouped records have a counter of 0, and the longest call comes first.
        assertEquals("Anna 0 120 2", list().get(0));
    }

    @Test
    public void sortsByEachKeyBothWays() throws Exception {
        set("sum_by", "sum_none");
        set("sort", "sort_date");
        // Newest first while sort_ascending is unset.
        assertEquals(Arrays.asList("Unknown 0", "Unknown 30", "+420777000111 40", "Anna 120",
                "Unknown 5", "Anna 60"), names());

        set("sort_ascending", true);
        set("sort", "sort_name");
        // The name made of a number sorts before letters, and equal names keep the order in which
        // the calls were added.
        assertEquals(Arrays.asList("+420777000111 40", "Anna 60", "Anna 120", "Unknown 30",
                "Unknown 0", "Unknown 5"), names());

        set("sort", "sort_duration");
        assertEquals(Arrays.asList("Unknown 0", "Unknown 5", "Unknown 30", "+420777000111 40",
                "Anna 60", "Anna 120"), names());

        set("sum_by", "sum_contacts");
        set("sort", "sort_number");
        set("sort_ascending", false);
        // Here sort_number orders the groups by their counters, 2, 2, 1, 1, not by the phone
        // number.
        assertEquals(Arrays.asList("Anna 180", "Unknown 30", "Unknown 5", "+420777000111 40"), names());

        // Two calls at the same instant are a tie, and the sort still ends.
        add("Anna", "+420601111222", "2026-12-01T09:15", 60, 1);
        set("sum_by", "sum_none");
        set("sort", "sort_date");
        // Run on another thread with a one-minute limit, so a sort that never ends fails the test
        // instead of hanging it.
        Future<List<String>> sorted = Executors.newSingleThreadExecutor().submit(this::names);
        assertEquals(Arrays.asList("Unknown 0", "Unknown 30", "+420777000111 40", "Anna 120",
                "Unknown 5", "Anna 60", "Anna 60"), sorted.get(1, TimeUnit.MINUTES));
    }

    @Test
    public void filtersBySettingsAndSearch() {
        set("sum_by", "sum_none");
        set("ignore_zero", true);
        set("ignore_not_in_address", true);
        // The zero-second call and every caller outside the contacts, the number-named one too,
        // are dropped.
        assertEquals(Arrays.asList("Anna 120", "Anna 60"), names());

        set("ignore_zero", false);
        set("ignore_not_in_address", false);
        set("incoming_call", false);
        // With incoming hidden the missed call goes too, although the totals count it as outgoing.
        assertEquals(Arrays.asList("Anna 120", "Unknown 5"), names());

        set("incoming_call", true);
        set("outgoing_call", false);
        // Hiding outgoing also drops the missed call, so it shows only when both kinds are on.
        assertEquals(Arrays.asList("Anna 60", "+420777000111 40", "Unknown 30"), names());

        set("incoming_call", false);
        assertEquals(Arrays.asList(), names());

        set("incoming_call", true);
        set("outgoing_call", true);
        new GlobalState().setFilter("aNN");
        // The search ignores case and matches part of a name.
        assertEquals(Arrays.asList("Anna 120", "Anna 60"), names());

        new GlobalState().setFilter("+420888000111");
        // A full number finds the one caller whose name gives no match.
        assertEquals(Arrays.asList("Unknown 5"), names());
    }

    @Test
    public void dateAndTimeBoundsAreInclusive() {
        set("sum_by", "sum_none");
        // The to date takes in its whole day; times count to the minute, whatever the date.
        GlobalState.setDateFrom(DateTime.parse("2026-12-02"));
        GlobalState.setDateTo(DateTime.parse("2026-12-05"));
        // The late call on the from day and the noon call on the to day both count, and the list
        // stays longest first.
        assertEquals(Arrays.asList("Anna 120", "+420777000111 40", "Unknown 30", "Unknown 5"), names());

        GlobalState.setTimeFrom(DateTime.parse("1970-01-01T10:00"));
        GlobalState.setTimeTo(DateTime.parse("1970-01-01T12:00"));
        // Calls at exactly 10:00 and 12:00 remain, so both time bounds include their own minute.
        assertEquals(Arrays.asList("+420777000111 40", "Unknown 30"), names());
    }

    @Test
    public void durationsSplitOffDaysWhenFormatIsOn() {
        TimeFormat timeFormat = new TimeFormat();
        assertEquals("25:01:01", timeFormat.int2Time(90061, context));
        set("format", true);
        assertEquals("1 day 01:01:01", timeFormat.int2Time(90061, context));
        // 172805 is 2 × 86400 + 5, so two days and five seconds.
        assertEquals("2 days 00:00:05", timeFormat.int2Time(172805, context));
    }
}
