/*
 * Offers the user's PAMM options, along with links to an external site, a phone number and live
 * chat. onStart runs checkAccess, which reads the stored login JSON and finishes with result 102
 * if the user is not logged in, is not confirmed, or is flagged by the country blacklist check.
 * onResume reads the serial and has IbAccountLoader fill a new accounts list. updateButtonStates
 * enables the manager and investor buttons once that list has entries, and the manager button
 * passes the list on to PammManagerActivity. onDatePicked formats a picked date into whichever of
 * the two date fields dateTarget names.
 */
package com.fentenix.fiboforexdrive;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.activities.PammManagerActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Retrofit;

import com.fentenix.fiboforexdrive.dialogs.DatePickerDialogFragment;

import android.support.v4.content.ContextCompat;

import com.fentenix.fiboforexdrive.account.IbAccountLoader;

public class PammActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialogFragment.OnDatePickerListener {

    public SharedPreferences preferences;
    public TelephonyManager telephonyManager;
    public FirebaseAnalytics analytics;
    public Retrofit retrofit;

    public FloatingActionButton fab;

    public Button pammOpenButton;
    public Button pammManagerButton;
    public Button pammInvestorButton;
    public Button pammAgentButton;

    public Button accountsNonTradingButton;
    public Button accountsInnerCoursesButton;
    public Button accountsPhoneButton;
    public Button accountsChatButton;

    /**
     * Defaults to "form" and is not read anywhere in this class.
     */
    public String formType = "form";
    public String serial;
    /**
     * Both hold empty objects until checkAccess replaces them with the "data" object and its
     * nested "user_profile" object.
     */
    public JSONObject userLoginData = new JSONObject();
    public JSONObject userProfile = new JSONObject();
    public boolean shouldLoad = true;
    /**
     * Only its initial value is set in this class.
     */
    public boolean pendingLoad = false;

    /**
     * Null until the first loadAccounts call, then a new list on each load. The manager button and
     * updateButtonStates both read it.
     */
    public ArrayList<Map<String, String>> accounts;

    /**
     * Holds "date_from" or "date_to" to choose which field onDatePicked fills. With any other
     * value, the picked date is dropped.
     */
    public String dateTarget;
    public EditText dateFromEdit;
    public EditText dateToEdit;

    /**
     * Today's date, taken once in onCreate. Month comes from Calendar and runs from zero to
     * eleven.
     */
    public int year;
    public int month;
    public int day;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pamm);

        // As in the other setup, one try block wraps every step, so a failure skips the remaining
        // initialisation and the date values stay zero.
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Set title for this activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.title_activity_pamm);

            // Floating action button.
            fab = (FloatingActionButton) findViewById(R.id.fab);

            // Initialize buttons.
            pammOpenButton = (Button)findViewById(R.id.button_pamm_open);

            pammManagerButton = (Button)findViewById(R.id.button_pamm_manager);
            pammInvestorButton = (Button)findViewById(R.id.button_pamm_investor);
            pammAgentButton = (Button)findViewById(R.id.button_pamm_agent);

            accountsNonTradingButton = (Button)findViewById(R.id.button_real_accounts_nontrading);
            accountsInnerCoursesButton = (Button)findViewById(R.id.button_real_accounts_innercourses);
            accountsPhoneButton = (Button)findViewById(R.id.button_real_accounts_phone);
            accountsChatButton = (Button)findViewById(R.id.button_real_accounts_chat);

            // OnClick listeners.
            pammOpenButton.setOnClickListener(this);

            pammManagerButton.setOnClickListener(this);
            pammInvestorButton.setOnClickListener(this);
            pammAgentButton.setOnClickListener(this);

            accountsNonTradingButton.setOnClickListener(this);
            accountsInnerCoursesButton.setOnClickListener(this);
            accountsPhoneButton.setOnClickListener(this);
            accountsChatButton.setOnClickListener(this);

            // Load preferences.
            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Phone number manager.
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Reference to the API object.
            retrofit = ((AppApplication) this.getApplication()).getRetrofit();

            // Reference to Firebase Analytics.
            analytics = FirebaseAnalytics.getInstance(this);

            // Underline texts of applicable TextView.
            accountsNonTradingButton.setPaintFlags(accountsNonTradingButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            accountsInnerCoursesButton.setPaintFlags(accountsInnerCoursesButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            accountsPhoneButton.setPaintFlags(accountsPhoneButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            accountsChatButton.setPaintFlags(accountsChatButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            Calendar calendar = Calendar.getInstance();

            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } catch (Exception e) {
            e.printStackTrace();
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
     * Shows the message as a long toast, then finishes with result 102, which tells the caller
     * that access was refused.
     */
    public void showErrorAndExit(int rid) {
        AppUtils.showToast(PammActivity.this, getResources().getString(rid), Toast.LENGTH_LONG, 0, 0);

        setResult(102);
        finish();
    }

    public final void checkAccess() {
        try {
            // With no stored login string, the user is treated as not logged in. A stored string
            // that lacks the "data" or "user_profile" keys throws, which is only logged, and the
            // activity stays open.
            String userLoginDataString = preferences.getString("user_login_data", null);

            if (userLoginDataString != null) {
                userLoginData = new JSONObject(userLoginDataString);
                userLoginData = userLoginData.getJSONObject("data");
                userProfile = userLoginData.getJSONObject("user_profile");

                // Both confirmation flags must pass. A missing flag on either one refuses access.
                if (!AppUtils.checkStatusFlag(userLoginData, "is_confirm_personality") || !AppUtils.checkStatusFlag(userLoginData, "is_confirm_registration")) {
                    showErrorAndExit(R.string.alert_error_access);
                }

                if (AppUtils.checkStatusFlag(userProfile, "is_blacklist_country")) {
                    showErrorAndExit(R.string.alert_error_access);
                }
            } else {
                showErrorAndExit(R.string.alert_error_http_auth);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the loader only while shouldLoad is true. Each run hands the loader a new list and an
     * empty parameter map.
     */
    public void loadAccounts() {
        try {
            if (shouldLoad) {
                accounts = new ArrayList<Map<String, String>>();

                new IbAccountLoader(this, fab, retrofit, serial).load(this, accounts, new HashMap<String, String>());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only enables the buttons and never disables them, so an empty list leaves them as they are.
     * Calling this while accounts is null throws, and the exception is only logged.
     */
    public void updateButtonStates() {
        try {
            if (!accounts.isEmpty()) {
                pammManagerButton.setTextColor(ContextCompat.getColor(this, R.color.link_how));
                pammInvestorButton.setTextColor(ContextCompat.getColor(this, R.color.link_how));

                pammManagerButton.setEnabled(true);
                pammInvestorButton.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Exit from the application with finishing all activities.
        if (resultCode == 100) {
            try {
                setResult(100);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.button_pamm_open:
                    AppUtils.showDialogFragment(this, 801, null);
                    break;
                case R.id.button_pamm_manager:
                    // Nothing happens until accounts has entries. The list travels in a Bundle as
                    // a Serializable under "bundle_accounts", and request code 67 returns only to
                    // the result-100 check.
                    if (!accounts.isEmpty()) {
                        Intent intent = new Intent(this, PammManagerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("accounts", accounts);
                        intent.putExtra("bundle_accounts", bundle);

                        AppUtils.startActivityForResultWithAnim(this, intent, 67);
                    }
                    break;
                case R.id.button_real_accounts_nontrading:
                    Intent siteNontrading = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_real_accounts_nontrading)));

                    if (siteNontrading.resolveActivity(getPackageManager()) != null) {
                        AppUtils.startActivityWithIntent(this, siteNontrading);
                    }
                    break;
                case R.id.button_real_accounts_phone:
                    Intent callPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getResources().getString(R.string.text_button_accounts_phone)));

                    if (callPhone.resolveActivity(getPackageManager()) != null) {
                        AppUtils.startActivityWithIntent(this, callPhone);
                    }
                    break;
                case R.id.button_real_accounts_chat:
                    AppUtils.openLiveChat(this, preferences);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDatePicked(int year, int month, int day) {
        // The picker's month is zero-based, so one is added. Month 0 and day 5 become "01" and
        // "05", which gives year-01-05 in the chosen field.
        month++;
        String monthString;
        String dayString;

        if (month < 10) {
            monthString = "0" + month;
        } else {
            monthString = String.valueOf(month);
        }

        if (day < 10) {
            dayString = "0" + day;
        } else {
            dayString = String.valueOf(day);
        }

        // Switching on a null dateTarget throws, so a target must be set before the picker reports
        // a date.
        switch (dateTarget) {
            case "date_from":
                dateFromEdit.setText(year + "-" + monthString + "-" + dayString);
                break;
            case "date_to":
                dateToEdit.setText(year + "-" + monthString + "-" + dayString);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu. This adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            AppUtils.startActivityForResultWithAnim(this, new Intent(this, SettingsActivity.class), 28);
            return true;
        }

        if (id == R.id.action_exit) {
            // Exit from the application.
            AppUtils.showDialogFragment(this, 1, null);
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            serial = AppUtils.getDeviceId(this);
            loadAccounts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Access is checked on every start, before onResume loads accounts.
        checkAccess();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.overrideSlideAnimation(this);
    }
}
