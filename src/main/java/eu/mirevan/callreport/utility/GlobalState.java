/*
 * Holds the search filter, the side flag the pickers read, and the date and time bounds, all in
 * static fields that live as long as the process. The pickers write the bounds and the report code
 * can read them through the static getters; from and filter go through instance methods but still
 * share a single value.
 */
package eu.mirevan.callreport.utility;

import org.joda.time.DateTime;

/**
 * A global holder of state variables.
 */
public class GlobalState {

    /**
     * All fields are static, so every instance shares one state. The date and time bounds stay
     * null until they are set.
     */
    private static boolean from;
    private static String filter;
    private static DateTime dateFrom;
    private static DateTime dateTo;
    private static DateTime timeFrom;
    private static DateTime timeTo;

    /**
     * Only a null filter is replaced, so creating another instance never clears a filter that was
     * already set.
     */
    public GlobalState() {
        // Default to an empty filter
        if (filter == null) {
            filter = "";
        }
    }

    /**
     * From starts as false, so this never returns null.
     */
    public Boolean getFrom() {
        return from;
    }

    public void setFrom(boolean f) {
        from = f;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Any string, null included, is stored as given; only the next constructor call turns a null
     * back into an empty filter.
     */
    public void setFilter(String f) {
        filter = f;
    }

    public static DateTime getDateFrom() {
        return dateFrom;
    }
    public static void setDateFrom(DateTime df) {
        dateFrom = df;
    }
    public static DateTime getDateTo() {
        return dateTo;
    }
    public static void setDateTo(DateTime dt) {
        dateTo = dt;
    }

    public static DateTime getTimeFrom() {
        return timeFrom;
    }
    public static void setTimeFrom(DateTime tf) {
        timeFrom = tf;
    }
    public static DateTime getTimeTo() {
        return timeTo;
    }
    public static void setTimeTo(DateTime tt) {
        timeTo = tt;
    }
}
