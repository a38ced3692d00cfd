/*
 * Lets the user pick a day, shows it as day-month-year, and opens SearchDoubtsActivity with the
 * subject passed in and the start of that day in milliseconds as the timestamp.
 */
package com.quanetix.gpinstructor.general_activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.models.SubjectModel;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SetDateActivity extends AppCompatActivity {

    /**
     * The last picked date, with the month zero-based as the DatePicker reports it.
     */
    private int mStartYear;
    private int mStartMonth;
    private int mStartDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_date);

        final Button mDate = findViewById(R.id.set_date_date_select_btn_id);
        final TextView mDateView = findViewById(R.id.set_date_date_view_btn_id);

        final SubjectModel subjectModel = (SubjectModel) getIntent().getSerializableExtra("subjectModel");

        // Taken when the screen is created, so the picker opens on that day.
        final Calendar calendar = Calendar.getInstance();

        mDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(SetDateActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        mStartYear = year;
                        mStartMonth = month;
                        mStartDay = dayOfMonth;

                        // DatePicker months run from 0 to 11, so one is added for display: day 5
                        // of month index 2 shows as 5-3 followed by the year.
                        final String dateString = dayOfMonth + "-" + (month + 1) + "-" + year;

                        mDateView.setText(dateString);

                        // GregorianCalendar with no time fields gives midnight of the picked day
                        // in the device's default time zone, so SearchDoubtsActivity lists doubts
                        // from that midnight onward.
                        long timestamp = new GregorianCalendar(mStartYear,
                                mStartMonth,mStartDay).getTimeInMillis();

                        // A new search screen starts on each pick, and this screen stays open
                        // behind it.
                        startActivity(new Intent(SetDateActivity.this,
                                SearchDoubtsActivity.class)
                                .putExtra("subjectModel",subjectModel)
                                .putExtra("timestamp",timestamp));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }
}
