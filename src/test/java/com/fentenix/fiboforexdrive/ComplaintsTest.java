/*
 * Walks the complaints screens for a logged-in user: the list, the new-complaint form with its
 * optional file and the thread of one complaint. Forms live in the dialog tagged "Dialog";
 * sendForm fills and sends one, and confirmTicket waits for the answer dialog, closes it and waits
 * for the reloaded list. File picking is answered by pickFile, which must follow the attach click
 * that starts the picker for a result. Checks compare what the screens show with what
 * CabinetServer recorded under the user's phone.
 */
package com.fentenix.fiboforexdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.activities.ComplaintMessagesActivity;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Complaints: the list, a new complaint with its form and file, and a complaint's thread. */
@RunWith(RobolectricTestRunner.class)
public class ComplaintsTest extends AppTestBase {

    /**
     * Text of a TextView found by id on the activity.
     */
    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the file picker the screen opened with a small file. */
    private void pickFile(Activity activity, String content) throws Exception {
        // A real temporary file gives the content resolver bytes to return for its URI.
        File file = File.createTempFile("receipt", ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        Uri uri = Uri.fromFile(file);
        // Registers the stream with Robolectric's content resolver so the app can open the URI it
        // gets back.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        // Takes the pending start-for-result the attach button made; without that earlier click
        // there is none to answer.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers RESULT_OK with the file's URI as the picker's reply.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Opens the form, picks the cause position, types the description and, when given, the
     * other-cause text, then sends.
     */
    private void sendForm(ComplaintsActivity screen, int cause, String description, String other) throws Exception {
        screen.findViewById(R.id.button_complaints_open).performClick();
        Dialog form = shownDialog(screen);
        choose((Spinner) form.findViewById(R.id.spinner_complaints_cause_type), cause);
        ((EditText) form.findViewById(R.id.edit_complaints_description)).setText(description);
        if (other != null) {
            ((EditText) form.findViewById(R.id.edit_complaints_cause_other)).setText(other);
        }
        form.findViewById(R.id.button_complaints_send).performClick();
    }

    /**
     * Dialog 502 is awaited as the reply to a sent form; its OK button closes it, the looper is
     * advanced a second for delayed work, and the list must then reach the given count.
     */
    private void confirmTicket(ComplaintsActivity screen, int count) throws Exception {
        waitFor(() -> shownDialogId(screen) == 502);
        shownDialog(screen).findViewById(R.id.button_complaints_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = (ListView) screen.findViewById(R.id.list_complaints);
        waitFor(() -> list.getAdapter().getCount() == count);
    }

    @Test
    public void complaintsAreSentListedAndOpened() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String phone = newUser("secret1", "22", "272");
        // Only logs in; the screen below is built without an intent and uses the state the login
        // left.
        mainPage(phone, "secret1");
        ComplaintsActivity screen = Robolectric.buildActivity(ComplaintsActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list_complaints);
        // Nothing is counted until no dialog is shown.
        waitFor(() -> shownDialogId(screen) == 0);
        assertEquals(0, list.getAdapter().getCount());

        screen.findViewById(R.id.button_complaints_open).performClick();
        Dialog empty = shownDialog(screen);
        ((EditText) empty.findViewById(R.id.edit_complaints_description)).setText("No cause chosen");
        empty.findViewById(R.id.button_complaints_send).performClick();
        // A form without a cause leaves the form dialog, 501, on screen.
        assertEquals("a form without a cause is not sent", 501, shownDialogId(screen));
        empty.findViewById(R.id.button_complaints_close).performClick();

        // Cause position 8 with other text "Platform" is sent as cause_type "0".
        sendForm(screen, 8, "The quotes froze", "Platform");
        confirmTicket(screen, 1);
        List<JsonObject> sent = server.complaints.get(phone);
        assertEquals("0", sent.get(0).get("cause_type").getAsString());

        screen.findViewById(R.id.button_complaints_open).performClick();
        shownDialog(screen).findViewById(R.id.button_complaints_attach).performClick();
        // pickFile answers the picker that the form's attach button opened.
        pickFile(screen, "receipt 42");
        // The attach field then holds a name starting with "attach_".
        assertTrue(((EditText) shownDialog(screen).findViewById(R.id.edit_complaints_attach)).getText().toString().startsWith("attach_"));
        Dialog form = shownDialog(screen);
        choose((Spinner) form.findViewById(R.id.spinner_complaints_cause_type), 3);
        ((EditText) form.findViewById(R.id.edit_complaints_description)).setText("Deposit not credited");
        form.findViewById(R.id.button_complaints_send).performClick();
        confirmTicket(screen, 2);

        JsonObject second = sent.get(1);
        // The file reaches the server inside the first message of the second complaint.
        assertEquals(1, second.getAsJsonArray("messages").get(0).getAsJsonObject().getAsJsonArray("attachments").size());
        String[] causes = screen.getResources().getStringArray(R.array.complaints_cause_types);
        // Rows keep sending order; the complaint with other text is titled by that text, the other
        // by the cause name at its chosen position.
        assertEquals("Platform", ((java.util.Map) list.getAdapter().getItem(0)).get("title"));
        assertEquals(causes[3], ((java.util.Map) list.getAdapter().getItem(1)).get("title"));

        // Tapping row 1 starts the thread of the second complaint.
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(screen).getNextStartedActivity();
        ComplaintMessagesActivity thread = Robolectric.buildActivity(ComplaintMessagesActivity.class, open).setup().get();
        ListView messages = (ListView) thread.findViewById(R.id.list_complaint_messages);
        // The thread holds one message: the description, a line break and then "attachment".
        waitFor(() -> messages.getAdapter().getCount() == 1);
        assertEquals(causes[3], text(thread, R.id.text_complaint_messages_title));
        assertEquals(second.get("urn").getAsString(), text(thread, R.id.text_complaint_messages_urn));
        String first = (String) ((java.util.Map) messages.getAdapter().getItem(0)).get("message");
        assertTrue(first.startsWith("Deposit not credited\nattachment"));
    }

    @Test
    public void repliesWithAndWithoutAFileReloadTheThread() throws Exception {
        String phone = newUser("secret1", "22", "272");
        mainPage(phone, "secret1");
        ComplaintsActivity screen = Robolectric.buildActivity(ComplaintsActivity.class).setup().get();
        // Null leaves the other-cause field untouched.
        sendForm(screen, 2, "Slow quotes", null);
        confirmTicket(screen, 1);

        ((ListView) screen.findViewById(R.id.list_complaints)).performItemClick(null, 0, 0);
        ComplaintMessagesActivity thread = Robolectric.buildActivity(ComplaintMessagesActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView messages = (ListView) thread.findViewById(R.id.list_complaint_messages);
        waitFor(() -> messages.getAdapter().getCount() == 1);

        thread.findViewById(R.id.button_complaint_messages_send).performClick();
        // Sending with an empty message adds nothing to the server's thread.
        assertEquals(1, server.complaints.get(phone).get(0).getAsJsonArray("messages").size());

        ((EditText) thread.findViewById(R.id.edit_complaint_messages_message)).setText("Any news?");
        thread.findViewById(R.id.button_complaint_messages_send).performClick();
        // Each sent reply reloads the thread, so the count grows by one.
        waitFor(() -> messages.getAdapter().getCount() == 2);

        thread.findViewById(R.id.button_complaint_messages_attach).performClick();
        // The thread screen's attach button started its own picker, answered here.
        pickFile(thread, "screenshot");
        ((EditText) thread.findViewById(R.id.edit_complaint_messages_message)).setText("See the file");
        thread.findViewById(R.id.button_complaint_messages_send).performClick();
        waitFor(() -> messages.getAdapter().getCount() == 3);
        // A reply with a file reads as its text, a line break and "attachment".
        assertTrue(((String) ((java.util.Map) messages.getAdapter().getItem(2)).get("message")).startsWith("See the file\nattachment"));
    }
}
