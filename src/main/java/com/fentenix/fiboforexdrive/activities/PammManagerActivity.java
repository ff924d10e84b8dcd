/*
 * Shows a screen listing the user's PAMM accounts in two lists and starts the flow for opening a
 * new one. Each onResume reads a stored login JSON from default preferences, then starts two
 * network loads, each handed this activity, a fresh list, the shared Retrofit client, the floating
 * button and the device serial. showAccounts and showOldAccounts turn those lists into striped
 * ListView rows. The open button collects the currencies of accounts passed in through the intent,
 * asks PammOpenRequester to fill the courses map, then launchOpenPamm shows dialog 802; createPamm
 * and updateOpenDialog carry the dialog's submission and server errors. Result code 100 from any
 * child closes this screen and is passed up, and 102 is returned when no login is stored.
 */
package com.fentenix.fiboforexdrive.activities;

import com.fentenix.fiboforexdrive.helpers.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.SettingsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Retrofit;

import android.support.v4.content.ContextCompat;

import com.fentenix.fiboforexdrive.account.PammOpenRequester;
import com.fentenix.fiboforexdrive.account.PammRequester;
import com.fentenix.fiboforexdrive.account.IbAccountLoader;

import com.fentenix.fiboforexdrive.dialogs.DatePickerDialogFragment;
import com.fentenix.fiboforexdrive.dialogs.PammOpenDialog;

public class PammManagerActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialogFragment.OnDatePickerListener
{
    public Button openButton, nontradingButton, innerCoursesButton, phoneButton, chatButton;
    public ListView accountsList, oldAccountsList;
    public View headerView;

    /**
     * Holds the fragment tagged "Dialog", looked up again on each updateOpenDialog call and cast
     * to PammOpenDialog there.
     */
    public Fragment dialog;
    /**
     * onDatePicked writes into one of these two fields, chosen by dateTarget.
     */
    public EditText editDateFrom, editDateTo;

    /**
     * action is set to "open" by the open button and is the only value launchOpenPamm acts on;
     * serial is refreshed in onResume and passed to every requester built here.
     */
    public String action, serial;
    /**
     * Must be "date_from" or "date_to" for onDatePicked to write anything; other values are
     * ignored.
     */
    public String dateTarget;
    /**
     * Captured once in onCreate; currentMonth comes from Calendar.MONTH, so it is zero-based
     * (March is 2).
     */
    public int currentYear, currentMonth, currentDay;

    /**
     * userData and userProfile start as empty objects and are replaced only when loadUserFromPrefs
     * parses a stored login.
     */
    public JSONObject userData = new JSONObject();
    public JSONObject userProfile = new JSONObject();
    /**
     * Rebuilt as a new empty map on each open click and filled by PammOpenRequester;
     * launchOpenPamm refuses to continue while it is empty.
     */
    public HashMap<String, Double> courses;

    public Bundle extras;
    public SharedPreferences preferences;

    /**
     * Gates both loadAccounts and loadOldAccounts; while false, neither list is recreated or
     * requested.
     */
    public boolean canLoad = true;
    public boolean accountsLoaded = false;
    public boolean oldAccountsLoaded = false;

    public Retrofit retrofit;
    public FirebaseAnalytics analytics;
    public TelephonyManager telephonyManager;

    public FloatingActionButton floatingButton;
    /**
     * accounts comes from the intent extras and feeds the open flow; activeAccounts and
     * oldAccounts are replaced with new lists before each load.
     */
    public ArrayList<Map<String, String>> accounts, activeAccounts, oldAccounts;
    public TextView accountsTitle, oldAccountsTitle, hintView, opHintView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pamm_manager);

        // All setup runs in one try block, so if any step throws (for example a missing
        // "bundle_accounts" extra), the remaining fields stay null and only a stack trace is
        // printed.
        try
        {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_pamm_manager);

            floatingButton = findViewById(R.id.fab);
            accountsTitle = findViewById(R.id.text_pamm_manager_title2);
            oldAccountsTitle = findViewById(R.id.text_pamm_manager_title3);
            hintView = findViewById(R.id.text_pamm_manager_hint);
            opHintView = findViewById(R.id.text_pamm_manager_op_hint);

            openButton = findViewById(R.id.button_pamm_manager_open);
            accountsList = findViewById(R.id.list_pamm_manager_accounts);
            oldAccountsList = findViewById(R.id.list_pamm_manager_oldaccounts);

            nontradingButton = findViewById(R.id.button_real_accounts_nontrading);
            innerCoursesButton = findViewById(R.id.button_real_accounts_innercourses);
            phoneButton = findViewById(R.id.button_real_accounts_phone);
            chatButton = findViewById(R.id.button_real_accounts_chat);

            openButton.setOnClickListener(this);
            nontradingButton.setOnClickListener(this);
            innerCoursesButton.setOnClickListener(this);
            phoneButton.setOnClickListener(this);
            chatButton.setOnClickListener(this);

            extras = getIntent().getExtras();
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            retrofit = ((AppApplication) getApplication()).getRetrofit();
            analytics = FirebaseAnalytics.getInstance(this);

            // The caller must pass a nested bundle under "bundle_accounts" whose "accounts" entry
            // is a serializable list of string maps; the cast is unchecked.
            Bundle bundle = extras.getBundle("bundle_accounts");
            accounts = (ArrayList<Map<String, String>>) bundle.getSerializable("accounts");

            // Without LinkMovementMethod, links in the HTML hint would render but not respond to
            // taps.
            hintView.setMovementMethod(LinkMovementMethod.getInstance());

            // API 24 and above take the flagged fromHtml overload; older versions fall back to the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                hintView.setText(Html.fromHtml(getResources().getString(R.string.text_pamm_manager_hint), Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                //noinspection deprecation
                hintView.setText(Html.fromHtml(getResources().getString(R.string.text_pamm_manager_hint)));
            }

            // OR-ing the flag into the current paint flags adds the underline without dropping
            // flags already set.
            nontradingButton.setPaintFlags(nontradingButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            innerCoursesButton.setPaintFlags(innerCoursesButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            phoneButton.setPaintFlags(phoneButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            chatButton.setPaintFlags(chatButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            Calendar calendar = Calendar.getInstance();

            currentYear = calendar.get(Calendar.YEAR);
            currentMonth = calendar.get(Calendar.MONTH);
            currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        }
        catch (Exception e)
        {
            e.printStackTrace();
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
        int id = item.getItemId();

        // Settings is started for a result with request code 28; onActivityResult only looks at
        // the result code, so 100 returned from settings also closes this screen.
        if (id == R.id.action_settings)
        {
            Intent intent = new Intent(this, SettingsActivity.class);
            AppUtils.startActivityForResultWithAnim(this, intent, 28);
            return true;
        }
        else if (id == R.id.action_exit)
        {
            AppUtils.showDialogFragment(this, 1, null);
            return true;
        }
        else if (id == android.R.id.home)
        {
            // The home case does not return true, so after going back the item is still passed to
            // the superclass.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            switch (view.getId())
            {
                case R.id.button_pamm_manager_open:
                    // An empty accounts list makes the button do nothing, since there are no
                    // currencies to price.
                    if (!accounts.isEmpty())
                    {
                        action = "open";

                        courses = new HashMap<>();
                        ArrayList<String> symbols = new ArrayList<>();
                        // Duplicates are kept: accounts in EUR, USD, EUR give symbols [EUR, USD,
                        // EUR].
                        for (Map<String, String> account: accounts)
                        {
                            symbols.add(account.get("currency"));
                        }

                        // The requester is built with the current serial, which onResume sets;
                        // courses is filled asynchronously before launchOpenPamm can use it.
                        PammOpenRequester pammOpenRequester = new PammOpenRequester(this, floatingButton, retrofit, serial);
                        pammOpenRequester.loadCourses(this, courses, "inner", "withdrawall", "USD", symbols);
                    }
                    break;
                case R.id.button_real_accounts_nontrading:
                    Intent nontrading = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_real_accounts_nontrading)));
                    // resolveActivity returns null when no installed app handles the intent, and
                    // the launch is then skipped instead of throwing.
                    if (nontrading.resolveActivity(getPackageManager()) != null)
                    {
                        AppUtils.startActivityWithIntent(this, nontrading);
                    }
                    break;
                case R.id.button_real_accounts_phone:
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    Intent phone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getResources().getString(R.string.text_button_accounts_phone)));
                    if (phone.resolveActivity(getPackageManager()) != null)
                    {
                        AppUtils.startActivityWithIntent(this, phone);
                    }
                    break;
                case R.id.button_real_accounts_chat:
                    AppUtils.openLiveChat(this, preferences);
                    break;
                default:
                    //Ничего не делаем
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any child returning 100 makes this screen return 100 too and close, so the code travels
        // back through each screen that forwards it.
        if (resultCode == 100)
        {
            try
            {
                setResult(100);
                finish();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            // Serial and stored user are reread on every resume, and both account lists
            // reload each time the screen returns to the front.
            serial = AppUtils.getDeviceId(this);
            loadUserFromPrefs();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // The slide animation runs after the default back handling has already started finishing
        // this screen.
        super.onBackPressed();
        AppUtils.overrideSlideAnimation(this);
    }

    public FloatingActionButton getFloatingButton()
    {
        return floatingButton;
    }

    public void createPamm(Map<String, String> params)
    {
        try
        {
            // Request parameters are logged only while the debug flag is on.
            if (AppUtils.isDebugFlag)
            {
                Log.i("createPamm params", "" + params);
            }

            // A new requester is built per call with the activity, button, client and serial
            // current at that moment.
            PammRequester pammRequester = new PammRequester(this, floatingButton, retrofit, serial);
            pammRequester.createPamm(params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showMessageAndFinish(int textId)
    {
        AppUtils.showToast(this, getResources().getString(textId), Toast.LENGTH_LONG, 0, 0);
        // Result 102 tells the caller this screen closed because no login data was stored.
        setResult(102);
        finish();
    }

    public void loadAccounts()
    {
        try
        {
            if (canLoad)
            {
                // A new list is created before each request, so a previously shown adapter keeps
                // its old list while the loader fills this one.
                activeAccounts = new ArrayList<>();
                Map<String, String> params = new HashMap<>();
                // The single request parameter is sent under the literal key "params[type]" with
                // value "pamm".
                params.put("params[type]", "pamm");

                IbAccountLoader accountLoader = new IbAccountLoader(this, floatingButton, retrofit, serial);
                accountLoader.load(this, activeAccounts, params);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void loadOldAccounts()
    {
        try
        {
            if (canLoad)
            {
                oldAccounts = new ArrayList<>();

                PammRequester pammRequester = new PammRequester(this, floatingButton, retrofit, serial);
                // The old-accounts request is sent with an empty parameter map.
                pammRequester.loadOldAccounts(this, oldAccounts, new HashMap<String, String>());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void loadUserFromPrefs()
    {
        try
        {
            // Login data is a JSON string that must hold a "data" object containing
            // "user_profile"; if either key is missing, JSONException is caught and neither load
            // starts.
            String loginData = preferences.getString("user_login_data", null);
            if (loginData != null)
            {
                userData = (new JSONObject(loginData)).getJSONObject("data");
                userProfile = userData.getJSONObject("user_profile");

                loadAccounts();
                loadOldAccounts();
            }
            else
            {
                // With no stored login, the user sees the auth error toast and the screen finishes
                // with 102.
                showMessageAndFinish(R.string.alert_error_http_auth);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showAccounts()
    {
        // activeAccounts must already be assigned by loadAccounts; when it is empty nothing
        // changes on screen, and showOldAccounts decides whether to show the hint.
        if (!activeAccounts.isEmpty())
        {
            // Keys map to views by position: account_num goes to the row layout itself, and the
            // binder below stores it as a tag rather than text.
            SimpleAdapter accountsAdapter = new SimpleAdapter
                    (
                    this, activeAccounts, R.layout.list_pamm_manager_accounts_item,
                    new String[]{"account_num", "number", "pamm_name", "date_create"},
                    new int[]{R.id.layout_pamm_manager_accounts_item, R.id.text_pamm_manager_accounts_item_number,
                            R.id.text_pamm_manager_accounts_item_name, R.id.text_pamm_manager_accounts_item_date}
                    )
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View view = super.getView(position, convertView, parent);
                    // Rows alternate colors by adapter position: 0, 2, 4 use edit_back2 and 1, 3,
                    // 5 use gray_back; the header is not counted.
                    if (position % 2 == 0)
                    {
                        view.setBackgroundColor(ContextCompat.getColor(PammManagerActivity.this, R.color.edit_back2));
                    }
                    else
                    {
                        view.setBackgroundColor(ContextCompat.getColor(PammManagerActivity.this, R.color.gray_back));
                    }
                    return view;
                }
            };

            accountsAdapter.setViewBinder(new SimpleAdapter.ViewBinder()
            {
                @Override
                public boolean setViewValue(View view, Object data, String repr)
                {
                    try
                    {
                        // Returning true means the binder set the view itself; false lets
                        // SimpleAdapter apply its default text binding.
                        switch (view.getId())
                        {
                            case R.id.layout_pamm_manager_accounts_item:
                                ((LinearLayout) view).setTag(data);
                                return true;
                            case R.id.text_pamm_manager_accounts_item_date:
                                TextView dateView = (TextView) view;
                                String dateCreate = data.toString();

                                // Expected shape of date_create is "yyyy-MM-dd HH:mm:ss"; only the
                                // date half is checked, so a value with a date but no time part
                                // throws on dateAndTime[1] and the catch below falls through to
                                // default binding.
                                String[] dateAndTime = dateCreate.split(" ");
                                String[] dateParts = dateAndTime[0].split("-");

                                // "-" is shown when the date half has fewer than three
                                // dash-separated parts.
                                String resultDate = "-";
                                if (dateParts.length >= 3)
                                {
                                    // A value shaped "yyyy-MM-dd HH:mm:ss" is shown as "dd/MM/yyyy
                                    // HH:mm": the date parts are reversed and the time is cut to
                                    // its first five characters, which throws if the time is
                                    // shorter.
                                    resultDate = String.format("%s/%s/%s %s", dateParts[2], dateParts[1], dateParts[0], dateAndTime[1].substring(0, 5));
                                }

                                dateView.setText(resultDate);
                                return true;
                            default:
                                //Ничего не делаем
                                break;
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                    return false;
                }
            });

            accountsTitle.setVisibility(View.VISIBLE);
            accountsList.setVisibility(View.VISIBLE);

            // The first call inflates the header; later calls remove the same view and add it
            // back, so the list keeps one header.
            if (accountsList.getHeaderViewsCount() > 0)
            {
                accountsList.removeHeaderView(headerView);
            }
            else
            {
                headerView = getLayoutInflater().inflate(R.layout.list_pamm_manager_accounts_header, null);
            }

            // The header is added before setAdapter, as older platform versions require, and
            // passing false makes it not selectable.
            accountsList.addHeaderView(headerView, null, false);
            accountsList.setAdapter(accountsAdapter);
        }
    }

    public void showOldAccounts()
    {
        // oldAccounts must already be assigned by loadOldAccounts; the adapter maps five keys,
        // including "op", to five text views in order.
        if (!oldAccounts.isEmpty())
        {
            SimpleAdapter oldAccountsAdapter = new SimpleAdapter
                    (this, oldAccounts, R.layout.list_pamm_manager_oldaccounts_item,
                            new String[]{"account_num", "name", "date_create", "date_end", "op"},
                            new int[]{R.id.text_pamm_manager_oldaccounts_item_number, R.id.text_pamm_manager_oldaccounts_item_name,
                                    R.id.text_pamm_manager_oldaccounts_item_date_create, R.id.text_pamm_manager_oldaccounts_item_date_end,
                                    R.id.text_pamm_manager_oldaccounts_item_date_op})
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View view = super.getView(position, convertView, parent);

                    // Uses the same even/odd striping as the active-accounts list.
                    if (position % 2 == 0)
                    {
                        view.setBackgroundColor(ContextCompat.getColor(PammManagerActivity.this, R.color.edit_back2));
                    }
                    else
                    {
                        view.setBackgroundColor(ContextCompat.getColor(PammManagerActivity.this, R.color.gray_back));
                    }
                    return view;
                }
            };

            // activeAccounts is read here, so whether the active list is hidden depends on whether
            // that list has been filled when this runs.
            if (activeAccounts.isEmpty())
            {
                accountsList.setVisibility(View.GONE);
            }

            oldAccountsTitle.setVisibility(View.VISIBLE);
            opHintView.setVisibility(View.VISIBLE);
            oldAccountsList.setVisibility(View.VISIBLE);

            // The header is added once, so repeated calls keep a single header on the
            // old-accounts list.
            View commonView = getLayoutInflater().inflate(R.layout.list_pamm_manager_oldaccounts_header, null);
            if (oldAccountsList.getHeaderViewsCount() == 0) oldAccountsList.addHeaderView(commonView, null, false);

            oldAccountsList.setAdapter(oldAccountsAdapter);
        }
        else if (activeAccounts.isEmpty())
        {
            hintView.setVisibility(View.VISIBLE);
        }
    }

    public void launchOpenPamm()
    {
        try
        {
            // courses is assigned only by the open button, and an empty map shows the
            // empty-courses error snackbar instead of the dialog.
            if (!courses.isEmpty())
            {
                ArrayList<Object> accountParams = new ArrayList<>();

                switch(action)
                {
                    case "open":
                        // The dialog receives a two-item list: index 0 is the accounts list and
                        // index 1 is the courses map.
                        accountParams.add(accounts);
                        accountParams.add(courses);

                        AppUtils.showDialogFragment(this, 802, accountParams);
                        break;
                    default:
                        //Ничего не делаем
                        break;
                }

            }
            else
            {
                AppUtils.showErrorSnackbar(this, floatingButton, getResources().getString(R.string.alert_error_courses_empty));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void updateOpenDialog(String error, String value)
    {
        // The fragment tagged "Dialog" must be a PammOpenDialog for either known error code;
        // otherwise the cast throws.
        dialog = getSupportFragmentManager().findFragmentByTag("Dialog");

        switch (error)
        {
            // A duplicate-name error highlights the name field and shows a long toast; the dialog
            // stays open.
            case "open_error_name":
                View nameDialogView = ((PammOpenDialog)dialog).getDialogView();
                EditText editPammName = nameDialogView.findViewById(R.id.edit_pamm_manager_open_name);

                AppUtils.highlightField(this, editPammName, true, true);
                AppUtils.showToast(this, getResources().getString(R.string.alert_error_pamm_name_exists), Toast.LENGTH_LONG, 0, 0);
                break;
            // For "open_date_end", value becomes the end-date button's label; other codes ignore
            // value.
            case "open_date_end":
                View dateDialogView = ((PammOpenDialog)dialog).getDialogView();

                Button buttonDateEnd = dateDialogView.findViewById(R.id.button_pamm_manager_open_date_end);
                buttonDateEnd.setText(value);
                break;
            default:
                //Ничего не делаем
                break;
        }
    }

    @Override
    public void onDatePicked(int year, int month, int dayOfMonth)
    {
        String minuteStr = "";
        // DatePicker months are zero-based, so month 2 becomes 3 and is padded to "03".
        int realMonth = month + 1;

        if (realMonth < 10)
        {
            minuteStr = "0" + realMonth;
        }
        else
        {
            // Appending an int to an empty string gives its decimal text, for example "11" for
            // November.
            minuteStr += realMonth;
        }

        String dayOfMonthStr = "";
        if (dayOfMonth < 10)
        {
            dayOfMonthStr = "0" + dayOfMonth;
        }
        else
        {
            dayOfMonthStr += dayOfMonth;
        }

        // dateTarget must be set before a date is picked, because a switch on a null String throws
        // NullPointerException; the result has the shape "yyyy-MM-dd", for example "…-03-05".
        switch (dateTarget)
        {
            case "date_from":
                editDateFrom.setText(new StringBuilder()
                        .append(year)
                        .append("-")
                        .append(minuteStr)
                        .append("-")
                        .append(dayOfMonthStr));
                break;
            case "date_to":
                editDateTo.setText(new StringBuilder()
                        .append(year)
                        .append("-")
                        .append(minuteStr)
                        .append("-")
                        .append(dayOfMonthStr));
                break;
            default:
                //Ничего не делаем
                break;
        }
    }
}
