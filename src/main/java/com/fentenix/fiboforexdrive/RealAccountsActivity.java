/*
 * Lists the user's real accounts and acts on them. onCreate binds the public accounts list to a
 * SimpleAdapter and calls loadAccounts, which empties it and lets a RealAccountPresenter fill it;
 * showAccounts redraws it. The button shows dialog 103, and openAccount sends a parameter map
 * through a new presenter. Tapping a row offers deposit or withdrawal, which open
 * DepositAccountActivity (request 48) or WithdrawAccountActivity (request 52) with that row's
 * data. A 100 result from any child closes this screen with 100.
 */
package com.fentenix.fiboforexdrive;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fentenix.fiboforexdrive.account.RealAccountPresenter;
import com.fentenix.fiboforexdrive.activities.DepositAccountActivity;
import com.fentenix.fiboforexdrive.activities.WithdrawAccountActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * The user's real accounts: open a new one (dialog 103), deposit to or withdraw from one.
 */
public class RealAccountsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * This field is public, unlike the others. Besides the display keys, each row carries
     * "for_deposit" and "for_withdraw", which this class only passes on.
     */
    public ArrayList<Map<String, String>> accounts = new ArrayList<>();

    private SharedPreferences preferences;
    private FloatingActionButton fab;
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_real_accounts);

        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_real_accounts);

            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openLiveChat(RealAccountsActivity.this, preferences);
                }
            });

            // The keys map in order onto the five text views, e.g. "balance" goes to
            // text_real_accounts_item_balance.
            adapter = new SimpleAdapter(this, accounts, R.layout.list_real_accounts_item,
                    new String[]{"number", "type", "balance", "equity", "leverage"},
                    new int[]{R.id.text_real_accounts_item_number, R.id.text_real_accounts_item_type,
                            R.id.text_real_accounts_item_balance, R.id.text_real_accounts_item_equity,
                            R.id.text_real_accounts_item_leverage});
            ListView listView = (ListView) findViewById(R.id.list_real_accounts);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            ((Button) findViewById(R.id.button_real_accounts_open_form)).setOnClickListener(this);

            loadAccounts();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void loadAccounts()
    {
        // The request only appends, so the list is emptied first.
        accounts.clear();
        // Redraws the empty list at once so stale rows don't stay on screen while the request
        // runs.
        adapter.notifyDataSetChanged();
        // The adapter was built over this same list object, so rows added to it appear once
        // showAccounts redraws.
        new RealAccountPresenter(this, fab, ((AppApplication) getApplication()).getRetrofit(), AppUtils.getDeviceId(this))
                .loadAccounts(this, accounts);
    }

    public void showAccounts()
    {
        adapter.notifyDataSetChanged();
    }

    public void openAccount(Map<String, String> params)
    {
        // A new presenter is built per call, and the params map is passed on as given, with no
        // checks here.
        new RealAccountPresenter(this, fab, ((AppApplication) getApplication()).getRetrofit(), AppUtils.getDeviceId(this))
                .openRealAccount(params);
    }

    @Override
    public void onClick(View view)
    {
        AppUtils.showDialogFragment(this, 103, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Declared final so the dialog's listener can still read the tapped row after this method
        // has returned.
        final Map<String, String> account = accounts.get(position);

        // The title is the account number; item 0 is deposit and item 1 is withdrawal, matching
        // the branches below.
        new AlertDialog.Builder(this)
                .setTitle(account.get("number"))
                .setItems(new String[]{getString(R.string.title_activity_deposit_account), getString(R.string.title_activity_withdraw_account)},
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (which == 0)
                                {
                                    Intent intent = new Intent(RealAccountsActivity.this, DepositAccountActivity.class);
                                    // The row's "for_deposit" value is passed as a string extra;
                                    // if the row lacks that key, the extra is null.
                                    intent.putExtra("for_deposit", account.get("for_deposit"));
                                    AppUtils.startActivityForResultWithAnim(RealAccountsActivity.this, intent, 48);
                                }
                                else
                                {
                                    Intent intent = new Intent(RealAccountsActivity.this, WithdrawAccountActivity.class);
                                    // Likewise, "for_withdraw" is passed on, under request 52.
                                    intent.putExtra("for_withdraw", account.get("for_withdraw"));
                                    AppUtils.startActivityForResultWithAnim(RealAccountsActivity.this, intent, 52);
                                }
                            }
                        })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A 100 from deposit, withdrawal or settings closes this screen and returns 100 to
        // MainActivity.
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
