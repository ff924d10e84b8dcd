/*
 * Lists the user's demo accounts and opens new ones. onCreate binds the accounts list to a
 * SimpleAdapter and calls loadAccounts, which empties the list and lets a DemoAccountRequest fill
 * it; onAccountsLoaded redraws it afterwards. The button shows dialog 101, and openAccount sends a
 * given parameter map through a new DemoAccountRequest. A 100 result from a child closes this
 * screen and passes 100 up to MainActivity.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fentenix.fiboforexdrive.account.DemoAccountRequest;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * The user's demo accounts, with the form that opens a new one (dialog 101).
 */
public class DemoAccountsActivity extends AppCompatActivity implements View.OnClickListener
{
    private SharedPreferences preferences;
    private FloatingActionButton fab;
    /**
     * Each row map supplies "number", "type", "balance", "equity" and "leverage", which go in that
     * order to the five text views of the row layout.
     */
    private ArrayList<Map<String, String>> accounts = new ArrayList<>();
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_demo_accounts);

        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_demo_accounts);

            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openLiveChat(DemoAccountsActivity.this, preferences);
                }
            });

            adapter = new SimpleAdapter(this, accounts, R.layout.list_demo_accounts_item,
                    new String[]{"number", "type", "balance", "equity", "leverage"},
                    new int[]{R.id.text_demo_accounts_item_number, R.id.text_demo_accounts_item_type,
                            R.id.text_demo_accounts_item_balance, R.id.text_demo_accounts_item_equity,
                            R.id.text_demo_accounts_item_leverage});
            ((ListView) findViewById(R.id.list_demo_accounts)).setAdapter(adapter);
            ((Button) findViewById(R.id.button_demo_accounts_open_form)).setOnClickListener(this);

            loadAccounts();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Both this method and onAccountsLoaded are public; the list and the adapter are the only
     * state they share.
     */
    public void loadAccounts()
    {
        // The request only appends, so the list is emptied first.
        accounts.clear();
        // Redraws the empty list at once so stale rows don't stay on screen while the request
        // runs.
        adapter.notifyDataSetChanged();
        // A new request object is built for each call from the shared Retrofit and the device id.
        new DemoAccountRequest(this, fab, ((AppApplication) getApplication()).getRetrofit(), AppUtils.getDeviceId(this))
                .loadAccounts(this, accounts);
    }

    public void onAccountsLoaded()
    {
        // Only redraws; it relies on the rows already being in accounts.
        adapter.notifyDataSetChanged();
    }

    public void openAccount(Map<String, String> params)
    {
        // The params map is passed on as given; this class adds nothing to it and checks nothing.
        new DemoAccountRequest(this, fab, ((AppApplication) getApplication()).getRetrofit(), AppUtils.getDeviceId(this))
                .openDemoAccount(params);
    }

    @Override
    public void onClick(View view)
    {
        AppUtils.showDialogFragment(this, 101, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any child screen returning 100 closes this one too, and 100 goes on up to MainActivity,
        // which started it under request 24.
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
            // After going back, control still reaches the superclass call below.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
