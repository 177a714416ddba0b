package eu.mirevan.callreport.activity;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import eu.mirevan.callreport.R;
import eu.mirevan.callreport.utility.DatePickerFragment;
import eu.mirevan.callreport.utility.GlobalN5;
import eu.mirevan.callreport.utility.TimePickerFragment;

import org.joda.time.format.DateTimeFormat;

/**
 * Screen for editing the date and time bounds that GlobalN5 holds statically. It handles clicks
 * for the four value fields and their four clear buttons.
 */
public class DateAndTimeActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView textViewDateFrom, textViewDateTo, textViewTimeFrom, textViewTimeTo;
    private GlobalN5 globalN5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_and_time);

        globalN5 = new GlobalN5();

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

        // Fields are prefilled from the stored bounds, and a null bound leaves its field as laid
        // out. Dates show as e.g. 2019/03/07 and times on the 24-hour clock, e.g. 14:05.
        if (GlobalN5.getDateFrom() != null) {
            textViewDateFrom.setText(GlobalN5.getDateFrom().toString(DateTimeFormat.forPattern("yyyy/MM/dd")));
        }
        if (GlobalN5.getDateTo() != null) {
            textViewDateTo.setText(GlobalN5.getDateTo().toString(DateTimeFormat.forPattern("yyyy/MM/dd")));
        }
        if (GlobalN5.getTimeFrom() != null) {
            textViewTimeFrom.setText(GlobalN5.getTimeFrom().toString(DateTimeFormat.forPattern("HH:mm")));
        }
        if (GlobalN5.getTimeTo() != null) {
            textViewTimeTo.setText(GlobalN5.getTimeTo().toString(DateTimeFormat.forPattern("HH:mm")));
        }
    }

    @Override
    public void onClick(View view) {
        // Value fields open a picker once the from/to flag is set. The date and time pickers share
        // this one flag. Clear fields null the stored bound and blank the text together, so screen
        // and store stay in step.
        switch (view.getId()) {
            case R.id.text_view_date_from:
                // Set before the dialog is shown, so the flag is already in place when the picker
                // opens.
                globalN5.setFrom(true);
                showDatePickerDialog();
                break;
            case R.id.text_view_date_to:
                globalN5.setFrom(false);
                showDatePickerDialog();
                break;
            case R.id.text_view_time_from:
                globalN5.setFrom(true);
                showTimePickerDialog();
                break;
            case R.id.text_view_time_to:
                globalN5.setFrom(false);
                showTimePickerDialog();
                break;
            case R.id.text_view_date_from_clear:
                GlobalN5.setDateFrom(null);
                textViewDateFrom.setText("");
                break;
            case R.id.text_view_date_to_clear:
                GlobalN5.setDateTo(null);
                textViewDateTo.setText("");
                break;
            case R.id.text_view_time_from_clear:
                GlobalN5.setTimeFrom(null);
                textViewTimeFrom.setText("");
                break;
            case R.id.text_view_time_to_clear:
                GlobalN5.setTimeTo(null);
                textViewTimeTo.setText("");
                break;
        }
    }

    /**
     * The tag names the dialog fragment in the fragment manager.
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
