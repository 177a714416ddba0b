/*
 * Holds one call-log entry as searchCalls in QueryCalls reads it: the number with spaces removed,
 * the call type code, the duration, and one timestamp stored as both date and time. searchCalls
 * leaves the name unset; only the public setter fills it.
 */
package eu.mirevan.callreport.core;

import org.joda.time.DateTime;

public class Call {
    private String name;
    private String number;
    private DateTime date;
    /**
     * Holds the same instant as date; the time filters read only its hour and minute.
     */
    private DateTime time;
    private int type;
    private long duration;

    @SuppressWarnings("unused")
    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    @SuppressWarnings("WeakerAccess")
    public String getNumber() {
        return number;
    }

    void setNumber(String number) {
        this.number = number;
    }

    DateTime getDate() {
        return date;
    }

    void setDate(DateTime value) {
        date = value;
    }

    DateTime getTime() {
        return time;
    }

    void setTime(DateTime value) {
        time = value;
    }

    int getType() {
        return type;
    }

    void setType(int value) {
        type = value;
    }

    long getDuration() {
        return duration;
    }

    void setDuration(long value) {
        duration = value;
    }
}
