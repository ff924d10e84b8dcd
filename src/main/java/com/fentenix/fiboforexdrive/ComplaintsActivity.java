/*
 * Lists the user's complaints and lets them file new ones. onCreate binds the complaints list to a
 * SimpleAdapter and calls loadComplaints, which empties that list and hands it to a
 * ComplaintsManager to fill; refreshList and onComplaintOpened redraw or reload it. A new
 * complaint uses dialog 501: onClick clears any earlier attachment, attachFile opens the picker
 * (request 14), onActivityResult copies the file to the cache and records attachmentPath, and
 * sendComplaint sends the form data with that path. A 100 result from a child closes this screen
 * and passes 100 up.
 */
package com.fentenix.fiboforexdrive;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fentenix.fiboforexdrive.account.ComplaintsManager;
import com.fentenix.fiboforexdrive.activities.ComplaintMessagesActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * The user's complaints: the list, the form of a new one (dialog 501) with an optional file, and
 * each complaint's thread.
 */
public class ComplaintsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Read by the live chat button when it is tapped.
     */
    private SharedPreferences preferences;
    private FloatingActionButton fab;
    /**
     * Rows shown by the adapter; each map gives "title", "urn" and "time" to the row views, and
     * "id" to open the complaint's thread.
     */
    private ArrayList<Map<String, String>> complaints = new ArrayList<>();
    private SimpleAdapter adapter;
    /**
     * Cache path of the file picked for the complaint being written, or null when there is none;
     * it is cleared when the form opens and after each send.
     */
    private String attachmentPath;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complaints);

        // Any failure while building the screen is printed and swallowed, so whatever was set up
        // before it stays in place.
        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_complaints);

            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openLiveChat(ComplaintsActivity.this, preferences);
                }
            });

            adapter = new SimpleAdapter(this, complaints, R.layout.list_complaints_item,
                    new String[]{"title", "urn", "time"},
                    new int[]{R.id.text_complaints_item_title, R.id.text_complaints_item_urn, R.id.text_complaints_item_time});
            ListView listView = (ListView) findViewById(R.id.list_complaints);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            ((Button) findViewById(R.id.button_complaints_open)).setOnClickListener(this);

            loadComplaints();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A new manager is built for every request from the shared Retrofit in AppApplication and the
     * device id, so nothing is kept between calls.
     */
    private ComplaintsManager manager()
    {
        return new ComplaintsManager(this, fab, ((AppApplication) getApplication()).getRetrofit(), AppUtils.getDeviceId(this));
    }

    private void loadComplaints()
    {
        // The request only appends, so the list is emptied first.
        complaints.clear();
        // Redraws at once so old rows don't stay on screen while the request runs.
        adapter.notifyDataSetChanged();
        manager().loadComplaints(this, complaints);
    }

    /**
     * Only redraws; the rows themselves are added to complaints elsewhere.
     */
    public void refreshList()
    {
        adapter.notifyDataSetChanged();
    }

    public void sendComplaint(Map<String, String> data)
    {
        // The path is read before it is cleared, so this complaint gets the file and the next one
        // starts without it.
        manager().createComplaint(data, attachmentPath);
        attachmentPath = null;
    }

    /**
     * Reloads the whole list, so the new complaint appears along with the others.
     */
    public void onComplaintOpened()
    {
        loadComplaints();
    }

    /**
     * Returns true only when storage write access is already granted; otherwise it shows the
     * error, asks for the permission (request 10) and returns false, so the caller must try again
     * after the user answers.
     */
    public boolean canAttachFile()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        AppUtils.showErrorSnackbar(this, fab, getResources().getString(R.string.alert_disable_storage));
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
        return false;
    }

    public void attachFile()
    {
        // Accepts any openable file of any type; the choice comes back in onActivityResult under
        // request 14.
        Intent attachment = new Intent(Intent.ACTION_GET_CONTENT);
        attachment.addCategory(Intent.CATEGORY_OPENABLE);
        attachment.setType("*/*");
        startActivityForResult(Intent.createChooser(attachment, getResources().getString(R.string.dialog_select_image_choose)), 14);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(this, ComplaintMessagesActivity.class);
        // The row's "id" string becomes the int extra for the thread screen, e.g. "37" gives 37;
        // the screen opens under request 58.
        intent.putExtra("id", Integer.parseInt(complaints.get(position).get("id")));
        AppUtils.startActivityForResultWithAnim(this, intent, 58);
    }

    @Override
    public void onClick(View view)
    {
        // A new form starts with no attachment, even if a file was picked for a form that was
        // closed without sending.
        attachmentPath = null;
        AppUtils.showDialogFragment(this, 501, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try
        {
            if (requestCode == 14 && resultCode == RESULT_OK)
            {
                // The chosen file is copied into the app's cache and sent from there.
                Uri uri = data.getData();
                // The temp name keeps the source's extension, e.g. a picked pdf becomes
                // attach_<digits>.pdf in the cache directory.
                File file = File.createTempFile("attach_", "." + AppUtils.getFileExtension(this, uri), getCacheDir());
                // The path is stored only when the copy succeeds; otherwise attachmentPath keeps
                // its earlier value.
                if (AppUtils.copyUriToFile(this, uri, file.getAbsolutePath()))
                {
                    attachmentPath = file.getAbsolutePath();
                    DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("Dialog");
                    // The form gets the file name only if it is still showing; if it was closed,
                    // the next onClick clears the path anyway.
                    if (dialog != null && dialog.getDialog() != null)
                    {
                        ((EditText) dialog.getDialog().findViewById(R.id.edit_complaints_attach)).setText(file.getName());
                    }
                }
            }
            else if (resultCode == 100)
            {
                // A 100 from any child screen is passed up, and this screen closes.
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
        // The slide animation is applied after the default back handling has finished the
        // activity.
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
            // Settings opens under request 28; its result is acted on only when it is 100.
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
            // After going back, control still reaches the superclass call below instead of
            // returning true.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
