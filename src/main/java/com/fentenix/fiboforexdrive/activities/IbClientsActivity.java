/*
 * Lists the clients of an IB account, with a search box and an "only active" filter. onCreate
 * binds the widgets and listeners, and splits the "for_withdraw" extra on spaces into
 * accountNumbers. Each onResume reads the device id, calls loadClients with no filters and then
 * loadUserData. loadClients replaces clients and clientsByGroup with empty collections and hands
 * them to IbRequestSender. showClients binds clients to the list with alternating row colours and
 * stores each client id in its row's tag, and onItemClick reads that tag to open dialog fragment
 * 611.
 */
package com.fentenix.fiboforexdrive.activities;

import com.fentenix.fiboforexdrive.helpers.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.SettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Retrofit;

import android.support.v4.content.ContextCompat;

import com.fentenix.fiboforexdrive.account.IbRequestSender;

public class IbClientsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public FloatingActionButton fab;
    public ListView clientsList;
    public EditText searchEdit;
    public CheckBox onlyActiveCheck;
    public TextView accountNumText;
    public TextView onlyActiveText;
    public Button searchButton;

    public Button buttonNonTrading;
    public Button buttonInnerCourses;
    public Button buttonPhone;
    public Button buttonChat;

    public SharedPreferences prefs;
    public String serial;
    public Bundle args;

    public Retrofit retrofit;
    /**
     * Built in onCreate by splitting "for_withdraw" on single spaces; "A B" gives ["A", "B"], and
     * an empty extra gives [""], a one-element array.
     */
    public String[] accountNumbers;

    public TelephonyManager telephonyManager;
    /**
     * Inflated once and then removed and re-added on each showClients call, so headers do not pile
     * up.
     */
    public View headerView;

    public JSONObject loginData = new JSONObject();
    public JSONObject userProfile = new JSONObject();

    /**
     * Replaced with new empty collections on every loadClients call and passed to IbRequestSender
     * with the search parameters.
     */
    public ArrayList<Map<String, String>> clients;
    public Map<String, ArrayList<Map<String, String>>> clientsByGroup;




    /**
     * Parses the "user_login_data" preference, keeping its "data" object and that object's
     * "user_profile". A missing preference keeps the previous values. A JSON error jumps to the
     * catch, which also skips setting the account number text.
     */
    public void loadUserData() {
        try {

            String loginResult = prefs.getString("user_login_data", null);

            if (loginResult != null) {

                loginData = new JSONObject(loginResult).getJSONObject("data");
                userProfile = loginData.getJSONObject("user_profile");

            }

            // Only the first account number is shown; with an empty extra this is the label
            // followed by an empty string.
            if (accountNumbers.length > 0)
                accountNumText.setText(String.format("%s %s",
                        getResources().getString(R.string.text_ib_account_num),
                        accountNumbers[0]));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null or empty search parameters become a new empty map, so IbRequestSender always receives a
     * non-null map.
     */
    public void loadClients(Map<String, String> searchParams) {

        try {

            // Parameters are logged only when the debug flag is on.
            if (AppUtils.isDebugFlag) Log.i("getClients params", "" + searchParams);

            if (searchParams == null || searchParams.isEmpty())
                searchParams = new HashMap<>();

            clients = new ArrayList<>();
            clientsByGroup = new HashMap<>();

            IbRequestSender requestSender = new IbRequestSender(this, fab, retrofit, serial);
            requestSender.loadClients(clients, clientsByGroup, searchParams);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showClients() {


        if (clients != null) {
            // "id" is bound twice, to the row layout (stored as a tag by the binder) and to the id
            // text view; "name" and "date" go to their own text views.
            SimpleAdapter itemsAdapter = new SimpleAdapter(this, clients, R.layout.list_ib_clients_item,
                    new String[]{"id", "id", "name", "date"},
                    new int[]{R.id.layout_ib_clients_item, R.id.text_ib_clients_item_id, R.id.text_ib_clients_item_name, R.id.text_ib_clients_item_date}) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // The position is counted within this adapter, excluding the list header, so
                    // the first client row (position 0) gets edit_back2 and the second gets
                    // gray_back.
                    if (position % 2 == 0) {
                        v.setBackgroundColor(ContextCompat.getColor(IbClientsActivity.this, R.color.edit_back2));
                    } else {
                        v.setBackgroundColor(ContextCompat.getColor(IbClientsActivity.this, R.color.gray_back));
                    }
                    return v;
                }
            };

            itemsAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    try {

                        switch (view.getId()) {
                            // The row layout gets the client id as its tag instead of text;
                            // returning false for the other views lets SimpleAdapter set their
                            // text.
                            case R.id.layout_ib_clients_item:
                                LinearLayout itemLayout = (LinearLayout) view;
                                itemLayout.setTag(data);

                                return true;
                            default:
                                return false;
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return false;
                    }
                }
            });

            // A header added by an earlier call is removed first, and one is inflated only the
            // first time. It is re-added as not selectable, so header taps never reach
            // onItemClick.
            if (clientsList.getHeaderViewsCount() > 0) {
                clientsList.removeHeaderView(headerView);
            } else {
                headerView = getLayoutInflater().inflate(R.layout.list_ib_clients_header, null);
            }
            clientsList.addHeaderView(headerView, null, false);

            clientsList.setAdapter(itemsAdapter);
        }
    }


    /**
     * ActivityResult
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result of 100 from a started activity closes this screen with 100 too; other codes are
        // ignored.
        switch (resultCode) {
            case 100:
                try {
                    setResult(100);
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Событиe нажатия кнопки BACK
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.overrideSlideAnimation(this);
    }


    /**
     * Обработчик нажатия
     */
    @Override
    public void onClick(View view) {
        try {

            switch (view.getId()) {
                // Tapping the label toggles the checkbox, so the text acts as part of the control.
                case R.id.text_ib_clients_only_active:
                    onlyActiveCheck.toggle();
                    break;
                case R.id.button_ib_clients_search:
                    // Search text goes under "params[searchStr]", and the checkbox becomes "1" or
                    // "0" under "params[is_active]"; for example, "ab" with the box checked gives
                    // {searchStr=ab, is_active=1}.
                    Map<String, String> searchParams = new HashMap<>();
                    searchParams.put("params[searchStr]", searchEdit.getText().toString());
                    searchParams.put("params[is_active]", onlyActiveCheck.isChecked() ? "1" : "0");

                    loadClients(searchParams);

                    break;
                case R.id.button_real_accounts_innercourses:
                    break;
                case R.id.button_real_accounts_nontrading:
                    Intent goUrlAction = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.url_real_accounts_nontrading)));
                    // Started only when some app can handle the URL, so a missing browser does not
                    // throw.
                    if (goUrlAction.resolveActivity(getPackageManager()) != null)
                        AppUtils.startActivityWithIntent(this, goUrlAction);
                    break;
                case R.id.button_real_accounts_phone:
                    Intent dialContactAction = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + getResources().getString(R.string.text_button_accounts_phone)));
                    if (dialContactAction.resolveActivity(getPackageManager()) != null)
                        AppUtils.startActivityWithIntent(this, dialContactAction);
                    break;
                case R.id.button_real_accounts_chat:
                    AppUtils.openLiveChat(this, prefs);
                    break;
                default:
                    break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Клик по строке
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The client id comes from the row tag set by the view binder, not from the position, so
        // the header row needs no index correction.
        LinearLayout layout = (LinearLayout) view;
        ArrayList<String> params = new ArrayList<>();
        params.add(layout.getTag().toString());

        // Dialog 611 receives the client id as its only parameter.
        AppUtils.showDialogFragment(this, 611, params);
    }


    /**
     * ************************************************************************************************
     * Types of activity Events
     * <p>
     * onCreate
     * onResume
     * onPause
     * onDestroy
     * ********************************************************************************************
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clients are loaded in onResume, not here, so they are fetched again each time the screen
        // comes back.
        setContentView(R.layout.activity_ib_clients);

        try {

            Toolbar toolbarView = findViewById(R.id.toolbar);
            setSupportActionBar(toolbarView);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.setTitle(R.string.title_activity_ib_clients);


            // Widgets
            fab = findViewById(R.id.fab);
            searchEdit = findViewById(R.id.edit_ib_clients_search_text);
            accountNumText = findViewById(R.id.text_ib_clients_account_num);
            onlyActiveText = findViewById(R.id.text_ib_clients_only_active);
            onlyActiveCheck = findViewById(R.id.check_ib_clients_only_active);
            clientsList = findViewById(R.id.list_ib_clients);
            searchButton = findViewById(R.id.button_ib_clients_search);

            buttonNonTrading = findViewById(R.id.button_real_accounts_nontrading);
            buttonInnerCourses = findViewById(R.id.button_real_accounts_innercourses);
            buttonPhone = findViewById(R.id.button_real_accounts_phone);
            buttonChat = findViewById(R.id.button_real_accounts_chat);


            // Listeners
            clientsList.setOnItemClickListener(this);

            onlyActiveText.setOnClickListener(this);
            searchButton.setOnClickListener(this);

            buttonNonTrading.setOnClickListener(this);
            buttonInnerCourses.setOnClickListener(this);
            buttonPhone.setOnClickListener(this);
            buttonChat.setOnClickListener(this);


            // params
            this.args = getIntent().getExtras();        // Intent parameters
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
            this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            retrofit = ((AppApplication) getApplication()).getRetrofit();
            // Needs the extras bundle; the split result is read later by loadUserData.
            accountNumbers = args.getString("for_withdraw", "").split(" ");


            // Style links
            buttonNonTrading.setPaintFlags(buttonNonTrading.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // OR-ing in the underline flag keeps the flags the button already has.
            buttonInnerCourses.setPaintFlags(buttonInnerCourses.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            buttonPhone.setPaintFlags(buttonPhone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            buttonChat.setPaintFlags(buttonChat.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            this.serial = AppUtils.getDeviceId(this);

            // Loads all clients first with no filter, then fills in the profile and the account
            // number header.
            this.loadClients(null);
            this.loadUserData();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * *************************************************************************************************
     * Menu Customization
     * <p>
     * onCreateOptionsMenu
     * onOptionsItemSelected
     * *******************************************************************************************
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings starts for result with request code 28, exit opens dialog fragment 1, and the
        // home arrow acts like Back.
        if (id == R.id.action_settings) {

            Intent intent = new Intent(this, SettingsActivity.class);
            AppUtils.startActivityForResultWithAnim(this, intent, 28);

            return true;
        } else if (id == R.id.action_exit) {
            AppUtils.showDialogFragment(this, 1, null);
            return true;
        } else if (id == android.R.id.home) {
            // The home case does not return true here, so it falls through to the base class
            // handler.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
