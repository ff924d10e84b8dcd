/*
 * Collects the document type, number and issuing details and merges them with the
 * profile_personal_* values read from default SharedPreferences. It posts the whole map through
 * AccountRequestHandler.saveProfile. The spinner list comes from DocumentTypeHelper in the current
 * language, and its selected position becomes the type id that is sent. Both text fields must pass
 * AppUtils.validateField before anything is sent. Result code 100 from a child screen finishes
 * this one with the same code.
 */
package com.fentenix.fiboforexdrive.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.SettingsActivity;
import com.fentenix.fiboforexdrive.account.AccountRequestHandler;
import com.fentenix.fiboforexdrive.accounts.DocumentTypeHelper;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Second step of the trader profile: the identity document. Sends it with the personal data saved
 * by ProfilePersonalActivity.
 */
public class ProfileDocumentActivity extends AppCompatActivity implements View.OnClickListener
{
    private SharedPreferences prefs;
    private FloatingActionButton fab;
    /**
     * The position in this spinner, not its text, becomes the document_type that is sent. For
     * example, the first entry, position 0, is sent as "1".
     */
    private Spinner typeSpinner;
    private EditText numberEdit;
    private EditText issueEdit;
    private TextInputLayout numberLayout;
    private TextInputLayout issueLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_document);

        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_profile_personal);

            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openLiveChat(ProfileDocumentActivity.this, prefs);
                }
            });

            typeSpinner = (Spinner) findViewById(R.id.spinner_profile_document_document_type);
            numberEdit = (EditText) findViewById(R.id.edit_profile_document_document_num);
            issueEdit = (EditText) findViewById(R.id.edit_profile_document_document_issue);
            numberLayout = (TextInputLayout) findViewById(R.id.layout_profile_document_document_num);
            issueLayout = (TextInputLayout) findViewById(R.id.layout_profile_document_document_issue);
            ((Button) findViewById(R.id.button_profile_document_send)).setOnClickListener(this);

            // The list follows AppUtils.languageCode, so every language must keep the same order
            // for the position-to-id mapping in onClick to hold.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_account,
                    DocumentTypeHelper.getDocumentTypes(this, AppUtils.languageCode));
            adapter.setDropDownViewResource(R.layout.spinner_account_dropdown);
            typeSpinner.setAdapter(adapter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view)
    {
        // Both validators run because + does not short-circuit, so both fields are marked on one
        // tap. The form is sent only when the two results add up to exactly 2.
        int valid = AppUtils.validateField(this, numberEdit, numberLayout) + AppUtils.validateField(this, issueEdit, issueLayout);

        if (valid == 2)
        {
            Map<String, String> map = new HashMap<>();
            // These are the values saved by the earlier step. If any is missing the request still
            // goes out, with "" for the names and birth date and "0" for nationality and official.
            map.put("params[last_name]", prefs.getString("profile_personal_lastname", ""));
            map.put("params[first_name]", prefs.getString("profile_personal_firstname", ""));
            map.put("params[birth_date]", prefs.getString("profile_personal_birthdate", ""));
            map.put("params[nationality]", prefs.getString("profile_personal_nationality_id", "0"));
            map.put("params[official]", prefs.getString("profile_personal_official", "0"));
            // Document type ids start at 1 in the order of the type list.
            map.put("params[document_type]", String.valueOf(typeSpinner.getSelectedItemPosition() + 1));
            // The number and issue text are sent exactly as typed, with no trimming here.
            map.put("params[document_num]", numberEdit.getText().toString());
            map.put("params[document_issue]", issueEdit.getText().toString());

            // A new handler is built for each submit from the application's Retrofit and the
            // device id, so nothing carries over between taps.
            new AccountRequestHandler(this, fab, ((AppApplication) getApplication()).getRetrofit(), AppUtils.getDeviceId(this))
                    .saveProfile(map, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result of 100 from any child started here, including settings under request 28, closes
        // this screen and passes 100 on to its caller.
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
            // Home falls through to the super call after going back.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
