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
 * Picks the date bound on the side that GlobalN5's from flag names, shows it in that side's field
 * of DateAndTimeActivity and stores it in GlobalN5 as the start of that day.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private final GlobalN5 globalN5 = new GlobalN5();

    /**
     * Opens on the bound already stored for this side, else on today. DatePicker months are
     * zero-based.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DateTime date = globalN5.getFrom() ? GlobalN5.getDateFrom() : GlobalN5.getDateTo();
        if (date == null) {
            date = DateTime.now();
        }
        return new DatePickerDialog(getActivity(), this,
                date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        DateTime date = new LocalDate(year, month + 1, dayOfMonth).toDateTimeAtStartOfDay();
        TextView textView;

        if (globalN5.getFrom()) {
            GlobalN5.setDateFrom(date);
            textView = getActivity().findViewById(R.id.text_view_date_from);
        } else {
            GlobalN5.setDateTo(date);
            textView = getActivity().findViewById(R.id.text_view_date_to);
        }
        textView.setText(new TimeN5().formatDate(view));
    }
}
