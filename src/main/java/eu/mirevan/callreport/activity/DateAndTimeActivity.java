/*
 * Shows and edits four optional bounds (date from, date to, time from, time to) that GlobalState
 * holds through static getters and setters. onCreate routes all eight views to the one onClick,
 * then fills each value field whose bound is set: dates use the pattern yyyy/MM/dd and times
 * HH:mm. Tapping a value field first records through globalState.setFrom whether the from or the
 * to bound is being edited, then opens a date or time picker fragment. Tapping a clear button sets
 * that bound to null and blanks its field.
 */
package eu.mirevan.callreport.activity;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import eu.mirevan.callreport.R;
import eu.mirevan.callreport.utility.DatePickerFragment;
import eu.mirevan.callreport.utility.GlobalState;
import eu.mirevan.callreport.utility.TimePickerFragment;

import org.joda.time.format.DateTimeFormat;

/**
 * Screen for editing the date and time bounds that GlobalState holds statically. It handles clicks
 * for the four value fields and their four clear buttons.
 */
public class DateAndTimeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The value fields are kept as members because onClick blanks their text; the clear buttons
     * stay locals in onCreate since only their clicks matter.
     */
    private TextView textViewDateFrom, textViewDateTo, textViewTimeFrom, textViewTimeTo;
    private GlobalState globalState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_and_time);

        // This instance is used only for setFrom; the bound values themselves are read and written
        // through the static accessors.
        globalState = new GlobalState();

        textViewDateFrom = findViewById(R.id.text_view_date_from);
        textViewDateTo = findViewById(R.id.text_view_date_to);
        textViewTimeFrom = findViewById(R.id.text_view_time_from);
        textViewTimeTo = findViewById(R.id.text_view_time_to);

        TextView textViewDateFromClear = findViewById(R.id.text_view_date_from_clear);
        TextView textViewDateToClear = findViewById(R.id.text_view_date_to_clear);
        TextView textViewTimeFromClear = findViewById(R.id.text_view_time_from_clear);
        TextView textViewTimeToClear = findViewById(R.id.text_view_time_to_clear);

        textViewDateFrom.setOnClickListener(this);
        textViewDateTo.setOnClickListener(this);
        textViewTimeFrom.setOnClickListener(this);
        textViewTimeTo.setOnClickListener(this);

        textViewDateFromClear.setOnClickListener(this);
        textViewDateToClear.setOnClickListener(this);
        textViewTimeFromClear.setOnClickListener(this);
        textViewTimeToClear.setOnClickListener(this);

        // A field is filled only when its bound is set, so an unset bound keeps the layout's text.
        // Times print as two-digit 24-hour fields, e.g. 9:05 becomes "09:05".
        if (GlobalState.getDateFrom() != null) {
            textViewDateFrom.setText(GlobalState.getDateFrom().toString(DateTimeFormat.forPattern("yyyy/MM/dd")));
        }
        if (GlobalState.getDateTo() != null) {
            textViewDateTo.setText(GlobalState.getDateTo().toString(DateTimeFormat.forPattern("yyyy/MM/dd")));
        }
        if (GlobalState.getTimeFrom() != null) {
            textViewTimeFrom.setText(GlobalState.getTimeFrom().toString(DateTimeFormat.forPattern("HH:mm")));
        }
        if (GlobalState.getTimeTo() != null) {
            textViewTimeTo.setText(GlobalState.getTimeTo().toString(DateTimeFormat.forPattern("HH:mm")));
        }
    }

    @Override
    public void onClick(View view) {
        // Each case matches one of the eight view ids wired up in onCreate; a click on any other
        // view falls through with no effect.
        switch (view.getId()) {
            case R.id.text_view_date_from:
                // setFrom runs before the dialog is shown, so the flag already holds the right
                // side when the picker opens; the date and time pickers share this one flag.
                globalState.setFrom(true);
                showDatePickerDialog();
                break;
            case R.id.text_view_date_to:
                globalState.setFrom(false);
                showDatePickerDialog();
                break;
            case R.id.text_view_time_from:
                globalState.setFrom(true);
                showTimePickerDialog();
                break;
            case R.id.text_view_time_to:
                globalState.setFrom(false);
                showTimePickerDialog();
                break;
            case R.id.text_view_date_from_clear:
                // The bound is nulled in GlobalState as well as on screen, so when this screen is
                // opened again the null check in onCreate leaves the field empty.
                GlobalState.setDateFrom(null);
                textViewDateFrom.setText("");
                break;
            case R.id.text_view_date_to_clear:
                GlobalState.setDateTo(null);
                textViewDateTo.setText("");
                break;
            case R.id.text_view_time_from_clear:
                GlobalState.setTimeFrom(null);
                textViewTimeFrom.setText("");
                break;
            case R.id.text_view_time_to_clear:
                GlobalState.setTimeTo(null);
                textViewTimeTo.setText("");
                break;
        }
    }

    /**
     * Each picker is shown through the framework fragment manager under its own tag.
     */
    private void showDatePickerDialog() {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "datePicker");
    }

    private void showTimePickerDialog() {
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.show(getFragmentManager(), "timePicker");
    }
}
