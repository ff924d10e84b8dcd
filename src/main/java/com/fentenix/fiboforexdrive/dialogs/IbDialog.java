/*
 * Builds one dialog chosen by the "dialog_id" argument. Most cases inflate a layout whose button
 * checks the input, passes it to a method of the host activity and dismisses. The host is saved in
 * onAttach, which runs before onCreateDialog, and each case casts it to the class it expects, so
 * showing an id on another host fails that cast. Any exception while building is only logged, and
 * a dialog is still returned with what was set, such as the icon and title.
 */
package com.fentenix.fiboforexdrive.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.IbActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.activities.IbClientsActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Introducing-broker dialogs (6xx): 601 the application form, 602 the form-sent notice, 603 the
 * agreement, 605 settings, 607 name, 609 program, all on IbActivity; 611 one client's details on
 * IbClientsActivity.
 */
public class IbDialog extends DialogFragment {

    /**
     * Host saved in onAttach. The cases cast it to IbActivity or IbClientsActivity.
     */
    private Activity activity;
    private int dialogId;
    /**
     * Raw list from the arguments. Only case 611 reads it.
     */
    private ArrayList params;

    /**
     * Arguments go in the fragment's Bundle so they survive re-creation. params and its elements
     * must be Serializable.
     */
    public static IbDialog newInstance(int id, ArrayList params) {
        IbDialog dialog = new IbDialog();
        Bundle args = new Bundle();
        args.putInt("dialog_id", id);
        args.putSerializable("params", params);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        try {
            dialogId = getArguments().getInt("dialog_id");
            params = (ArrayList) getArguments().getSerializable("params");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.title_activity_ib);

            // An id with no case here gives a dialog with only the icon and title.
            switch (dialogId) {
                case 601: {
                    final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ib_form, null);
                    final EditText siteEdit = (EditText) view.findViewById(R.id.edit_ib_form_site);
                    final EditText commentEdit = (EditText) view.findViewById(R.id.edit_ib_form_comment);
                    view.findViewById(R.id.button_ib_form_send).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The results are added rather than joined with &&, so both fields are
                            // checked even when the first fails. Only a sum of 2, meaning both
                            // passed, sends the form.
                            if (AppUtils.highlightEditText(activity, siteEdit, true) + AppUtils.highlightEditText(activity, commentEdit, true) == 2) {
                                Map<String, String> form = new HashMap<>();
                                form.put("params[form][site]", siteEdit.getText().toString());
                                form.put("params[form][comment]", commentEdit.getText().toString());
                                ((IbActivity) activity).sendForm(form);
                                dismiss();
                            }
                        }
                    });
                    builder.setView(view);
                    break;
                }
                case 602:
                    builder.setMessage(R.string.dialog_ib_form_sent);
                    // A null listener makes the button simply close the dialog.
                    builder.setPositiveButton(R.string.form_button_close, null);
                    break;
                case 603: {
                    final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ib_agreement, null);
                    final CheckBox acceptCheck = (CheckBox) view.findViewById(R.id.check_ib_agreement_accept);
                    ((TextView) view.findViewById(R.id.text_ib_agreement)).setText(R.string.text_ib_agreement);
                    view.findViewById(R.id.button_ib_agreement_accept).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If the box is unchecked, the click does nothing and the dialog stays
                            // open.
                            if (acceptCheck.isChecked()) {
                                Map<String, String> agreement = new HashMap<>();
                                agreement.put("params[agreement][accept]", "1");
                                ((IbActivity) activity).createAgreement(agreement);
                                dismiss();
                            }
                        }
                    });
                    builder.setView(view);
                    break;
                }
                case 605: {
                    final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ib_settings, null);
                    final CheckBox reportsCheck = (CheckBox) view.findViewById(R.id.check_ib_settings_reports);
                    // The box is checked only when the host's userProfile has an ibSettings object
                    // whose "reports" value is the string "1". A missing object or key leaves it
                    // unchecked, because optString then gives an empty string.
                    JSONObject stored = ((IbActivity) activity).userProfile.optJSONObject("ibSettings");
                    reportsCheck.setChecked(stored != null && stored.optString("reports").equals("1"));
                    view.findViewById(R.id.button_ib_settings_save).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, String> settings = new HashMap<>();
                            // The choice is sent as "1" or "0".
                            settings.put("params[settings][reports]", reportsCheck.isChecked() ? "1" : "0");
                            ((IbActivity) activity).changeSettings(settings);
                            dismiss();
                        }
                    });
                    builder.setView(view);
                    break;
                }
                case 607: {
                    final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ib_name, null);
                    final EditText nameEdit = (EditText) view.findViewById(R.id.edit_ib_name);
                    view.findViewById(R.id.button_ib_name_save).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The name is sent only when highlightEditText returns 1 for it.
                            // Otherwise the dialog stays open.
                            if (AppUtils.highlightEditText(activity, nameEdit, true) == 1) {
                                ((IbActivity) activity).changeName(nameEdit.getText().toString());
                                dismiss();
                            }
                        }
                    });
                    builder.setView(view);
                    break;
                }
                case 609: {
                    final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ib_program, null);
                    final Spinner programSpinner = (Spinner) view.findViewById(R.id.spinner_ib_program);
                    // The spinner lists the ib_programs string array in its resource order.
                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.ib_programs, R.layout.spinner_account);
                    adapter.setDropDownViewResource(R.layout.spinner_account_dropdown);
                    programSpinner.setAdapter(adapter);
                    view.findViewById(R.id.button_ib_program_save).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((IbActivity) activity).changeProgram(programSpinner.getSelectedItemPosition());
                            dismiss();
                        }
                    });
                    builder.setView(view);
                    break;
                }
                case 611: {
                    final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ib_client, null);
                    // Matches each client's "id" against params index 0 with equals, so that
                    // element must be a String to match. If several clients match, the last one
                    // fills the fields. If none match, the fields keep their layout text.
                    for (Map<String, String> client : ((IbClientsActivity) activity).clients) {
                        if (client.get("id").equals(params.get(0))) {
                            ((TextView) view.findViewById(R.id.text_ib_client_name)).setText(client.get("name"));
                            ((TextView) view.findViewById(R.id.text_ib_client_email)).setText(client.get("email"));
                            ((TextView) view.findViewById(R.id.text_ib_client_date)).setText(client.get("date"));
                        }
                    }
                    builder.setView(view);
                    // A close button is added because this case has no button of its own.
                    builder.setPositiveButton(R.string.form_button_close, null);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }
}
