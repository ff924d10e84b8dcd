/*
 * Drives the broker messages screen under Robolectric against the fake server from the base class.
 * Each test logs in a fresh user through messages() and fills the new-message form with write().
 * It then checks both the list rows on screen and the threads stored in server.messages under that
 * user's phone. Thread rows sit behind a list header, so rows() counts the wrapped adapter and row
 * data is read at position 1. pickFile answers whatever picker the screen last started for a
 * result, so the attach button must be clicked first. The last test follows a row into the thread
 * screen and closes the thread on the server side.
 */
package com.fentenix.fiboforexdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.activities.MessageMessagesActivity;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Messages to the broker: the threads and their filters, a new message with a file, a thread and its replies. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTestBase {

    /**
     * Phone of the user created by messages(); tests use it as the key into server.messages.
     */
    private String phone;

    /**
     * Creates the user and logs in before the screen is built, so its first load runs as that
     * user. Then it advances the main looper by 100 ms and waits until shownDialogId reports 0,
     * which the tests treat as the end of the initial load.
     */
    private MessagesActivity messages() throws Exception {
        phone = newUser("secret1", "22", "272");
        mainPage(phone, "secret1");
        MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> shownDialogId(screen) == 0);
        return screen;
    }

    /**
     * Counts thread rows, not views: the list wraps its adapter in a HeaderViewListAdapter, so the
     * wrapped count leaves the header out, and a list with no adapter yet counts as 0.
     */
    private static int rows(MessagesActivity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.list_messages)).getAdapter();
        return adapter == null ? 0 : ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount();
    }

    /**
     * Opens the new-message form and fills subject and text without sending, so each caller
     * decides which button to press next; the first test passes an empty pair to check the
     * refusal.
     */
    private void write(MessagesActivity screen, String subject, String text) {
        screen.findViewById(R.id.button_messages_open).performClick();
        Dialog form = shownDialog(screen);
        ((EditText) form.findViewById(R.id.edit_messages_open_subject)).setText(subject);
        ((EditText) form.findViewById(R.id.edit_messages_open_message)).setText(text);
    }

    /** Answers the file picker the screen opened with a file of the given size. */
    private void pickFile(Activity screen, long size) throws Exception {
        // The temp file gets its size from setLength with no data written, so even the 13 MiB case
        // costs no writes; its .pdf suffix is what the attach label is later checked against.
        File file = File.createTempFile("statement", ".pdf");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        Uri uri = Uri.fromFile(file);
        // Registers a stream for the file's uri with the shadow content resolver so the screen can
        // read the picked file.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        // Takes the intent of the last activity started for a result; if the screen started none,
        // this is null and the test fails here.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Two threads are sent, then the close, open and all filters must show 1, 1 and 2 rows in
     * turn.
     */
    @Test
    public void messagesAreWrittenListedAndFiltered() throws Exception {
        MessagesActivity screen = messages();
        assertEquals(0, rows(screen));

        write(screen, "", "");
        shownDialog(screen).findViewById(R.id.button_messages_open_send).performClick();
        // Sending an empty subject and text must leave dialog 701 shown rather than add a thread;
        // it is dismissed by hand before the next write.
        assertEquals("an empty form is not sent", 701, shownDialogId(screen));
        shownDialog(screen).dismiss();

        write(screen, "Bonus", "When is the bonus paid?");
        shownDialog(screen).findViewById(R.id.button_messages_open_send).performClick();
        waitFor(() -> rows(screen) == 1);
        write(screen, "Spread", "Why did the spread widen?");
        shownDialog(screen).findViewById(R.id.button_messages_open_send).performClick();
        waitFor(() -> rows(screen) == 2);

        // Closes the first thread directly in the fake server's list, so only a reload through the
        // filter can show the change.
        List<JsonObject> threads = server.messages.get(phone);
        threads.get(0).addProperty("status", "closed");
        screen.onContextItemSelected(new RoboMenuItem(R.id.action_messages_filter_close));
        waitFor(() -> rows(screen) == 1);
        // Position 1 because position 0 of the header-wrapped adapter is the header; the only row
        // left is the closed bonus thread.
        Map row = (Map) ((HeaderViewListAdapter) ((ListView) screen.findViewById(R.id.list_messages)).getAdapter()).getItem(1);
        assertEquals("When is the bonus paid?", row.get("message"));
        assertEquals("1 closed", row.get("for_is_read"));
        screen.onContextItemSelected(new RoboMenuItem(R.id.action_messages_filter_open));
        // Waits on the row's text rather than the count, since the closed filter also left one row
        // and rows() == 1 would hold before the open filter's reload arrives.
        waitFor(() -> "Why did the spread widen?".equals(((Map) ((ListView) screen.findViewById(R.id.list_messages)).getAdapter().getItem(1)).get("message")));
        assertEquals(1, rows(screen));
        // The all filter brings both threads back.
        screen.onContextItemSelected(new RoboMenuItem(R.id.action_messages_filter_all));
        waitFor(() -> rows(screen) == 2);
    }

    @Test
    public void aFileGoesWithTheMessageUnlessItIsTooLarge() throws Exception {
        // The storage permission is granted before the screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MessagesActivity screen = messages();

        write(screen, "Statement", "Please see the statement");
        shownDialog(screen).findViewById(R.id.button_messages_open_attach).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Returns a file uri that does not exist; the progress dialog must be gone afterwards, so
        // an unreadable pick ends the wait instead of leaving it up.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/missing/statement.pdf"))));
        assertFalse("a file that cannot be read ends the wait", screen.progressDialog.isShowing());
        shownDialog(screen).findViewById(R.id.button_messages_open_attach).performClick();
        // 13 × 1024 × 1024 = 13,631,488 bytes, which the send below refuses with the file-size
        // snackbar, leaving no thread on the server.
        pickFile(screen, 13 * 1024 * 1024);
        assertTrue(((TextView) shownDialog(screen).findViewById(R.id.text_messages_open_attach)).getText().toString().endsWith(".pdf"));
        shownDialog(screen).findViewById(R.id.button_messages_open_send).performClick();
        assertEquals(screen.getString(R.string.alert_error_file_size), snackbarText(screen));
        assertEquals(0, server.messages.get(phone).size());

        // The form is opened afresh; on the server the accepted thread is at index 0, since the
        // oversized one was never stored.
        write(screen, "Statement", "Please see the statement");
        shownDialog(screen).findViewById(R.id.button_messages_open_attach).performClick();
        // A 4096-byte file is accepted and stored as one attachment.
        pickFile(screen, 4096);
        shownDialog(screen).findViewById(R.id.button_messages_open_send).performClick();
        waitFor(() -> rows(screen) == 1);
        assertEquals(1, server.messages.get(phone).get(0).getAsJsonArray("attachments").size());

        write(screen, "Thanks", "No file this time");
        shownDialog(screen).findViewById(R.id.button_messages_open_send).performClick();
        waitFor(() -> rows(screen) == 2);
        // A second message after one with a file must carry an empty attachments array, so the
        // picked file is cleared once sent.
        assertEquals("the file is not sent again", 0, server.messages.get(phone).get(1).getAsJsonArray("attachments").size());
    }

    @Test
    public void aThreadIsReadAndRepliedToUntilItIsClosed() throws Exception {
        MessagesActivity screen = messages();
        write(screen, "Withdrawal", "My withdrawal is late");
        shownDialog(screen).findViewById(R.id.button_messages_open_send).performClick();
        waitFor(() -> rows(screen) == 1);

        ListView list = (ListView) screen.findViewById(R.id.list_messages);
        // populateItems lays out the row views so that a child view exists to click; child and
        // position 1 skip the header.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(1), 1, 0);
        // The thread screen is built from the intent the list click started.
        MessageMessagesActivity thread = Robolectric.buildActivity(MessageMessagesActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Waits until the title is filled, since the thread loads after setup.
        waitFor(() -> ((TextView) thread.findViewById(R.id.text_messages_item_title)).length() > 0);
        assertEquals("Withdrawal", ((TextView) thread.findViewById(R.id.text_messages_item_title)).getText().toString());
        assertEquals("My withdrawal is late", ((TextView) thread.findViewById(R.id.text_messages_item_message)).getText().toString());

        ((EditText) thread.findViewById(R.id.edit_message_messages_message)).setText("Any news?");
        thread.findViewById(R.id.button_message_messages_send).performClick();
        ListView replies = (ListView) thread.findViewById(R.id.list_message_messages);
        // The replies list has no header, so the single reply is at position 0.
        waitFor(() -> replies.getAdapter() != null && replies.getAdapter().getCount() == 1);
        assertEquals("Any news?", ((Map) replies.getAdapter().getItem(0)).get("message"));

        // Closing the thread on the server and reloading must disable both the send button and the
        // reply field.
        server.messages.get(phone).get(0).addProperty("status", "closed");
        thread.loadMessages();
        waitFor(() -> !thread.findViewById(R.id.button_message_messages_send).isEnabled());
        assertFalse(thread.findViewById(R.id.edit_message_messages_message).isEnabled());
    }
}
