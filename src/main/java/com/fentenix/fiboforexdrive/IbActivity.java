/*
 * Drives the IB screen: it reads the stored login profile, decides which section to show, and
 * sends account, settings and report requests through helper loaders. onCreate finds the views and
 * sets up prefs, Retrofit and the date fields. Each onResume reads the device serial and calls
 * refreshView, which either runs IbAgreementTask or goes to updateFormState. updateFormState moves
 * formState among "form", "agreement" and "ib"; in the "ib" state it fills the report dates and
 * loads accounts. Shared state (ibAccounts, accountNumbers, userProfile, formState) ties the
 * public callbacks to the click handler, so bindAccount has to run before the name, program,
 * settings and commission methods can reach an account.
 */
package com.fentenix.fiboforexdrive;

import com.fentenix.fiboforexdrive.helpers.AppUtils;
import com.fentenix.fiboforexdrive.helpers.CurrencyFormat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.activities.DepositAccountActivity;
import com.fentenix.fiboforexdrive.activities.IbClientsActivity;
import com.fentenix.fiboforexdrive.activities.WithdrawAccountActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Retrofit;

import com.fentenix.fiboforexdrive.dialogs.DatePickerDialogFragment;

import android.support.v4.content.ContextCompat;

import com.fentenix.fiboforexdrive.helpers.ProgramNameFormatter;

import com.fentenix.fiboforexdrive.account.IbAccountLoader;
import com.fentenix.fiboforexdrive.account.IbAgreementTask;
import com.fentenix.fiboforexdrive.account.IbRequestSender;

/**
 * Acts as the click listener for every button and both date fields, and as the listener for the
 * date picker's result.
 */
public class IbActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialogFragment.OnDatePickerListener  {

    public FloatingActionButton fab;
    public TextView accountNumText;
    public TextView nameText;
    public TextView programText;
    public TextView linkText;
    public TextView clientsText;
    public TextView commissionText;
    public TextView equityText;
    public TextView reportAccountNumText;
    public EditText dateFromEdit;
    public EditText dateToEdit;

    public Button openButton;
    public Button settingsButton;
    public Button nameButton;
    public Button programButton;
    public Button clientsCountButton;
    public Button depositButton;
    public Button withdrawButton;
    public Button reportButton;
    public Button nontradingButton;
    public Button innercoursesButton;
    public Button phoneButton;
    public Button chatButton;

    public SharedPreferences prefs;
    public TelephonyManager telephonyManager;
    public Retrofit retrofit;
    public FirebaseAnalytics analytics;

    /**
     * Filled after loadIbAccounts hands it to IbAccountLoader. Each map is read by the keys
     * "number", "equity", "for_withdraw", "for_deposit" and "date_create", and only the first
     * entry is ever used.
     */
    public ArrayList<Map<String, String>> ibAccounts;

    /**
     * Split from the first account's "for_withdraw" in bindAccount, which is the only place it is
     * assigned. Index 0 is sent as the account and index 1 goes to
     * CurrencyFormat.getCurrencySymbol.
     */
    public String[] accountNumbers;
    public String serial;
    /**
     * Starts as "form" and is set to "agreement" or "ib" by updateFormState; onClick reads it to
     * pick which dialog the open button shows. No code here sets it back to "form".
     */
    public String formState = "form";
    /**
     * Holds "date_from" or "date_to", set in onClick just before the picker opens, so onDatePicked
     * knows which field to write.
     */
    public String datePickerTarget;

    public JSONObject rootJson = new JSONObject();
    public JSONObject userProfile = new JSONObject();

    /**
     * A snapshot of the date taken once in onCreate. The report range is built from these values,
     * not from the clock at resume time.
     */
    public int currentYear;
    public int currentMonth;
    public int currentDay;

    public boolean loadAccounts = true;
    /**
     * Set by the settings button before openAgreement runs; updateFormState reads it once and then
     * clears it.
     */
    public boolean awaitingSettings = false;

    /**
     * Sends a new display name for the first account. It does nothing until bindAccount has set
     * accountNumbers, and any exception is only printed.
     */
    public void changeName(String name) {
        try {
            if (accountNumbers.length > 0) {
                Map<String, String> params = new HashMap<>();
                params.put("params[name]", name);
                params.put("params[account]", accountNumbers[0]);

                // Each request builds a fresh IbRequestSender with the same fab, Retrofit instance
                // and current serial.
                IbRequestSender loader = new IbRequestSender(this, fab, retrofit, serial);
                loader.updateName(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like changeName, except the program id is sent as its decimal string, so 3 goes out as
     * "3".
     */
    public void changeProgram(int programId) {
        try {
            if (accountNumbers.length > 0) {
                Map<String, String> params = new HashMap<>();
                params.put("params[program_id]", String.valueOf(programId));
                params.put("params[account]", accountNumbers[0]);

                IbRequestSender loader = new IbRequestSender(this, fab, retrofit, serial);
                loader.updateProgram(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the account key to the caller's own map before sending, so that map keeps the extra
     * entry after this call.
     */
    public void changeSettings(Map<String, String> params) {
        try {
            if (accountNumbers.length > 0) {
                params.put("params[account]", accountNumbers[0]);

                if (AppUtils.isDebugFlag) {
                    Log.i("changeSettings params", params + "");
                }

                IbRequestSender loader = new IbRequestSender(this, fab, retrofit, serial);
                loader.updateSettings(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other senders, this one adds no account, so it can run before any account is
     * bound.
     */
    public void createAgreement(Map<String, String> params) {
        try {
            if (AppUtils.isDebugFlag) {
                Log.i("createAgreement params", params + "");
            }

            IbRequestSender loader = new IbRequestSender(this, fab, retrofit, serial);
            loader.createAgreement(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces ibAccounts with a new empty list and gives that list to the loader. Code
     * that read the old list's entries sees the new list only after the loader fills it.
     */
    public void loadIbAccounts() {
        try {
            if (loadAccounts) {
                ibAccounts = new ArrayList<>();

                Map<String, String> params = new HashMap<>();
                params.put("params[type]", "ib");

                IbAccountLoader loader = new IbAccountLoader(this, fab, retrofit, serial);
                loader.load(this, ibAccounts, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * loadUserProfile runs first so the relation check below uses the latest stored profile. A
     * profile with no "userRelationID" goes to updateFormState, which then shows nothing.
     */
    public final void refreshView() {
        try {
            loadUserProfile();
            // Users that are not IB partners yet go through the agreement check first
            if (userProfile.has("userRelationID") && !userProfile.getString("userRelationID").equals("6")) {
                openAgreement();
            } else {
                updateFormState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the profile again because it can also be called on its own, outside refreshView.
     */
    public void updateFormState() {
        try {
            loadUserProfile();
            if (userProfile.has("userRelationID")) {
                if (userProfile.getString("userRelationID").equals("6")) {
                    formState = "ib";

                    // Calendar months are zero-based, so 1 is added and the result is padded to
                    // two digits: currentMonth 2 becomes "03".
                    int month = currentMonth + 1;
                    String strMonth;
                    if (month < 10) {
                        strMonth = "0" + month;
                    } else {
                        strMonth = String.valueOf(month);
                    }

                    // Report covers the current month up to yesterday
                    int day = currentDay != 1 ? (currentDay - 1) : 1;
                    String strDay;
                    if (day < 10) {
                        strDay = "0" + day;
                    } else {
                        strDay = String.valueOf(day);
                    }

                    StringBuilder sb = new StringBuilder();

                    sb.append(currentYear);
                    sb.append("-");
                    sb.append(strMonth);
                    sb.append("-");
                    sb.append("01");

                    dateFromEdit.setText(sb);
                    sb.setLength(0);

                    sb.append(currentYear);
                    sb.append("-");
                    sb.append(strMonth);
                    sb.append("-");
                    sb.append(strDay);

                    dateToEdit.setText(sb);

                    LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ib_open);
                    layout.setVisibility(View.GONE);

                    layout = (LinearLayout) findViewById(R.id.layout_ib_info);
                    layout.setVisibility(View.VISIBLE);

                    layout = (LinearLayout) findViewById(R.id.layout_ib_report);
                    layout.setVisibility(View.VISIBLE);

                  	// Either shows dialog 605 once, when the settings button started this pass, or
                  	// reloads the accounts. It never does both in the same pass.
                  	if (awaitingSettings) {
                        awaitingSettings = false;
                        AppUtils.showDialogFragment(this, 605, null);
                  	} else {
                        loadIbAccounts();
                  	}
                } else {
                    // The first test always holds in this branch. A missing "ibAgreement" makes
                    // getString throw, and the outer catch ends the method before any layout is
                    // shown.
                    if ((!userProfile.getString("userRelationID").equals("6")) && userProfile.getString("ibAgreement").equals("1")) {
                        formState = "agreement";

                        // Clears the filled flag so the open button is not disabled below when the
                        // user is in the agreement state.
                        prefs.edit()
                            .remove("is_ib_form_filled")
                            .apply();

                        openButton.setText(R.string.form_button_accept_agreement);
                        openButton.setEnabled(true);
                    }
                }

                // Runs after both branches. The "ib" state skips it, which keeps the open layout
                // hidden once the user is a partner.
                if (formState.equals("form") || formState.equals("agreement")) {
                    // A stored form marks the request as already sent: the button stays disabled
                    // and, while loadAccounts is true, dialog 602 is shown.
                    if (prefs.getBoolean("is_ib_form_filled", false)) {
                        openButton.setEnabled(false);
                        
                        if (loadAccounts) {
                            AppUtils.showDialogFragment(this, 602, null);
                        }
                    }
                        
                    LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ib_open);
                    layout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openAgreement() {
        try {
            IbAgreementTask task = new IbAgreementTask(this, fab, retrofit, serial);
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendForm(Map<String, String> params) {
        try {
            if (AppUtils.isDebugFlag) {
                Log.i("sendForm params", params + "");
            }

            IbRequestSender loader = new IbRequestSender(this, fab, retrofit, serial);
            loader.sendForm(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ever turns the clients button on, never off, so a later count of 0 updates the text but
     * leaves the button enabled.
     */
    public void setClientsCount(int count) {
        clientsText.setText(String.valueOf(count));

        if (count > 0) {
            clientsCountButton.setTextColor(ContextCompat.getColor(this, R.color.ib_link));
            clientsCountButton.setEnabled(true);
        }
    }

    public void setOpenEnabled(boolean enabled) {
        openButton.setEnabled(enabled);
    }

    /**
     * Fills the info section from the first account and the stored profile. An empty list leaves
     * every view and accountNumbers untouched.
     */
    public void bindAccount() {
        try {
            if (!ibAccounts.isEmpty()) {
                StringBuilder text = new StringBuilder();

                // The referral link is the site URL with the profile's "ibName" as the ref
                // parameter, shown both as the href and as the visible text.
                String link = String.format("<font color=\"#ffffff\"><a href=\"%s?ref=%s\">%s?ref=%s</a></font>", getResources().getString(R.string.url_site), userProfile.getString("ibName"), getResources().getString(R.string.url_site), userProfile.getString("ibName"));
                Map<String, String> item = ibAccounts.get(0);

                IbRequestSender loader = new IbRequestSender(this, fab, retrofit, serial);
                loader.showProgress();

                loader.hideProgress();
                // The loader gets a new empty list and two new empty maps.
                loader.loadClients(new ArrayList<Map<String, String>>(), new HashMap<String, ArrayList<Map<String, String>>>(), new HashMap<String, String>());
                // Splits on single spaces, so a value such as "5001 USD" gives ["5001", "USD"].
                accountNumbers = item.get("for_withdraw").split(" ");

                text.setLength(0);
                text.append(getResources().getString(R.string.text_ib_account_num));
                text.append(" ");
                text.append(item.get("number"));

                accountNumText.setText(text);

                text.setLength(0);
                text.append(userProfile.getString("ibName"));

                nameText.setText(text);
                text.setLength(0);

                programText.setText(ProgramNameFormatter.format(this, userProfile.getString("ibProgram")));

                linkText.setMovementMethod(LinkMovementMethod.getInstance());
                // Android N and later need the flags argument of Html.fromHtml; older versions
                // only have the one-argument form.
                linkText.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(link, 0) : Html.fromHtml(link));

                // LinkMovementMethod makes the anchor clickable, and the paint flag underlines the
                // whole text.
                linkText.setPaintFlags(linkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                equityText.setText(item.get("equity"));

                // Index 0 must parse as a number. Withdraw is enabled only when it is positive, so
                // "5001" enables it and "0" leaves it as it was.
                if (Double.parseDouble(accountNumbers[0]) > 0) {
                    withdrawButton.setEnabled(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs accountNumbers with at least two entries. Locale.US fixes the grouping and decimal
     * marks, then commas become spaces: 12345.6 turns into "12 345.60" followed by the symbol.
     */
    public void setCommission(double commission) {
        if (accountNumbers.length > 0) {
            commissionText.setText(String.format(Locale.US, "%,.2f %s", commission, CurrencyFormat.getCurrencySymbol(accountNumbers[1])).replace(",", " "));
        }
    }

    /**
     * When nothing is stored, rootJson and userProfile keep their earlier values, which start as
     * empty objects, so has() checks fail. If "data" parses but "user_profile" is missing,
     * rootJson is replaced while userProfile keeps its old value.
     */
    public final void loadUserProfile() {
        try {
            String userData = prefs.getString("user_login_data", null);

            if (userData != null) {
                rootJson = new JSONObject(userData).getJSONObject("data");
                userProfile = rootJson.getJSONObject("user_profile");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The picker's month is zero-based, so it is shifted by one and padded to match the
     * "yyyy-MM-dd" form that onClick parses back.
     */
    @Override
    public void onDatePicked(int year, int month, int day) {
        String strMonth = "";
        String strDay = "";

        if (month + 1 < 10) {
            strMonth = "0" + (month + 1);
        } else {
            strMonth = String.valueOf(month + 1);
        }

        if (day < 10) {
            strDay = "0" + day;
        } else {
            strDay = String.valueOf(day);
        }

        // datePickerTarget must be set first: a switch on a null String throws, and any other
        // value writes to neither field.
        switch (datePickerTarget) {
            case "date_from":
                dateFromEdit.setText(year + "-" + strMonth + "-" + strDay);
                break;

            case "date_to":
                dateToEdit.setText(year + "-" + strMonth + "-" + strDay);
                break;
        }
    }

    /**
     * Result code 100 from any child activity is passed on to this activity's caller and closes
     * this screen, so the result travels back up the chain. The request code is not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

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
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after super.onBackPressed, so the slide animation applies to the finish that call
        // starts.
        AppUtils.overrideSlideAnimation(this);
    }

    @Override
    public void onClick(View v) {
        try {
            String strDate = "";
            switch (v.getId()) {
                // Only the "form" and "agreement" states open a dialog; in "ib" the button does
                // nothing.
                case R.id.button_ib_open :
                    if (formState.equals("form")) {
                        AppUtils.showDialogFragment(this, 601, null);
                    } else if (formState.equals("agreement")) {
                        AppUtils.showDialogFragment(this, 603, null);
                    }
                    break;

                case R.id.button_real_accounts_nontrading :
                    Intent nonTradingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_real_accounts_nontrading)));

                    // resolveActivity guards the start: if no app can handle the URL or the dial
                    // intent, the click is ignored.
                    if (nonTradingIntent.resolveActivity(getPackageManager()) != null) {
                        AppUtils.startActivityWithIntent(this, nonTradingIntent);
                    }

                    break;

                case R.id.button_real_accounts_phone :
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getResources().getString(R.string.text_button_accounts_phone)));

                    if (phoneIntent.resolveActivity(getPackageManager()) != null) {
                        AppUtils.startActivityWithIntent(this, phoneIntent);
                    }

                    break;

                case R.id.button_real_accounts_chat :
                    AppUtils.openLiveChat(this, prefs);

                    break;

                // Sets the flag before the agreement task starts, so the next updateFormState pass
                // shows the settings dialog instead of reloading accounts.
                case R.id.button_ib_settings :
                    awaitingSettings = true;

                    openAgreement();
                    break;

                case R.id.button_ib_name :
                    if (!ibAccounts.isEmpty()) {
                        AppUtils.showDialogFragment(this, 607, null);
                    }

                    break;

                case R.id.button_ib_program :
                    if (!ibAccounts.isEmpty()) {
                        AppUtils.showDialogFragment(this, 609, null);
                    }

                    break;

                case R.id.button_ib_clients_count :
                    if (!ibAccounts.isEmpty()) {
                        Intent intent = new Intent(this, IbClientsActivity.class);
                        intent.putExtra("for_withdraw", ibAccounts.get(0).get("for_withdraw"));
                        // The request codes 61, 48 and 52 are passed as they are; onActivityResult
                        // looks only at the result code.
                        AppUtils.startActivityForResultWithAnim(this, intent, 61);
                    }

                    break;

                case R.id.button_ib_deposit :
                    if (!ibAccounts.isEmpty()) {
                        Bundle bundle = new Bundle();
                        // Logs a select_content event with the stored user id, or an empty id if
                        // none is stored.
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "click_ib_deposit_button");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, prefs.getString("user_id", ""));
                        analytics.logEvent("select_content", bundle);

                        Intent intent = new Intent(this, DepositAccountActivity.class);
                        intent.putExtra("for_deposit", ibAccounts.get(0).get("for_deposit"));
                        AppUtils.startActivityForResultWithAnim(this, intent, 48);
                    }

                    break;

                case R.id.button_ib_withdraw :
                    if (!ibAccounts.isEmpty()) {
                        Intent intent = new Intent(this, WithdrawAccountActivity.class);
                        intent.putExtra("for_withdraw", ibAccounts.get(0).get("for_withdraw"));
                        AppUtils.startActivityForResultWithAnim(this, intent, 52);
                    }

                    break;

                // Expects the field to hold "yyyy-MM-dd". Any other text makes the parsing throw,
                // and the catch drops the click without opening the picker.
                case R.id.edit_ib_report_date_from :
                    datePickerTarget = "date_from";
                    ArrayList<Map<String, Integer>> dates = new ArrayList<>();

                    strDate = dateFromEdit.getText().toString();
                    String datePieces[] = strDate.split("-");

                    if (datePieces.length > 0) {
                        Map<String, Integer> date = new HashMap<>();
                        date.put("year", Integer.parseInt(datePieces[0]));
                        // Converted back to the zero-based month that the picker works with.
                        date.put("month", Integer.parseInt(datePieces[1]) - 1);
                        date.put("day", Integer.parseInt(datePieces[2]));

                        // Limits the picker to dates after the account was created
                        if (!ibAccounts.isEmpty()) {
                            date.put("ib_report", 1);
                            // The first ten characters of "date_create" lose their dashes and
                            // become one integer, so "yyyy-MM-dd" is read as yyyyMMdd.
                            date.put("account_date_create", Integer.parseInt(ibAccounts.get(0).get("date_create").substring(0, 10).replace("-", "")));
                        }

                        dates.add(date);
                    }

                    FragmentManager fm = getSupportFragmentManager();
                    DatePickerDialogFragment datePickerDialog = DatePickerDialogFragment.newInstance(dates);
                    datePickerDialog.show(fm, "DateDialog");

                    break;
                // Mirrors the date_from case exactly, except for the target and the field it
                // reads.
                case R.id.edit_ib_report_date_to :
                    datePickerTarget = "date_to";
                    dates = new ArrayList<>();

                    strDate = dateToEdit.getText().toString();
                    datePieces = strDate.split("-");

                    if (datePieces.length > 0) {
                        Map<String, Integer> date = new HashMap<>();
                        date.put("year", Integer.parseInt(datePieces[0]));
                        date.put("month", Integer.parseInt(datePieces[1]) - 1);
                        date.put("day", Integer.parseInt(datePieces[2]));

                        if (!ibAccounts.isEmpty()) {
                            date.put("ib_report", 1);
                            date.put("account_date_create", Integer.parseInt(ibAccounts.get(0).get("date_create").substring(0, 10).replace("-", "")));
                        }

                        dates.add(date);
                    }

                    fm = getSupportFragmentManager();
                    datePickerDialog = DatePickerDialogFragment.newInstance(dates);
                    datePickerDialog.show(fm, "DateDialog");

                    break;
                // Sends both dates as they appear in the fields, without checking their order or
                // format.
                case R.id.button_ib_report:
                    Map<String, String> params = new HashMap<>();
                    params.put("params[date_from]", dateFromEdit.getText().toString());
                    params.put("params[date_to]", dateToEdit.getText().toString());

                    IbRequestSender loader = new IbRequestSender(this, fab, retrofit, serial);
                    loader.loadReport(params);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call; the whole lookup sequence depends
        // on it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ib);

        try {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);

            // Shows the up arrow; onOptionsItemSelected handles android.R.id.home by calling
            // onBackPressed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_ib);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            accountNumText = (TextView) findViewById(R.id.text_ib_account_num);
            nameText = (TextView) findViewById(R.id.text_ib_name);
            programText = (TextView) findViewById(R.id.text_ib_program);
            linkText = (TextView) findViewById(R.id.text_ib_link);
            clientsText = (TextView) findViewById(R.id.text_ib_clients);
            commissionText = (TextView) findViewById(R.id.text_ib_commission);
            equityText = (TextView) findViewById(R.id.text_ib_equity);
            reportAccountNumText = (TextView) findViewById(R.id.text_ib_report_account_num);
            dateFromEdit = (EditText) findViewById(R.id.edit_ib_report_date_from);
            dateToEdit = (EditText) findViewById(R.id.edit_ib_report_date_to);

            openButton = (Button) findViewById(R.id.button_ib_open);
            settingsButton = (Button) findViewById(R.id.button_ib_settings);
            nameButton = (Button) findViewById(R.id.button_ib_name);
            programButton = (Button) findViewById(R.id.button_ib_program);
            clientsCountButton = (Button) findViewById(R.id.button_ib_clients_count);
            depositButton = (Button) findViewById(R.id.button_ib_deposit);
            withdrawButton = (Button) findViewById(R.id.button_ib_withdraw);
            reportButton = (Button) findViewById(R.id.button_ib_report);

            nontradingButton = (Button) findViewById(R.id.button_real_accounts_nontrading);
            innercoursesButton = (Button) findViewById(R.id.button_real_accounts_innercourses);
            phoneButton = (Button) findViewById(R.id.button_real_accounts_phone);
            chatButton = (Button) findViewById(R.id.button_real_accounts_chat);

            openButton.setOnClickListener(this);
            settingsButton.setOnClickListener(this);
            nameButton.setOnClickListener(this);
            programButton.setOnClickListener(this);
            clientsCountButton.setOnClickListener(this);
            depositButton.setOnClickListener(this);
            withdrawButton.setOnClickListener(this);

            dateFromEdit.setOnClickListener(this);
            dateToEdit.setOnClickListener(this);
            reportButton.setOnClickListener(this);

            nontradingButton.setOnClickListener(this);
            innercoursesButton.setOnClickListener(this);
            phoneButton.setOnClickListener(this);
            chatButton.setOnClickListener(this);

            // prefs and retrofit are assigned only here. An exception earlier in this block
            // leaves them null for the rest of the activity's life.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            retrofit = ((AppApplication) getApplication()).getRetrofit();

            analytics = FirebaseAnalytics.getInstance(this);

            // Underlines the four link-style buttons by adding a flag to their existing paint
            // flags, so other flags are kept.
            nontradingButton.setPaintFlags(nontradingButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            innercoursesButton.setPaintFlags(innercoursesButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            phoneButton.setPaintFlags(phoneButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            chatButton.setPaintFlags(chatButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // Taken once, so a screen left open past midnight keeps the old date for its report
            // defaults.
            Calendar calendar = Calendar.getInstance();
            currentYear = calendar.get(Calendar.YEAR);
            currentMonth = calendar.get(Calendar.MONTH);
            currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu show.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            AppUtils.startActivityForResultWithAnim(this, intent, 28);

            return true;
        } else if (id == R.id.action_exit) {
            AppUtils.showDialogFragment(this, 1, null);
            return true;
        } else if (id == android.R.id.home) {
            // There is no return here, so the home item falls through to the superclass handler
            // and its return value.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * onDestroy, onPause and onStart only call the superclass and add no behavior.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The serial is re-read on every resume before any request is built, so loaders created
            // during refreshView use the current value.
            serial = AppUtils.getDeviceId(this);
            refreshView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
