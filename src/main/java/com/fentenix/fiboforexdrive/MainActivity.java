/*
 * Hosts MainFragment and opens the account lists it asks for through openSection. Section 24 opens
 * DemoAccountsActivity and section 46 opens RealAccountsActivity, and each uses its section number
 * as the request code. A child that returns 100 makes this screen finish with 100 too, so the
 * result reaches LoginActivity, which started it.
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

import com.fentenix.fiboforexdrive.fragments.MainFragment;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

/**
 * The main page: shows MainFragment and opens the sections it asks for.
 */
public class MainActivity extends AppCompatActivity implements MainFragment.SectionListener
{
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            setTitle(R.string.title_activity_main);

            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openLiveChat(MainActivity.this, preferences);
                }
            });

            // The fragment is added only on first creation; on recreation the fragment manager
            // restores it, and adding it again would stack a second copy.
            if (savedInstanceState == null)
            {
                getFragmentManager().beginTransaction()
                        .add(R.id.layout_main_container, MainFragment.newInstance(0)).commit();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void openSection(int section)
    {
        // Any other section number does nothing.
        switch (section)
        {
            case 24:
                AppUtils.startActivityForResultWithAnim(this, new Intent(this, DemoAccountsActivity.class), 24);
                break;
            case 46:
                AppUtils.startActivityForResultWithAnim(this, new Intent(this, RealAccountsActivity.class), 46);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 100 (logged out) is passed up and this screen closes.
        if (resultCode == 100)
        {
            // For example, a 100 from RealAccountsActivity (request 46) makes this screen return
            // 100 to LoginActivity, which then clears its password.
            setResult(100);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Applied after the default back handling has finished the activity.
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
