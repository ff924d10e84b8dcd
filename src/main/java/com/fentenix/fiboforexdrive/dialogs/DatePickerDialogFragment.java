/*
 * Shows a date picker dialog set to today by default and hands the chosen date to the host
 * activity through OnDatePickerListener. newInstance stores an optional params list whose first
 * map can preset the date and, for an IB report, set the earliest day that can be picked. onAttach
 * rejects hosts that do not implement the listener, and onDetach drops the reference.
 */
package com.fentenix.fiboforexdrive.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private SharedPreferences preferences;

    private OnDatePickerListener listener;

    private ArrayList params;

    public interface OnDatePickerListener {
        /**
         * month is zero-based, as DatePickerDialog delivers it.
         */
        void onDatePicked(int year, int month, int day);
    }

    public DatePickerDialogFragment(){}

    public static DatePickerDialogFragment newInstance(ArrayList params) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("params", params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR),
                month = today.get(Calendar.MONTH),
                day = today.get(Calendar.DAY_OF_MONTH);
        // Stays 0, meaning no lower limit, unless both ib_report and account_date_create are
        // present.
        int minDate = 0;
        // Defaults to today. A preset is used only when the first params entry is a Map holding
        // all three keys: year, month (zero-based) and day. A null params list throws here.
        // An IB report's dates start no earlier than the account's creation (yyyymmdd).
        if (this.getArguments() != null) {
            params = (ArrayList) this.getArguments().getSerializable("params");
            if(!params.isEmpty()) {
                Map<String, Integer> date = (HashMap) params.get(0);
                if (date.containsKey("year") && date.containsKey("month") &&
                        date.containsKey("day")) {
                    year = date.get("year");
                    month = date.get("month");
                    day = date.get("day");
                }
                if (date.containsKey("ib_report") && date.containsKey("account_date_create")) {
                    minDate = date.get("account_date_create");
                }
            }
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, this, year, month, day);
        if (minDate > 0) {
            Calendar created = Calendar.getInstance();
            // clear() zeroes every field, including the time, so the limit starts at the beginning
            // of that day.
            created.clear();
            // Splits a yyyymmdd number arithmetically. For Y*10000+M*100+D, /10000 yields Y,
            // /100%100 yields M (minus 1 for Calendar's zero-based month) and %100 yields D.
            created.set(minDate / 10000, minDate / 100 % 100 - 1, minDate % 100);
            dialog.getDatePicker().setMinDate(created.getTimeInMillis());
        }
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time, so a host without the interface fails before any date can be
        // picked.
        if (!(context instanceof OnDatePickerListener)) {
            throw new RuntimeException(
                    context.toString() + " must implement OnDatePickerListener");
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        listener = (OnDatePickerListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Forwards the picked values unchanged, with the month still zero-based. listener is null
        // after onDetach.
        listener.onDatePicked(year, month, day);
    }
}
