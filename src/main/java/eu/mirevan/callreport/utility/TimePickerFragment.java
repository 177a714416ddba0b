/*
 * Runs a 24-hour time dialog for one side of the time window, reading GlobalState's shared from
 * flag when the dialog opens and again when a time is set, so the flag must not change in between.
 * The chosen time is formatted as HH:mm, parsed back into a DateTime that carries only hour and
 * minute, stored as that side's static bound and shown in the matching text view.
 */
package eu.mirevan.callreport.utility;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.TimePicker;

import eu.mirevan.callreport.R;

import org.joda.time.DateTime;

/**
 * Picks the time bound on the side that GlobalState's from flag names, on the 24-hour clock, shows
 * it in that side's field of DateAndTimeActivity and stores it in GlobalState.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private final GlobalState globalState = new GlobalState();

    /**
     * Opens on the bound already stored for this side, else on now.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DateTime time = globalState.getFrom() ? GlobalState.getTimeFrom() : GlobalState.getTimeTo();
        if (time == null) {
            time = DateTime.now();
        }
        // The last argument makes the dialog use the 24-hour clock, matching the HH:mm text
        // written on set.
        return new TimePickerDialog(getActivity(), this,
                time.getHourOfDay(), time.getMinuteOfHour(), true);
    }

    /**
     * The bound is parsed back from the shown text, so field and store hold the same minute.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        TimeFormat timeFormat = new TimeFormat();
        String time = timeFormat.formatTime(view, hourOfDay, minute);
        TextView textView;

        if (globalState.getFrom()) {
            // If parsing failed, the null is stored, which reads back the same as a bound that was
            // never set.
            GlobalState.setTimeFrom(timeFormat.stringToTime(time));
            textView = getActivity().findViewById(R.id.text_view_time_from);
        } else {
            GlobalState.setTimeTo(timeFormat.stringToTime(time));
            textView = getActivity().findViewById(R.id.text_view_time_to);
        }
        textView.setText(time);
    }
}
