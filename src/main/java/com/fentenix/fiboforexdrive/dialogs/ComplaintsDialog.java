/*
 * Shows one of two complaint dialogs, chosen by a numeric id. Id 501 builds a form prefilled with
 * the logged-in user's details from shared preferences, and id 502 shows the reference of a filed
 * complaint. Callers create the dialog through newInstance, which stores the id and a params list
 * in the fragment arguments. onAttach must run before onCreateDialog, because building uses the
 * host activity it saves. The form's fields, pickers and spinner are kept in fields so that the
 * click, key, editor and item-selected callbacks, all routed to this object, can check and reveal
 * them; sending hands a map of values to the host ComplaintsActivity.
 */
package com.fentenix.fiboforexdrive.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import retrofit2.Retrofit;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.ComplaintsActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the single listener for the typed fields, the date and time fields and the cause
 * spinner. Each callback tells its source apart by view id.
 */
public class ComplaintsDialog extends DialogFragment implements
        DialogInterface.OnClickListener, View.OnClickListener, View.OnKeyListener,
        AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {

    private SharedPreferences preferences;

    /**
     * Host activity saved in onAttach. Every view inflation and every call to the host below goes
     * through it.
     */
    private Activity activity;
    private Retrofit retrofit;

    /**
     * Title resources are indexed by dialogId - 500, so 501 and 502 pick indexes 1 and 2. Index 0
     * is never read, because only those two ids reach the lookup.
     */
    private int dialogId, titleResIds[] = {
        0, R.string.dialog_complaints_open_title, R.string.dialog_complaints_open_title};

    /**
     * List read back from the arguments. For id 502, its first entry is the map carrying the
     * complaint's urn.
     */
    private ArrayList params;

    /**
     * These start as empty objects so that the has() checks in the form fall back to empty text
     * when no login data is stored.
     */
    private JSONObject userData = new JSONObject(), userProfile = new JSONObject();

    private Spinner causeSpinner;

    /**
     * Form fields read by the send handler and shown, hidden or cleared by the cause spinner.
     */
    private EditText causeOtherEdit, accountEdit, ticketEdit, dateEdit, timeEdit,
            descriptionEdit, attachEdit;

    /**
     * Inline pickers stay hidden until the date or time field is tapped. Their changes are written
     * back into dateEdit and timeEdit.
     */
    private DatePicker datePicker;

    private TimePicker timePicker;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; arguments
     * are passed through newInstance instead.
     */
    public ComplaintsDialog(){}

    /**
     * Arguments go into the fragment's Bundle rather than into fields, so they come back when the
     * fragment is recreated. The contents of params must be Serializable.
     */
    public static ComplaintsDialog newInstance(int dialogId, ArrayList params) {
        ComplaintsDialog dialog = new ComplaintsDialog();
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putSerializable("params", params);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
//@formatter:off
        final android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(getActivity());
        // Any failure while building, such as a missing JSON key or view, is printed. The builder
        // is still turned into a dialog, possibly one with no title or view.
        try {
            // activity is set by onAttach, which the fragment lifecycle runs before
            // onCreateDialog.
            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            retrofit = ((AppApplication) activity.getApplication()).getRetrofit();

            dialogId = this.getArguments().getInt("dialog_id");
            params = (ArrayList) this.getArguments().getSerializable("params");

            // Stored login data must be a JSON object with a data object that contains a
            // user_profile object. If either is missing, getJSONObject throws and the catch below
            // skips the whole switch.
            String login_data = preferences.getString("user_login_data", null);
            if (login_data != null) {
                userData = new JSONObject(login_data).getJSONObject("data");
                userProfile = userData.getJSONObject("user_profile");
            }
            // Logs the params only when the app's debug flag is on.
            if (AppUtils.isDebugFlag) Log.i("Dialog mParams", "" + params);

            // Only ids 501 and 502 build content. Any other id returns the bare dialog from the
            // builder.
            switch (dialogId) {
                case 501: {
                    final View view = activity.getLayoutInflater()
                            .inflate(R.layout.dialog_complaints_open, null);

                    // Rows holding the optional personal details, shown and hidden together by
                    // formAllButton.
                    final TableRow
                            rowDocumentNum =
                            (TableRow) view.findViewById(R.id.row_complaints_document_num),
                            rowCorrespondenceAddress =
                                    (TableRow) view.findViewById(
                                            R.id.row_complaints_correspondence_address),
                            rowCountry =
                                    (TableRow) view.findViewById(R.id.row_complaints_country),
                            rowEmail =
                                    (TableRow) view.findViewById(R.id.row_complaints_email),
                            rowPhoneMobile =
                                    (TableRow) view.findViewById(R.id.row_complaints_phone_mobile);

                    TextView
                            textFirstname =
                            (TextView) view.findViewById(R.id.text_complaints_firstname),
                            textLastname =
                                    (TextView) view.findViewById(R.id.text_complaints_lastname),
                            textDocumentNum =
                                    (TextView) view.findViewById(R.id.text_complaints_document_num),
                            textCorrespondenceAddress =
                                    (TextView) view.findViewById(
                                            R.id.text_complaints_correspondence_address),
                            textCountry =
                                    (TextView) view.findViewById(R.id.text_complaints_country),
                            textEmail =
                                    (TextView) view.findViewById(R.id.text_complaints_email),
                            textPhoneMobile =
                                    (TextView) view.findViewById(R.id.text_complaints_phone_mobile);

                    causeSpinner =
                            (Spinner) view.findViewById(R.id.spinner_complaints_cause_type);
                    causeOtherEdit =
                            (EditText) view.findViewById(R.id.edit_complaints_cause_other);
                    accountEdit = (EditText) view.findViewById(R.id.edit_complaints_account);
                    ticketEdit = (EditText) view.findViewById(R.id.edit_complaints_ticket);
                    dateEdit = (EditText) view.findViewById(R.id.edit_complaints_date);
                    timeEdit = (EditText) view.findViewById(R.id.edit_complaints_time);
                    descriptionEdit =
                            (EditText) view.findViewById(R.id.edit_complaints_description);
                    attachEdit =
                            (EditText) view.findViewById(R.id.edit_complaints_attach);

                    datePicker = (DatePicker) view.findViewById(R.id.picker_complaints_date);
                    timePicker = (TimePicker) view.findViewById(R.id.picker_complaints_time);

                    final Button
                            formAllButton =
                            (Button) view.findViewById(R.id.button_complaints_form_all),
                            attachButton =
                                    (Button) view.findViewById(R.id.button_complaints_attach),
                            sendButton =
                                    (Button) view.findViewById(R.id.button_complaints_send),
                            closeButton =
                                    (Button) view.findViewById(R.id.button_complaints_close);

                    // Each label shows the stored value, passed through nullToEmpty, when the key
                    // exists, and an empty string otherwise. Document, address and country come
                    // from user_profile; the rest come from data.
                    textFirstname.setText(
                            userData.has("first_name") ?
                                    AppUtils.nullToEmpty(
                                            userData.getString("first_name")) : "");
                    textLastname.setText(
                            userData.has("last_name") ?
                                    AppUtils.nullToEmpty(
                                            userData.getString("last_name")) : "");
                    textDocumentNum.setText(
                            userProfile.has("document_num") ?
                                    AppUtils.nullToEmpty(
                                            userProfile.getString("document_num")) : "");
                    textCorrespondenceAddress.setText(
                            userProfile.has("correspondence_address") ?
                                    AppUtils.nullToEmpty(
                                            userProfile.getString("correspondence_address")) : "");
                    textCountry.setText(
                            userProfile.has("country_name") ?
                                    AppUtils.nullToEmpty(
                                            userProfile.getString("country_name")) : "");
                    textEmail.setText(
                            userData.has("email") ?
                                    AppUtils.nullToEmpty(
                                            userData.getString("email")) : "");
                    textPhoneMobile.setText(
                            userData.has("phone_mobile") ?
                                    AppUtils.nullToEmpty(
                                            userData.getString("phone_mobile")) : "");

                    formAllButton.setPaintFlags(
                            formAllButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    // Spinner entries come from the complaints_cause_types array. Positions 1 and
                    // 8 have extra fields, handled in onItemSelected and in the send check.
                    ArrayAdapter<CharSequence> appSpinnerAdapter =
                            ArrayAdapter.createFromResource(activity, R.array.complaints_cause_types,
                                    R.layout.spinner_account);
                    appSpinnerAdapter.setDropDownViewResource(
                            R.layout.spinner_account_dropdown);
                    causeSpinner.setAdapter(appSpinnerAdapter);
                    // Key and editor-action listeners re-run the highlight check on each typed
                    // field. The date and time fields instead open their pickers on click.
                    causeOtherEdit.setOnKeyListener(this);
                    accountEdit.setOnKeyListener(this);
                    ticketEdit.setOnKeyListener(this);
                    descriptionEdit.setOnKeyListener(this);
                    causeOtherEdit.setOnEditorActionListener(this);
                    accountEdit.setOnEditorActionListener(this);
                    ticketEdit.setOnEditorActionListener(this);
                    descriptionEdit.setOnEditorActionListener(this);
                    causeSpinner.setOnItemSelectedListener(this);
                    dateEdit.setOnClickListener(this);
                    timeEdit.setOnClickListener(this);

                    builder.setIcon(R.mipmap.ic_launcher);
                    // Id 501 minus 500 gives index 1 of titleResIds.
                    builder.setTitle(titleResIds[dialogId - 500]);
                    builder.setView(view);

                    formAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The new state is the opposite of rowDocumentNum's and is given to
                            // all five rows, so the rows stay in step only while they share one
                            // visibility.
                            int visi = rowDocumentNum.getVisibility() == View.VISIBLE ?
                                    View.GONE : View.VISIBLE;
                            rowDocumentNum.setVisibility(visi);
                            rowCorrespondenceAddress.setVisibility(visi);
                            rowCountry.setVisibility(visi);
                            rowEmail.setVisibility(visi);
                            rowPhoneMobile.setVisibility(visi);
                        }
                    });
                    attachButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cast relies on the host being a ComplaintsActivity. The activity
                            // decides whether a file may be attached and performs the attach.
                            ComplaintsActivity complaintsActivity = (ComplaintsActivity) activity;
                            if (complaintsActivity.canAttachFile()) {
                                complaintsActivity.attachFile();
                            }
                        }
                    });
                    // Checks the fields the chosen cause needs, then builds form data keyed as
                    // params[...] for the host to send.
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, String> data;
                            int errors, spinnerItemPos, neededErrors;
                            errors = 0;
                            // Each highlight call's result is added to errors, while neededErrors
                            // counts the calls made for the chosen cause. Spinner and description
                            // give 2, position 1 adds account, ticket, date and time for 6, and
                            // position 8 adds the other-cause text for 3.
                            spinnerItemPos = causeSpinner.getSelectedItemPosition();
                            errors += AppUtils.highlightSpinner(activity, causeSpinner, true);
                            errors += AppUtils.highlightEditText(activity, descriptionEdit, true);
                            if(spinnerItemPos == 1){
                                neededErrors = 6;
                                errors += AppUtils.highlightEditText(activity, accountEdit, true);
                                errors += AppUtils.highlightEditText(activity, ticketEdit, true);
                                errors += AppUtils.highlightEditText(activity, dateEdit, true);
                                errors += AppUtils.highlightEditText(activity, timeEdit, true);
                            } else if(spinnerItemPos == 8){
                                neededErrors = 3;
                                errors += AppUtils.highlightEditText(activity, causeOtherEdit, true);
                            } else {
                                neededErrors = 2;
                            }
                            // Send only when every checked field passed
                            if (neededErrors == errors){
                                data = new HashMap<String, String>();
                                // Position 8 is sent as cause 0, with the typed text in
                                // causeOthers. Any other position is sent as its own index; for
                                // example, position 3 gives "3".
                                data.put("params[cause]",
                                        String.valueOf(
                                                spinnerItemPos != 8 ?
                                                spinnerItemPos : 0));
                                // Description is sent for every cause, since it is always checked
                                // above.
                                data.put("params[description]", descriptionEdit.getText().toString());
                                // Only the fields shown for the chosen cause are sent;
                                // onItemSelected has already cleared the others.
                                if(spinnerItemPos == 1){
                                    data.put("params[account]", accountEdit.getText().toString());
                                    data.put("params[ticket]", ticketEdit.getText().toString());
                                    data.put("params[ticketDate]", dateEdit.getText().toString());
                                    data.put("params[ticketTime]", timeEdit.getText().toString());
                                } else if(spinnerItemPos == 8){
                                    data.put("params[causeOthers]",
                                            causeOtherEdit.getText().toString());
                                }
                                ((ComplaintsActivity) activity).sendComplaint(data);
                                // Closes the form once the host has the data. When the check
                                // fails, the dialog stays open and nothing is sent.
                                ComplaintsDialog.this.dismiss();
                            }
                        }
                    });
                    // Closes without sending, so typed values are lost with the dialog.
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ComplaintsDialog.this.dismiss();
                        }
                    });
                    break;
                }
                case 502: {
                    // Without params, the dialog keeps only the builder's defaults, with no title
                    // or view.
                    if(params != null) {
                        // The first params entry must be a map, and its urn value is shown to the
                        // user.
                        Map<String, String> data = (HashMap) params.get(0);
                        final View v = activity.getLayoutInflater()
                                .inflate(R.layout.dialog_complaints_open_finish, null);
                        Button okButton =
                                (Button) v.findViewById(R.id.button_complaints_ok);
                        TextView urn =
                                (TextView) v.findViewById(R.id.text_complaints_urn);
                        urn.setText(data.get("urn"));

                        builder.setIcon(R.mipmap.ic_launcher);
                        // Id 502 minus 500 gives index 2 of titleResIds.
                        builder.setTitle(titleResIds[dialogId - 500]);
                        builder.setView(v);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The handler is created on the UI thread during the click, so its
                                // callback runs there about 1000 ms later. By then the dismiss
                                // below has already closed the dialog.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ComplaintsActivity) activity).onComplaintOpened();
                                    }
                                }, 1000);
                                ComplaintsDialog.this.dismiss();
                            }
                        });
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.create();
//@formatter:on
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the context to be an Activity.
        activity = (Activity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            android.support.v7.app.AlertDialog alert = (android.support.v7.app.AlertDialog) getDialog();
            // The result of alert.getButton(...) is not used. Any exception, such as the dialog not yet
            // being created, is swallowed.
            alert.getButton(DialogInterface.BUTTON_POSITIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // Clicks arrive only from the date and time fields wired in onCreateDialog.
            switch(view.getId()) {
                case R.id.edit_complaints_date:
                    // Tapping the field toggles the picker. It starts at today, written to the
                    // empty field, and keeps a date already picked when it reopens.
                    final boolean isDateVisible = datePicker.getVisibility() == View.VISIBLE;
                    if(!isDateVisible){
                        Calendar today = Calendar.getInstance();
                        // The change listener is attached only when the field is empty, and init
                        // also puts today in the picker. A picker reopened with a date already
                        // picked keeps both its date and its listener.
                        if (dateEdit.getText().length() == 0) datePicker.init(
                                today.get(Calendar.YEAR),
                                today.get(Calendar.MONTH),
                                today.get(Calendar.DAY_OF_MONTH),
                                new DatePicker.OnDateChangedListener() {
                                    String month, day;
                                    @Override
                                    public void onDateChanged(DatePicker view,
                                                              int year, int monthOfYear, int dayOfMonth) {
                                        // Months arrive zero-based, so one is added, and single
                                        // digits get a leading zero: monthOfYear 2 and dayOfMonth
                                        // 5 give "03" and "05".
                                        month = monthOfYear + 1 < 10 ?
                                                "0" + (monthOfYear + 1) : String.valueOf(monthOfYear + 1);
                                        day = dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
                                        dateEdit.setText(year+"-"+month+"-"+day);
                                    }
                                });
                        // Fills the empty field with today in the same padded year-month-day form,
                        // so the field has a value even if the picker is never moved. Locale.US
                        // keeps the digits ASCII.
                        if (dateEdit.getText().length() == 0) dateEdit.setText(String.format(Locale.US, "%d-%02d-%02d",
                                today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)));
                        // Fades the picker in from fully transparent each time it opens.
                        datePicker.setAlpha(0.0f);
                        datePicker.animate().alpha(1.0f);
                    }
                    // Toggles the picker: a visible one hides and a hidden one shows.
                    datePicker.setVisibility(isDateVisible ? View.GONE : View.VISIBLE);
                    break;
                case R.id.edit_complaints_time:
                    final boolean isTimeVisible = timePicker.getVisibility() == View.VISIBLE;
                    if(!isTimeVisible){
                        Calendar now = Calendar.getInstance();
                        // A time already picked stays; an empty field gets the current time.
                        final boolean isTimeEmpty = timeEdit.getText().length() == 0;
                        if (isTimeEmpty) timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
                        if (isTimeEmpty) timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
                        // The 24-hour view matches the HH:mm text written to the field.
                        timePicker.setIs24HourView(true);
                        // The listener is set on every open, replacing the previous one. Hour 9
                        // and minute 5 become "09:05".
                        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                            String hour, minute;
                            @Override
                            public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour) {
                                hour = hourOfDay < 10 ? "0" + hourOfDay : String.valueOf(hourOfDay);
                                minute = minuteOfHour < 10 ? "0" + minuteOfHour : String.valueOf(minuteOfHour);
                                timeEdit.setText(hour+":"+minute);
                            }
                        });
                        if (isTimeEmpty) timeEdit.setText(String.format(Locale.US, "%02d:%02d",
                                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
                        timePicker.setAlpha(0.0f);
                        timePicker.animate().alpha(1.0f);
                    }
                    timePicker.setVisibility(isTimeVisible ? View.GONE : View.VISIBLE);
                    break;
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        try {
            switch (view.getId()) {
                case R.id.edit_complaints_cause_other:
                    // An ENTER key or any key release triggers the check, so the highlight follows
                    // the text as it is typed.
                    if (keyCode == KeyEvent.KEYCODE_ENTER ||
                            event.getAction() == KeyEvent.KEYCODE_DEL ||
                            event.getAction() == KeyEvent.ACTION_UP) {
                        AppUtils.highlightEditText(activity, causeOtherEdit, true);
                    }
                    break;
                case R.id.edit_complaints_account:
                    if (keyCode == KeyEvent.KEYCODE_ENTER ||
                            event.getAction() == KeyEvent.KEYCODE_DEL ||
                            event.getAction() == KeyEvent.ACTION_UP) {
                        AppUtils.highlightEditText(activity, accountEdit, true);
                    }
                    break;
                case R.id.edit_complaints_ticket:
                    if (keyCode == KeyEvent.KEYCODE_ENTER ||
                            event.getAction() == KeyEvent.KEYCODE_DEL ||
                            event.getAction() == KeyEvent.ACTION_UP) {
                        AppUtils.highlightEditText(activity, ticketEdit, true);
                    }
                    break;
                case R.id.edit_complaints_date:
                    if (keyCode == KeyEvent.KEYCODE_ENTER ||
                            event.getAction() == KeyEvent.KEYCODE_DEL ||
                            event.getAction() == KeyEvent.ACTION_UP) {
                        AppUtils.highlightEditText(activity, dateEdit, true);
                    }
                    break;
                case R.id.edit_complaints_time:
                    if (keyCode == KeyEvent.KEYCODE_ENTER ||
                            event.getAction() == KeyEvent.KEYCODE_DEL ||
                            event.getAction() == KeyEvent.ACTION_UP) {
                        AppUtils.highlightEditText(activity, timeEdit, true);
                    }
                    break;
                case R.id.edit_complaints_description:
                    if (keyCode == KeyEvent.KEYCODE_ENTER ||
                            event.getAction() == KeyEvent.KEYCODE_DEL ||
                            event.getAction() == KeyEvent.ACTION_UP) {
                        AppUtils.highlightEditText(activity, descriptionEdit, true);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        try {
            switch (view.getId()) {
                case R.id.edit_complaints_cause_other:
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT) {
                        AppUtils.highlightEditText(activity, causeOtherEdit, true);
                    }
                    break;
                case R.id.edit_complaints_account:
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT) {
                        AppUtils.highlightEditText(activity, accountEdit, true);
                    }
                    break;
                case R.id.edit_complaints_ticket:
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT) {
                        AppUtils.highlightEditText(activity, ticketEdit, true);
                    }
                    break;
                case R.id.edit_complaints_date:
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT) {
                        AppUtils.highlightEditText(activity, dateEdit, true);
                    }
                    break;
                case R.id.edit_complaints_time:
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT) {
                        AppUtils.highlightEditText(activity, timeEdit, true);
                    }
                    break;
                case R.id.edit_complaints_description:
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT) {
                        AppUtils.highlightEditText(activity, descriptionEdit, true);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        String selectedItem = adapterView.getSelectedItem().toString();
        switch (adapterView.getId()) {
            case R.id.spinner_complaints_cause_type:
                causeOtherEdit.setVisibility(View.GONE);
                accountEdit.setVisibility(View.GONE);
                ticketEdit.setVisibility(View.GONE);
                dateEdit.setVisibility(View.GONE);
                datePicker.setVisibility(View.GONE);
                timeEdit.setVisibility(View.GONE);
                timePicker.setVisibility(View.GONE);
                causeOtherEdit.setText("");
                accountEdit.setText("");
                ticketEdit.setText("");
                // Clearing date and time makes the pickers reset to the current moment the next
                // time they open.
                dateEdit.setText("");
                timeEdit.setText("");
                // Position 1 shows account, ticket, date and time, and position 8 shows the
                // free-text cause; every other position shows none of them.
                if(position == 1){
                    accountEdit.setVisibility(View.VISIBLE);
                    ticketEdit.setVisibility(View.VISIBLE);
                    dateEdit.setVisibility(View.VISIBLE);
                    timeEdit.setVisibility(View.VISIBLE);
                } else if(position == 8){
                    causeOtherEdit.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
    @Override
    public void onNothingSelected(AdapterView adapterView) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
