/*
 * Builds the new-message form from a layout. The attach button opens the host's file picker only
 * when its checkStorageAccess returns true. The send button passes the subject and text to the
 * host's createMessage under params[header] and params[message], then closes. The inflated view is
 * kept in dialogView so the host can still reach it after a file is picked.
 */
package com.fentenix.fiboforexdrive.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fentenix.fiboforexdrive.MessagesActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Messages dialogs (7xx): 701 is the form of a new message with its subject, text and an optional
 * file. The host must be a MessagesActivity.
 */
public class OpenMessageDialog extends DialogFragment {

    /**
     * Host saved in onAttach and cast to MessagesActivity by both buttons.
     */
    private Activity activity;
    /**
     * Null until onCreateDialog runs, then replaced by the view inflated on each call.
     */
    private View dialogView;

    public static OpenMessageDialog newInstance(int id, ArrayList params) {
        OpenMessageDialog dialog = new OpenMessageDialog();
        Bundle args = new Bundle();
        args.putInt("dialog_id", id);
        args.putSerializable("params", params);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The form's view, where the host shows the name of the attached file.
     */
    public View getDialogView() {
        return dialogView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        try {
            dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_messages_open, null);
            final EditText subjectEdit = (EditText) dialogView.findViewById(R.id.edit_messages_open_subject);
            final EditText messageEdit = (EditText) dialogView.findViewById(R.id.edit_messages_open_message);
            Button attachButton = (Button) dialogView.findViewById(R.id.button_messages_open_attach);
            Button sendButton = (Button) dialogView.findViewById(R.id.button_messages_open_send);

            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.menu_nav_messages);
            builder.setView(dialogView);

            attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessagesActivity messagesActivity = (MessagesActivity) activity;
                    // When checkStorageAccess returns false, the click does nothing more here.
                    if (messagesActivity.checkStorageAccess()) {
                        messagesActivity.openFilePicker();
                    }
                }
            });
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both fields are required; each highlight call gives 1 for a filled field.
                    int filled = AppUtils.highlightEditText(activity, subjectEdit, true)
                            + AppUtils.highlightEditText(activity, messageEdit, true);
                    if (filled == 2) {
                        Map<String, String> params = new HashMap<>();
                        params.put("params[header]", subjectEdit.getText().toString());
                        params.put("params[message]", messageEdit.getText().toString());
                        ((MessagesActivity) activity).createMessage(params);
                        // The form closes as soon as createMessage is called, so it does not wait
                        // on that call's outcome.
                        dismiss();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After an exception, the partly built dialog is still returned.
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreateDialog, so activity is set before any button can be clicked.
        activity = (Activity) context;
    }
}
