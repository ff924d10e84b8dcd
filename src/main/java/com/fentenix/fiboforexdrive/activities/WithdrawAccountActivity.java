/*
 * Runs a withdrawal in steps driven by callbacks. A method button sets withdrawMethod, and for
 * WebMoney the purse list is loaded first. requestCourses then asks AccountApiClient to fill rates
 * for that method's currencies. submitWithdraw opens the method's dialog with the account fields,
 * the rates and a copy of the purses, while requestSmsCode and createWithdraw hand the later steps
 * to SmsPresenter and AccountApiClient. rates and purses are mutable state filled by those
 * clients, and a result code of 100 from a started activity is passed up and closes this screen.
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
import android.widget.TextView;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.SettingsActivity;
import com.fentenix.fiboforexdrive.account.AccountApiClient;
import com.fentenix.fiboforexdrive.account.SmsPresenter;
import com.fentenix.fiboforexdrive.helpers.AppUtils;
import com.fentenix.fiboforexdrive.helpers.CurrencyFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;

/**
 * Withdrawal from a real account (extra "for_withdraw"): method, rates (and WebMoney purses), the
 * withdraw dialog 301-306, the SMS code and the request.
 */
public class WithdrawAccountActivity extends AppCompatActivity implements View.OnClickListener
{
    /** SMS code id sent with the withdraw request, filled by SmsPresenter.sendSms. */
    public Map<String, Integer> codes = new HashMap<>();

    private SharedPreferences prefs;
    /**
     * Also the anchor for the error snackbar and for every API client created here.
     */
    private FloatingActionButton fab;
    private Retrofit retrofit;
    /**
     * Device id passed to each API client and to SmsPresenter.
     */
    private String serial;

    /**
     * Index 0 is shown in the title, and index 1, the currency, is sent with the rate request.
     */
    private String[] accountParams;
    /**
     * Null until a method button is pressed. Its position in the list in submitWithdraw picks the
     * dialog id.
     */
    private String withdrawMethod;
    /**
     * Replaced by a new empty map on each requestCourses call, then filled by loadCourses.
     */
    private HashMap<String, Double> rates;
    /**
     * Kept as one list object so loadPaymentMethods can fill it in place; it is cleared before
     * each WebMoney load.
     */
    private List<String> purses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_withdraw_account);

        // A failure anywhere in setup is only logged, and the screen stays with whatever was set
        // so far.
        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_withdraw_account);

            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            retrofit = ((AppApplication) getApplication()).getRetrofit();
            serial = AppUtils.getDeviceId(this);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openLiveChat(WithdrawAccountActivity.this, prefs);
                }
            });

            int[] buttons = {R.id.button_withdraw_account_yandex, R.id.button_withdraw_account_raidopay, R.id.button_withdraw_account_webmoney,
                    R.id.button_withdraw_account_blockchain, R.id.button_withdraw_account_qiwi, R.id.button_withdraw_account_zotapay};
            // All six method buttons share this activity's onClick.
            for (int id : buttons)
            {
                ((Button) findViewById(id)).setOnClickListener(this);
            }

            // Six space-separated fields: account, currency, type id, bonus flag, equity, free margin.
            accountParams = getIntent().getStringExtra("for_withdraw").split(" ");
            ((TextView) findViewById(R.id.text_withdraw_account_title)).setText(CurrencyFormat.formatAccountNumber(accountParams[0]) + " " + accountParams[1]);

            // Without stored login data the screen shows an error toast and closes.
            if (prefs.getString("user_login_data", null) == null)
            {
                AppUtils.showToast(this, getResources().getString(R.string.alert_error_http_auth), Toast.LENGTH_LONG, 0, 0);
                finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null before any method button has been pressed.
     */
    public String getWithdrawMethod()
    {
        return withdrawMethod;
    }

    @Override
    public void onClick(View view)
    {
        // The ids must match the six wired in onCreate. An unlisted id keeps the previous method.
        switch (view.getId())
        {
            case R.id.button_withdraw_account_yandex:
                withdrawMethod = "yandex";
                break;
            case R.id.button_withdraw_account_raidopay:
                withdrawMethod = "raidopay";
                break;
            case R.id.button_withdraw_account_webmoney:
                withdrawMethod = "webmoney";
                break;
            case R.id.button_withdraw_account_blockchain:
                withdrawMethod = "blockchain";
                break;
            case R.id.button_withdraw_account_qiwi:
                withdrawMethod = "qiwi";
                break;
            case R.id.button_withdraw_account_zotapay:
                withdrawMethod = "zotapay";
                break;
        }

        // WebMoney needs the user's purses first; loadPaymentMethods then asks for the rates.
        if (withdrawMethod.equals("webmoney"))
        {
            purses.clear();
            new AccountApiClient(this, fab, retrofit, serial).loadPaymentMethods(this, purses);
        }
        else
        {
            requestCourses();
        }
    }

    /**
     * Chooses the service type and currencies for the method, then starts loadCourses in the
     * account's currency. For example, "zotapay" asks the "asia" service for 11 currencies, while
     * every other method uses "webmoney".
     */
    public void requestCourses()
    {
        String serviceType = "webmoney";
        List<String> currencies = new ArrayList<>();
        // A fresh map is made each time, so rates from an earlier method never mix in.
        rates = new HashMap<>();

        switch (withdrawMethod)
        {
            case "yandex":
                currencies.addAll(Arrays.asList("WMR", "WMZ"));
                break;
            case "raidopay":
                currencies.addAll(Arrays.asList("BTC", "ETH", "RFC"));
                break;
            case "webmoney":
            // WebMoney and Qiwi share the same three currencies.
            case "qiwi":
                currencies.addAll(Arrays.asList("WMR", "WMZ", "WME"));
                break;
            case "blockchain":
                currencies.addAll(Arrays.asList("BTC", "ETH"));
                break;
            case "zotapay":
                serviceType = "asia";
                currencies.addAll(Arrays.asList("USD", "CNY", "THB", "IDR", "VND", "MYR", "ZAR", "NGN", "KES", "GHS", "TZS"));
                break;
        }

        new AccountApiClient(this, fab, retrofit, serial)
                .loadCourses(this, rates, serviceType, "get", accountParams[1], currencies);
    }

    /**
     * Expects rates to be filled. With none, it shows an error snackbar instead of the dialog.
     */
    public void submitWithdraw()
    {
        if (rates.isEmpty())
        {
            AppUtils.showErrorSnackbar(this, fab, getResources().getString(R.string.alert_error_courses_empty));
            return;
        }

        // The dialog gets three items: the account field array, the rates map and a copy of
        // purses. The copy means a later clear leaves the dialog's list intact.
        ArrayList<Object> params = new ArrayList<>();
        params.add(accountParams);
        params.add(rates);
        params.add(new ArrayList<>(purses));

        List<String> methods = Arrays.asList("yandex", "raidopay", "webmoney", "blockchain", "qiwi", "zotapay");
        // The dialog id is 301 plus the method's index: yandex gives 301, blockchain 304 and
        // zotapay 306.
        AppUtils.showDialogFragment(this, 301 + methods.indexOf(withdrawMethod), params);
    }

    public void requestSmsCode(int count, String phone)
    {
        new SmsPresenter(this, fab, retrofit, serial).sendSms(count, phone, codes);
    }

    public void createWithdraw(Map<String, String> params)
    {
        new AccountApiClient(this, fab, retrofit, serial).createWithdraw(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result of 100 from the settings screen or any other started activity is forwarded to
        // this screen's caller, and this screen closes.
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
            // Opens settings with request code 28, and its result comes back through
            // onActivityResult.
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
            // Home goes through onBackPressed for the slide animation, then falls through to
            // super.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
