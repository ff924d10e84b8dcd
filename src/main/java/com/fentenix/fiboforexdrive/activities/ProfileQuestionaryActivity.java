/*
 * Collects three free-text answers and sends them with AccountRequestHandler.saveQuestionary once
 * all are filled. Each field is checked with AppUtils.highlightEditText and the results are
 * summed. A map of params[...] keys is built and sent only when the total is exactly 3. A new
 * handler is created for each submit with the application's Retrofit and the device id. Result
 * code 100 from a child screen propagates by finishing with the same code.
 */
package com.fentenix.fiboforexdrive.activities;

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
import android.widget.EditText;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.SettingsActivity;
import com.fentenix.fiboforexdrive.account.AccountRequestHandler;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Last step of the trader profile: the questionnaire (dialog 9 leads here).
 */
public class ProfileQuestionaryActivity extends AppCompatActivity implements View.OnClickListener
{
    private SharedPreferences prefs;
    private FloatingActionButton fab;
    private EditText experienceEdit;
    private EditText incomeEdit;
    private EditText purposeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_questionary);

        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_profile_questionary);

            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openLiveChat(ProfileQuestionaryActivity.this, prefs);
                }
            });

            experienceEdit = (EditText) findViewById(R.id.edit_profile_questionary_experience);
            incomeEdit = (EditText) findViewById(R.id.edit_profile_questionary_income);
            purposeEdit = (EditText) findViewById(R.id.edit_profile_questionary_purpose);
            ((Button) findViewById(R.id.button_profile_questionary_send)).setOnClickListener(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view)
    {
        // All three checks run because + does not short-circuit, so every empty field is
        // highlighted on a single tap. For example, results of 1, 1 and 0 add up to 2, and nothing
        // is sent.
        int filled = AppUtils.highlightEditText(this, experienceEdit, true) + AppUtils.highlightEditText(this, incomeEdit, true)
                + AppUtils.highlightEditText(this, purposeEdit, true);

        if (filled == 3)
        {
            Map<String, String> map = new HashMap<>();
            // Answers are sent as typed, with no trimming, under the experience, income and
            // purpose keys.
            map.put("params[experience]", experienceEdit.getText().toString());
            map.put("params[income]", incomeEdit.getText().toString());
            map.put("params[purpose]", purposeEdit.getText().toString());

            // The handler is built fresh for each submit, so repeated taps each send their own
            // request.
            new AccountRequestHandler(this, fab, ((AppApplication) getApplication()).getRetrofit(), AppUtils.getDeviceId(this))
                    .saveQuestionary(map);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result of 100 from any child, including settings under request 28, closes this screen
        // and passes 100 upward.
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
            // Home falls through to the super call after going back, unlike the settings and exit
            // items, which return true.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
