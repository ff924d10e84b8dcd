/*
 * The login screen collects phone and password, and onClick sends them through an AccountPresenter
 * built from the shared Retrofit and the device id once both fields are filled. goToMain opens
 * MainActivity under request 14. When that chain of screens ends with result 100, onActivityResult
 * clears the password and this screen stays open for the next login. At start it asks for phone
 * state access (request 10) if that is not yet granted.
 */
package com.fentenix.fiboforexdrive;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fentenix.fiboforexdrive.account.AccountPresenter;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

/**
 * The app's start: phone and password, sent to the server with the device serial.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener
{
    private SharedPreferences preferences;
    private FloatingActionButton fab;
    private EditText phoneEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            setTitle(R.string.title_activity_login);

            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openLiveChat(LoginActivity.this, preferences);
                }
            });

            phoneEdit = (EditText) findViewById(R.id.edit_login_phone);
            passwordEdit = (EditText) findViewById(R.id.edit_login_password);
            ((Button) findViewById(R.id.button_login)).setOnClickListener(this);

            // The serial every request sends is the device id, which needs this permission.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 10);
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
        // Both calls always run, because + evaluates both sides, so each field is checked and
        // highlighted even when the first one is empty.
        int filled = AppUtils.highlightEditText(this, phoneEdit, true)
                + AppUtils.highlightEditText(this, passwordEdit, true);

        // Nothing is sent until both fields are filled.
        if (filled == 2)
        {
            // The phone is trimmed before sending, e.g. " 0123 " becomes "0123"; the password is
            // sent exactly as typed.
            new AccountPresenter(this, fab, ((AppApplication) getApplication()).getRetrofit(), AppUtils.getDeviceId(this))
                    .login(this, phoneEdit.getText().toString().trim(), passwordEdit.getText().toString());
        }
    }

    /**
     * MainActivity is started for a result under code 14, so a logout result of 100 comes back to
     * onActivityResult here.
     */
    public void goToMain()
    {
        AppUtils.startActivityForResultWithAnim(this, new Intent(this, MainActivity.class), 14);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // After a logout (result 100) the start screen stays, with the password cleared.
        if (resultCode == 100)
        {
            // Only the password is cleared; the phone stays filled for the next attempt.
            passwordEdit.setText("");
        }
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
        // There is no home case here, since this screen never enables the up button.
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

        return super.onOptionsItemSelected(item);
    }
}
