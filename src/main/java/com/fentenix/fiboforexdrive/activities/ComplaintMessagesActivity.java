/*
 * Shows one complaint thread and lets the user reply, with an optional attached file. messages is
 * the single list behind the SimpleAdapter. loadMessages empties it, resets the reply form, and
 * has a fresh ComplaintsManager fill it; setComplaintInfo and refreshList are the public hooks
 * that set the header and redraw. The attach button opens a content chooser under request 14 and
 * copies the pick into a cache temp file, whose path is kept until the next loadMessages. Any
 * other click checks the reply text and posts it with that path. Result code 100 from a child
 * screen is passed upward by finishing with 100.
 */
package com.fentenix.fiboforexdrive.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.SettingsActivity;
import com.fentenix.fiboforexdrive.account.ComplaintsManager;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One complaint's thread (extra "id"), with a reply field and an optional attached file.
 */
public class ComplaintMessagesActivity extends AppCompatActivity implements View.OnClickListener
{
    private SharedPreferences preferences;
    private FloatingActionButton fab;
    /**
     * Read from the "id" extra. It is 0 when the extra is absent, and that 0 is still sent as the
     * thread id.
     */
    private int complaintId;
    /**
     * Shared by reference with the adapter and the manager, so it must be changed in place, never
     * reassigned, or the list view stops following it.
     */
    private ArrayList<Map<String, String>> messages = new ArrayList<>();
    private SimpleAdapter adapter;
    private EditText replyEdit;
    private TextView attachText;
    /**
     * Null means no attachment. It is set only after a successful copy and cleared by
     * loadMessages.
     */
    private String attachmentPath;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complaint_messages);

        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_complaint_messages);

            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            complaintId = getIntent().getIntExtra("id", 0);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openLiveChat(ComplaintMessagesActivity.this, preferences);
                }
            });

            // Each row map supplies "message" and "time", which fill the item's message and time
            // views, in that order.
            adapter = new SimpleAdapter(this, messages, R.layout.list_complaint_messages_item,
                    new String[]{"message", "time"},
                    new int[]{R.id.text_complaint_messages_item_message, R.id.text_complaint_messages_item_time});
            ((ListView) findViewById(R.id.list_complaint_messages)).setAdapter(adapter);
            replyEdit = (EditText) findViewById(R.id.edit_complaint_messages_message);
            attachText = (TextView) findViewById(R.id.text_complaint_messages_attach);
            ((Button) findViewById(R.id.button_complaint_messages_attach)).setOnClickListener(this);
            ((Button) findViewById(R.id.button_complaint_messages_send)).setOnClickListener(this);

            // Runs last because loadMessages touches the adapter, replyEdit and attachText, which
            // must all exist first.
            loadMessages();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A new manager is built for each request with the current fab, the application's Retrofit and
     * the device id. fab must already be assigned, which onCreate does before any request.
     */
    private ComplaintsManager manager()
    {
        return new ComplaintsManager(this, fab, ((AppApplication) getApplication()).getRetrofit(), AppUtils.getDeviceId(this));
    }

    public void loadMessages()
    {
        // The request only appends, so the thread is emptied first.
        messages.clear();
        // Redraws at once so the old thread disappears before the reply arrives.
        adapter.notifyDataSetChanged();
        replyEdit.setText("");
        attachText.setText("");
        attachmentPath = null;
        manager().loadComplaintMessages(this, complaintId, messages);
    }

    public void setComplaintInfo(String title, String urn, String time)
    {
        ((TextView) findViewById(R.id.text_complaint_messages_title)).setText(title);
        ((TextView) findViewById(R.id.text_complaint_messages_urn)).setText(urn);
        ((TextView) findViewById(R.id.text_complaint_messages_time)).setText(time);
    }

    public void refreshList()
    {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view)
    {
        // Every click that is not the attach button is treated as a send. Only the attach and send
        // buttons use this listener.
        if (view.getId() == R.id.button_complaint_messages_attach)
        {
            Intent attachment = new Intent(Intent.ACTION_GET_CONTENT);
            attachment.addCategory(Intent.CATEGORY_OPENABLE);
            attachment.setType("*/*");
            // Request code 14 is the one onActivityResult matches to handle the picked file.
            startActivityForResult(Intent.createChooser(attachment, getResources().getString(R.string.dialog_select_image_choose)), 14);
        }
        else if (AppUtils.highlightEditText(this, replyEdit, true) == 1)
        {
            Map<String, String> data = new HashMap<>();
            // Both values go as form strings under params[...] keys. attachmentPath travels
            // separately and may be null.
            data.put("params[complaintID]", String.valueOf(complaintId));
            data.put("params[message]", replyEdit.getText().toString());
            manager().createComplaintMessage(data, attachmentPath);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try
        {
            if (requestCode == 14 && resultCode == RESULT_OK)
            {
                Uri uri = data.getData();
                // The name is attach_, then random digits from createTempFile, then the extension
                // reported for the URI, for example ".pdf". A null data intent throws here and is
                // only printed.
                File file = File.createTempFile("attach_", "." + AppUtils.getFileExtension(this, uri), getCacheDir());
                // If the copy fails, any earlier attachment stays selected and its label is
                // unchanged.
                if (AppUtils.copyUriToFile(this, uri, file.getAbsolutePath()))
                {
                    attachmentPath = file.getAbsolutePath();
                    attachText.setText(getResources().getString(R.string.form_field_file) + " " + file.getName());
                }
            }
            else if (resultCode == 100)
            {
                setResult(100);
                finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        AppUtils.overrideSlideAnimation(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            AppUtils.startActivityForResultWithAnim(this, new Intent(this, SettingsActivity.class), 28);
            return true;
        }
        else if (id == R.id.action_exit)
        {
            AppUtils.showDialogFragment(this, 1, null);
            return true;
        }
        else if (id == android.R.id.home)
        {
            // Home falls through to the super call after going back, while the two items above
            // return true.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
