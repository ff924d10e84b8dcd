/*
 * Shows whether the client's identity is confirmed and uploads a picked image of the document.
 * refreshStatus reads the cached login JSON from default SharedPreferences and picks one of three
 * status texts. The choose button opens an image chooser under request 14. The picked image is
 * copied into a cache temp file and handed to AccountRequestHandler.uploadFile with the "passport"
 * type. Result code 100 from any child screen is passed upward by finishing.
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
import android.widget.TextView;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.SettingsActivity;
import com.fentenix.fiboforexdrive.account.AccountRequestHandler;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Identity confirmation of a client (dialog 8 leads here): an image of the document is uploaded and
 * the confirmation state is shown.
 */
public class ProfilePersonalityActivity extends AppCompatActivity implements View.OnClickListener
{
    private SharedPreferences prefs;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_personality);

        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_profile_personality);

            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openLiveChat(ProfilePersonalityActivity.this, prefs);
                }
            });

            ((Button) findViewById(R.id.button_profile_personality_choose)).setOnClickListener(this);

            // The status is set once here. refreshStatus is public so it can be run again when the
            // cached login data changes.
            refreshStatus();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void refreshStatus()
    {
        try
        {
            // Expects user_login_data to hold a JSON object with a nested data object. When the
            // preference is missing, parsing the default fails, the catch prints it, and the
            // status text keeps its layout value.
            JSONObject data = new JSONObject(prefs.getString("user_login_data", "")).getJSONObject("data");
            // Read before the flag check, so a missing confirm_personality key throws and leaves
            // the text unchanged even for a confirmed client.
            String state = data.getString("confirm_personality");
            ((TextView) findViewById(R.id.text_profile_personality_status)).setText(
                    AppUtils.checkStatusFlag(data, "is_confirm_personality") ? R.string.text_profile_personality_confirmed
                            : state.equals("0") ? R.string.text_profile_personality_none : R.string.text_profile_personality_pending);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view)
    {
        Intent image = new Intent(Intent.ACTION_GET_CONTENT);
        image.addCategory(Intent.CATEGORY_OPENABLE);
        // Only image content is offered, and the pick returns under request 14.
        image.setType("image/*");
        startActivityForResult(Intent.createChooser(image, getResources().getString(R.string.dialog_select_image_choose)), 14);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try
        {
            if (requestCode == 14 && resultCode == RESULT_OK)
            {
                // The chosen image is copied into the app's cache and uploaded from there.
                Uri uri = data.getData();
                // The name is personality_, then random digits, then the extension reported for
                // the URI. A null data intent throws here and is only printed.
                File file = File.createTempFile("personality_", "." + AppUtils.getFileExtension(this, uri), getCacheDir());
                // If the copy fails, nothing is uploaded and no message is shown here.
                if (AppUtils.copyUriToFile(this, uri, file.getAbsolutePath()))
                {
                    // The handler gets both the cache copy's path and the original URI, with
                    // "passport" as the upload type.
                    new AccountRequestHandler(this, fab, ((AppApplication) getApplication()).getRetrofit(), AppUtils.getDeviceId(this))
                            .uploadFile("passport", file.getName(), file.getAbsolutePath(), uri);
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
            // Home falls through to the super call after going back.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
