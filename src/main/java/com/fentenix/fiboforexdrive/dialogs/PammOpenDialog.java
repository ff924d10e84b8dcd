/*
 * Builds one of two dialogs by "dialog_id": 801 returns early as a message with a close button,
 * and any other id builds the open form from the account maps in params index 0. The spinner lists
 * the accounts in list order, so its selected position indexes straight back into that list when
 * sending. The end date comes from a date picker and is written into the button's label. Send
 * passes the name, account, currency and date to the host's createPamm without dismissing, so the
 * form stays open for the host to update through getDialogView.
 */
package com.fentenix.fiboforexdrive.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.activities.PammManagerActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * PAMM dialogs (8xx): 801 tells where PAMM accounts are opened; 802 is the open form on
 * PammManagerActivity, with the user's accounts (params 0) to choose the currency from.
 */
public class PammOpenDialog extends DialogFragment {

    /**
     * Host saved in onAttach and cast to PammManagerActivity on send.
     */
    private Activity activity;
    /**
     * Stays null when the dialog is 801.
     */
    private View dialogView;

    public static PammOpenDialog newInstance(int id, ArrayList params) {
        PammOpenDialog dialog = new PammOpenDialog();
        Bundle args = new Bundle();
        args.putInt("dialog_id", id);
        args.putSerializable("params", params);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The open form's view, where the host marks a name in use or sets the end date.
     */
    public View getDialogView() {
        return dialogView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        try {
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.title_activity_pamm);
            if (getArguments().getInt("dialog_id") == 801) {
                builder.setMessage(R.string.dialog_pamm_open_info);
                builder.setPositiveButton(R.string.form_button_close, null);
                return builder.create();
            }

            // params index 0 must be a list of maps holding "number", "currency" and "account_num"
            // keys.
            final ArrayList<Map<String, String>> accounts = (ArrayList<Map<String, String>>) ((ArrayList) getArguments().getSerializable("params")).get(0);
            dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_pamm_open, null);
            final Spinner accountSpinner = (Spinner) dialogView.findViewById(R.id.spinner_pamm_manager_open_account);
            final EditText nameEdit = (EditText) dialogView.findViewById(R.id.edit_pamm_manager_open_name);
            final Button dateEndButton = (Button) dialogView.findViewById(R.id.button_pamm_manager_open_date_end);
            ArrayList<String> names = new ArrayList<>();
            for (Map<String, String> account : accounts) {
                // The label uses "number", but send uses "account_num" for the account.
                names.add(account.get("number") + " " + account.get("currency"));
            }
            accountSpinner.setAdapter(new ArrayAdapter<>(activity, R.layout.spinner_account, names));

            dateEndButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on today's date each time, not on a date picked before.
                    Calendar today = Calendar.getInstance();
                    new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            // DatePicker counts months from 0, so one is added. Month 0 and day 5
                            // are written as 01-05 after the four-digit year.
                            dateEndButton.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
                        }
                    }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
                }
            });
            dialogView.findViewById(R.id.button_pamm_manager_open_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends only when highlightEditText returns 1 for the name. Unlike the other
                    // forms, the dialog is not dismissed here.
                    if (AppUtils.highlightEditText(activity, nameEdit, true) == 1) {
                        Map<String, String> account = accounts.get(accountSpinner.getSelectedItemPosition());
                        Map<String, String> params = new HashMap<>();
                        params.put("params[name]", nameEdit.getText().toString());
                        params.put("params[account]", account.get("account_num"));
                        params.put("params[currency]", account.get("currency"));
                        // The button keeps its label until a date is picked; the server then
                        // answers with the end date it needs.
                        params.put("params[date_end]", dateEndButton.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}") ?
                                dateEndButton.getText().toString() : "");
                        ((PammManagerActivity) activity).createPamm(params);
                    }
                }
            });
            builder.setView(dialogView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After an exception, the partly built dialog is still returned.
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreateDialog, so activity is set when the form is inflated.
        activity = (Activity) context;
    }
}
