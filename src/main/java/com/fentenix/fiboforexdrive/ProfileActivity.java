/*
 * Shows the name, email and mobile phone taken from the JSON stored under "user_login_data".
 * onCreate fills the fields from that stored copy at once. onResume then asks an
 * AccountRequestHandler to reload the user, and refreshProfile is the public method that re-reads
 * the preference and redraws the fields. The button shows dialog 8, and a 100 result from a child
 * closes this screen and passes 100 up.
 */
package com.fentenix.fiboforexdrive;

import android.content.Intent;
import android.content.SharedPreferences;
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

import com.fentenix.fiboforexdrive.account.AccountRequestHandler;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import org.json.JSONObject;

/**
 * The user's profile as stored in "user_login_data", refreshed from the server on every resume.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener
{
    private SharedPreferences preferences;
    private FloatingActionButton fab;
    private TextView nameText;
    private TextView emailText;
    private TextView phoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_profile);

            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openLiveChat(ProfileActivity.this, preferences);
                }
            });

            nameText = (TextView) findViewById(R.id.text_profile_name);
            emailText = (TextView) findViewById(R.id.text_profile_email);
            phoneText = (TextView) findViewById(R.id.text_profile_phone);
            ((Button) findViewById(R.id.button_profile_trader)).setOnClickListener(this);

            refreshProfile();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every return to the screen, after onCreate has already drawn the stored copy, so
        // the screen has data before the reply arrives.
        new AccountRequestHandler(this, fab, ((AppApplication) getApplication()).getRetrofit(), AppUtils.getDeviceId(this)).reloadUser();
    }

    public void refreshProfile()
    {
        try
        {
            // Without stored data the fields keep the text they had.
            String loginData = preferences.getString("user_login_data", null);
            if (loginData != null)
            {
                // The stored shape read here is {"data": {"last_name", "first_name", "email",
                // "user_profile": {"phone_mobile"}}}.
                JSONObject data = new JSONObject(loginData).getJSONObject("data");
                // The last name comes first, joined by one space, e.g. last "B" and first "A" give
                // "B A".
                nameText.setText(AppUtils.nullToEmpty(data.getString("last_name")) + " " + AppUtils.nullToEmpty(data.getString("first_name")));
                emailText.setText(data.getString("email"));
                // A missing key throws and is caught below, so fields set before it keep their new
                // text and later ones keep their old text; for example, with no "email" the name
                // updates but email and phone don't.
                phoneText.setText(data.getJSONObject("user_profile").getString("phone_mobile"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view)
    {
        AppUtils.showDialogFragment(this, 8, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A 100 from any child is passed up, and this screen closes.
        if (resultCode == 100)
        {
            setResult(100);
            finish();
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
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
