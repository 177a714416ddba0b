/*
 * Converts between the app's time values and the text it shows: durations in seconds to H:MM:SS
 * with an optional day prefix, picker values to yyyy/MM/dd and HH:mm, and HH:mm text back to a
 * DateTime. The time picker fragment formats a picked time and then parses that same text back, so
 * the format written and the format parsed must stay in step.
 */
package eu.mirevan.callreport.utility;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import eu.mirevan.callreport.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DateTime;

public class TimeFormat {
    /**
     * Splits a count of seconds into hours, minutes and seconds. With the "format" preference on,
     * whole days are split off too: 90061 gives 25 hours, so one day plus 01:01:01. With it off,
     * the result is 25:01:01.
     */
    public String int2Time(long s, Context context) {
        String dt = "";
        long secs = s % 60;
        s /= 60;
        long min = s % 60;
        long hour = s / 60;
        boolean showDt = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("format", false);
        if (showDt) {
            long days = 0;
            if (hour > 23) {
                days = hour / 24;
            }
            hour -= 24 * days;
            // Exactly one day shows the day word with no count in front.
            if (days == 1) dt = context.getString(R.string.day) + " ";
            if (days > 1) dt = days + " " + context.getString(R.string.days) + " ";
        }
        // %02d pads but never cuts, so 100 hours with the format preference off prints as
        // 100:00:00.
        return dt + String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, secs);
    }

    /**
     * Returns null when the text does not parse as HH:mm. Only hour and minute are read, so the
     * date part comes from the parser's default day.
     */
    DateTime stringToTime (String timestr) {

        DateTime t = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            t = new DateTime(sdf.parse(timestr).getTime());

        } catch (ParseException e) {
            // A failed parse prints the trace and leaves t null, and that null is what the caller
            // receives.
            e.printStackTrace();
        }

        return t;

    }

    /**
     * DatePicker months are zero-based, hence the +1.
     */
    String formatDate (DatePicker dp) {
        return String.format(Locale.getDefault(), "%04d/%02d/%02d",
                dp.getYear(), dp.getMonth() + 1, dp.getDayOfMonth());
    }

    /**
     * h and m are used only below API 23, where getHour and getMinute do not exist.
     */
    String formatTime (TimePicker tp, int h, int m) {
        String t = String.format(Locale.getDefault(), "%02d:%02d", h, m);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            t = String.format(Locale.getDefault(), "%02d:%02d", tp.getHour(), tp.getMinute());
        }
        return t;
    }


}
