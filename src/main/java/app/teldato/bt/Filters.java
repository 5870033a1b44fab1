/*
 * Lets the user choose a vehicle nickname plus a start and end date and time for an alert list,
 * then returns the finished request URL to the calling activity. Static picker dialog fragments
 * write into shared static strings and TextViews that onCreate binds, and the apply handler reads
 * those strings together with the spinner selection. Times default to 00:00 and 23:59, so a range
 * spans whole days when no time is picked. Seconds are appended before both bounds go through
 * ConvertLocalToUTC, and every query parameter passes through AddFob.encodeParam.
 */
package app.teldato.bt;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * State is static so the static nested fragments can reach it without a reference to the activity.
 */
public class Filters extends AppCompatActivity {

    /**
     * Backing list for the spinner. This activity never adds to it, so the spinner shows whatever
     * the list holds when the adapter is built.
     */
    static ArrayList<String> VehicleNicknameSpinner = new ArrayList<>();
    /**
     * None of these values are reset in onCreate, so picks from an earlier visit remain in effect
     * on a new screen.
     */
    static String FromDate = "";
    static String ToDate = "";
    /**
     * These defaults make an unpicked range cover whole days: once seconds are appended, the start
     * becomes 00:00:00 and the end 23:59:00.
     */
    static String FromTime = "00:00";
    static String ToTime = "23:59";
    static TextView from_date;
    static TextView from_time;
    static TextView to_date;
    static TextView to_time;
    Spinner spinner;
    private Calendar myCalendar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filters);
        getSupportActionBar().hide();
        spinner = (Spinner) findViewById(R.id.spinner);
        // The static labels are reassigned here, so the fragments always write into the views of
        // the latest instance.
        from_date = (TextView) findViewById(R.id.from_date);
        from_time = (TextView) findViewById(R.id.from_time);
        to_date = (TextView) findViewById(R.id.to_date);
        to_time = (TextView) findViewById(R.id.to_time);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, VehicleNicknameSpinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences pref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                String partnerId = pref.getString("partnerId", "");
                String userName = pref.getString("user", "");
                // Appends seconds to match the yyyy-MM-dd HH:mm:ss pattern. For example, a pick of
                // 9:5 becomes 9:5:00, which the lenient parser reads as 09:05:00.
                String time1 = FromTime + ":" + "00";
                String time2 = ToTime + ":" + "00";
                // If a date was never picked, the text starts with a space. A start at the default
                // 00:00 then passes through unchanged, while any other such value fails to parse
                // and becomes empty text.
                String dateNtimeF = FromDate + " " + time1;
                String dateNTimeT = ToDate + " " + time2;
                // getSelectedItem returns null when the spinner has no items, so this needs a
                // non-empty nickname list.
                String nickname = spinner.getSelectedItem().toString();
                String url = "http://apps.obd-portal.example/obdservice/alertlist.aspx?username=" + AddFob.encodeParam(userName) + "&partnerid=" + AddFob.encodeParam(partnerId) + "&usernick=" + AddFob.encodeParam(nickname) + "&FromDate=" + AddFob.encodeParam(ConvertLocalToUTC(dateNtimeF)) + "&ToDate=" + AddFob.encodeParam(ConvertLocalToUTC(dateNTimeT)) + "&SearchType=Filter&app=obdapp";

                // The result Intent carries the URL under the key URL; the caller performs the
                // request.
                Intent mIntent = new Intent();
                mIntent.putExtra("URL", "" + url);
                setResult(Activity.RESULT_OK, mIntent);
                finish();
            }
        });

        myCalendar = Calendar.getInstance(Locale.ENGLISH);

        // Each label opens its own fragment class because the callback decides which static field
        // and label receive the choice. Classes ending in 1 serve the end of the range.
        from_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Filters.DatePickerFragment().show(getSupportFragmentManager(), "datePicker");
            }
        });

        from_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Filters.TimePickerFragment().show(getSupportFragmentManager(), "timePicker");
            }
        });

        to_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Filters.TimePickerFragment1().show(getSupportFragmentManager(), "timePicker");
            }
        });

        to_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Filters.DatePickerFragment1().show(getSupportFragmentManager(), "datePicker");
            }
        });


    }

    /**
     * Reads the text as local time in the device's default zone and rewrites it in UTC; at
     * UTC-04:00, 23:59:00 local becomes 03:59:00 on the next day. A value ending in midnight with
     * seconds, such as the default start, is returned untouched, so whole-day starts keep their
     * local form.
     */
    private String ConvertLocalToUTC(String dateNtimeF) {

        if (dateNtimeF.endsWith(" 00:00:00"))
            return dateNtimeF;
        else
        {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date value = null;
            try {
                // Parsing in the default zone and then switching to UTC before formatting keeps
                // the instant while changing its written form.
                formatter.setTimeZone(TimeZone.getDefault());
                value = formatter.parse(dateNtimeF);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                dateNtimeF = formatter.format(value);
            } catch (Exception e) {
                // Unparseable text yields empty text rather than an exception, so apply still
                // builds a URL.
                return "";
            }
            return dateNtimeF;
        }
    }

    /**
     * Formats H:m text as hh:mm a for the labels, so 23:59 gives 11:59 PM. Parse errors print a
     * stack trace and yield empty text.
     */
    private static String Convert24To12(String Dt) {

        String formattedDate = "";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm a");
            /* sdf1 display format which will be converted from sdf format */

            Date date = sdf.parse(Dt);
            System.out.println(date);
            System.out.println(sdf1.format(date));
            formattedDate = sdf1.format(date);


        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return formattedDate;

    }

    // DatePicker for Date
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {


        /**
         * Start-date dialog preset to today. The positive button uses the dialog as its own
         * listener so the choice reaches onDateSet, and Cancel only dismisses.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog mD = new DatePickerDialog(getActivity(), this, year, month, day);
            mD.setButton(mD.BUTTON_POSITIVE, "Ok", mD);
            mD.setButton(mD.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
            return mD;
        }

        /**
         * month is zero-based like Calendar.MONTH, so it is set as is. The label shows dd-MM-yyyy,
         * for example 05-03 plus the year for day 5 of month index 2, while FromDate keeps
         * yyyy-MM-dd for the query.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

            // getInstance keeps the current time of day, which neither format prints.
            Calendar newDate = Calendar.getInstance();
            newDate.set(Calendar.YEAR, year);
            newDate.set(Calendar.MONTH, month);
            newDate.set(Calendar.DAY_OF_MONTH, day);
            from_date.setText(sdf.format(newDate.getTime()));
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            FromDate = sdf.format(newDate.getTime());
        }
    }

    // Time Picker
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        /**
         * Start-time dialog that opens on the current time in 12-hour style; hourOfDay still
         * arrives as 0-23.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Create a new instance of TimePickerDialog and return it
            final TimePickerDialog mT = new TimePickerDialog(getActivity(), this, hour, minute,
                    false);
            mT.setButton(TimePickerDialog.BUTTON_POSITIVE, "Ok", mT);
            mT.setButton(TimePickerDialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
            return mT;
        }

        /**
         * Replaces the 00:00 default with unpadded text, so 7 and 0 give 7:0 and the label shows
         * 07:00 AM.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Do something with the time chosen by the user

            FromTime = hourOfDay + ":" + minute;
            from_time.setText(Convert24To12(FromTime));
        }
    }

    /**
     * End-time counterpart of TimePickerFragment, writing ToTime and to_time.
     */
    public static class TimePickerFragment1 extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Create a new instance of TimePickerDialog and return it
            final TimePickerDialog mT = new TimePickerDialog(getActivity(), this, hour, minute,
                    false);
            mT.setButton(TimePickerDialog.BUTTON_POSITIVE, "Ok", mT);
            mT.setButton(TimePickerDialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
            return mT;
        }

        /**
         * Overwrites the 23:59 default; 18 and 30 give 18:30 and the label 06:30 PM.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Do something with the time chosen by the user

            ToTime = hourOfDay + ":" + minute;
            to_time.setText(Convert24To12(ToTime));
        }
    }

    /**
     * End-date counterpart of DatePickerFragment, writing ToDate and to_date in the same two
     * formats.
     */
    public static class DatePickerFragment1 extends DialogFragment implements DatePickerDialog.OnDateSetListener {


        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog mD = new DatePickerDialog(getActivity(), this, year, month, day);
            mD.setButton(mD.BUTTON_POSITIVE, "Ok", mD);
            mD.setButton(mD.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
            return mD;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

            Calendar newDate = Calendar.getInstance();
            newDate.set(Calendar.YEAR, year);
            newDate.set(Calendar.MONTH, month);
            newDate.set(Calendar.DAY_OF_MONTH, day);
            to_date.setText(sdf.format(newDate.getTime()));
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            // ToDate keeps the query format, while the label above keeps the display format.
            ToDate = sdf.format(newDate.getTime());
        }
    }
}
