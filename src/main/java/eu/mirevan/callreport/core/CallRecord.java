/*
 * Holds one report row: a single call, a group of merged calls, or a total, with its call count.
 * QueryCalls fills it through setters, then grows the counter and duration with addCounter and
 * addDuration while merging. A type of -1 marks a row that may mix incoming and outgoing calls.
 */
package eu.mirevan.callreport.core;

import org.joda.time.DateTime;

@SuppressWarnings("WeakerAccess")
public class CallRecord {
    private String name;
    private String number;
    private DateTime date;
    private DateTime time;
    private long duration;
    private int type;
    private int counter;

    /**
     * The count starts at zero, and sumContacts raises it to one when it first keeps the row. Rows
     * that are never summed stay at zero.
     */
    CallRecord() {
        setCounter(0);
    }


    /**
     * Used to copy finished rows and to build total rows, which pass null for number, date and
     * time.
     */
    CallRecord(String name, String number, DateTime date, DateTime time, long duration, int type, int counter) {
        setName(name);
        setNumber(number);
        setDate(date);
        setTime(time);
        setDuration(duration);
        setType(type);
        setCounter(counter);
    }

    private void setCounter(int value) {
        counter = value;
    }

    public void setName(String value) {
        name = value;
    }

    void setNumber(String value) {
        number = value;
    }

    void setDate(DateTime value) {
        date = value;
    }

    void setDuration(long value) {
        duration = value;
    }

    void setTime(DateTime value) {
        time = value;
    }

    void setType(int value) {
        type = value;
    }

    void addCounter() {
        counter++;
    }

    void addDuration(long add) {
        duration += add;
    }


    public String getName() {
        return name;
    }

    String getNumber() {
        return number;
    }

    public DateTime getDate() {
        return date;
    }

    public long getDuration() {
        return duration;
    }

    public DateTime getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public int getCounter() {
        return counter;
    }


}
