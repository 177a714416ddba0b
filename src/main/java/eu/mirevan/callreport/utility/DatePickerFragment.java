/*
 * Runs a date dialog for one side of the date window. The side is not kept here: it is read from
 * GlobalState's shared from flag both when the dialog opens and when a date is set, so the caller
 * must set that flag first and leave it alone until the user picks. The picked day is written to
 * the static date bound for that side and echoed into the matching text view of the hosting
 * activity.
 */
package eu.mirevan.callreport.utility;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import eu.mirevan.callreport.R;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Picks the date bound on the side that GlobalState's from flag names, shows it in that side's
 * field of DateAndTimeActivity and stores it in GlobalState as the start of that day.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private final GlobalState globalState = new GlobalState();

    /**
     * Opens on the bound already stored for this side, else on today. DatePicker months are
     * zero-based.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DateTime date = globalState.getFrom() ? GlobalState.getDateFrom() : GlobalState.getDateTo();
        if (date == null) {
            date = DateTime.now();
        }
        return new DatePickerDialog(getActivity(), this,
                date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The picker's month is zero-based, so 11 becomes 12; the bound is midnight of that day in
        // the default time zone.
        DateTime date = new LocalDate(year, month + 1, dayOfMonth).toDateTimeAtStartOfDay();
        TextView textView;

        if (globalState.getFrom()) {
            GlobalState.setDateFrom(date);
            textView = getActivity().findViewById(R.id.text_view_date_from);
        } else {
            GlobalState.setDateTo(date);
            textView = getActivity().findViewById(R.id.text_view_date_to);
        }
        textView.setText(new TimeFormat().formatDate(view));
    }
}
