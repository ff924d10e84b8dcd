/*
 * Shows a deposit screen for one trading account, whose details arrive as a space-separated
 * "for_deposit" intent extra, and lets the user pick a payment provider. On start, checkUserAccess
 * reads the saved login JSON, closes the screen with a toast when a check fails, and hides
 * provider rows that the user's flags turn off. On resume, the device id is refreshed and
 * loadBalance reloads the user and shows the account number. A provider button stores
 * paymentMethod and calls startDeposit to request rates. launchPaymentActivity then opens a
 * per-provider dialog with accountParams and rates, and createPayment sends the finished form to
 * the matching AccountApiClient call.
 */
package com.fentenix.fiboforexdrive.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Retrofit;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.SettingsActivity;
import com.fentenix.fiboforexdrive.account.AccountApiClient;
import com.fentenix.fiboforexdrive.account.AccountRequestHandler;
import com.fentenix.fiboforexdrive.account.RealAccountPresenter;
import com.fentenix.fiboforexdrive.helpers.AppUtils;
import com.fentenix.fiboforexdrive.helpers.CurrencyFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as its own click listener for the provider and link buttons, so onClick routes every one
 * of them by view id.
 */
public class DepositAccountActivity extends AppCompatActivity implements View.OnClickListener
{
    private SharedPreferences prefs;
    private FloatingActionButton fab;
    private Retrofit retrofit;
    private Bundle extras;
    private TelephonyManager telephonyManager;

    private String serial;

    /**
     * Tokens of the "for_deposit" extra: index 0 is the account number, 1 the account currency and
     * 3 a flag that is compared with "1". For example "1234567 USD x 1" gives four tokens. An
     * empty extra gives the single token "", which fails every length check below.
     */
    private String[] accountParams;
    /**
     * The last provider chosen. startDeposit, launchPaymentActivity and createPayment all branch
     * on it, so it must be set before any of them runs.
     */
    private String paymentMethod;
    /**
     * Rate map that startDeposit creates fresh and hands to loadCourses. launchPaymentActivity
     * later tests it for emptiness and passes it to the dialog.
     */
    private HashMap<String, Double> rates;

    private TextView accountNumberText;
    private TextView accountInfoText;

    private Button yandexButton;
    private Button raidopayButton;
    private Button webmoneyButton;
    private Button blockchainButton;
    private Button qiwiButton;
    private Button zotapayButton;
    private Button nonTradingButton;
    private Button innerCoursesButton;
    private Button phoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deposit_account);

        try
        {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_deposit_account);

            fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openLiveChat(DepositAccountActivity.this,
                            prefs);
                }
            });

            accountNumberText = findViewById(R.id.text_deposit_account_number);
            accountInfoText   = findViewById(R.id.text_deposit_account_info);

            yandexButton     = findViewById(R.id.button_deposit_account_yandex);
            raidopayButton   = findViewById(R.id.button_deposit_account_raidopay);
            webmoneyButton   = findViewById(R.id.button_deposit_account_webmoney);
            blockchainButton = findViewById(R.id.button_deposit_account_blockchain);
            qiwiButton       = findViewById(R.id.button_deposit_account_qiwi);
            zotapayButton    = findViewById(R.id.button_deposit_account_zotapay);
            nonTradingButton = findViewById(R.id.button_real_accounts_nontrading);
            innerCoursesButton = findViewById(R.id.button_real_accounts_innercourses);
            phoneButton        = findViewById(R.id.button_real_accounts_phone);

            yandexButton.setOnClickListener(this);
            raidopayButton.setOnClickListener(this);
            webmoneyButton.setOnClickListener(this);
            blockchainButton.setOnClickListener(this);
            qiwiButton.setOnClickListener(this);
            zotapayButton.setOnClickListener(this);
            nonTradingButton.setOnClickListener(this);
            innerCoursesButton.setOnClickListener(this);
            phoneButton.setOnClickListener(this);

            extras           = getIntent().getExtras();
            prefs            = PreferenceManager.getDefaultSharedPreferences(this);
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            retrofit         = ((AppApplication) getApplication()).getRetrofit();

            // Splitting on a single space means that repeated spaces yield empty tokens and shift
            // the indexes that the rest of the class reads.
            accountParams = extras.getString("for_deposit", "").split(" ");

            // On API 24 and later the flag-taking overload of fromHtml is used. Older devices only
            // have the one-argument form.
            accountInfoText.setText(Build.VERSION.SDK_INT >= 24
                    ? Html.fromHtml(getResources().getString(R.string.text_deposit_account_info), Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(getResources().getString(R.string.text_deposit_account_info)));

            // OR-ing the flag keeps the existing paint flags and adds underlining to these three
            // link-style buttons.
            nonTradingButton.setPaintFlags(nonTradingButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            innerCoursesButton.setPaintFlags(innerCoursesButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            phoneButton.setPaintFlags(phoneButton.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs in onStart, before onResume has set serial, which is why checkUserAccess fetches
        // the device id itself when it needs one.
        checkUserAccess();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            // The serial is refreshed on every resume before the balance request, so requests made
            // from this screen use the current device id.
            serial = AppUtils.getDeviceId(this);

            // Needs serial to be set first, because the request handler is built with it.
            loadBalance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A child screen returning 100 closes this screen too and passes the same code up to the
        // caller.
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
            Intent intent = new Intent(this, SettingsActivity.class);

            // Settings is opened for a result with request code 28. onActivityResult only reacts
            // to result code 100, whatever the request code.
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
            // After going back, control still falls through to the super call, because this branch
            // does not return true.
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
                // Each provider case first records its name and then starts the rate request.
                // createPayment will later send the finished form to the same provider.
                case R.id.button_deposit_account_yandex:
                    paymentMethod = "yandex";

                    startDeposit();
                    break;
                case R.id.button_deposit_account_raidopay:
                    paymentMethod = "raidopay";

                    startDeposit();
                    break;
                case R.id.button_deposit_account_webmoney:
                    paymentMethod = "webmoney";

                    startDeposit();
                    break;
                case R.id.button_deposit_account_blockchain:
                    paymentMethod = "blockchain";

                    startDeposit();
                    break;
                case R.id.button_deposit_account_qiwi:
                    paymentMethod = "qiwi";

                    startDeposit();
                    break;
                case R.id.button_deposit_account_zotapay:
                    paymentMethod = "zotapay";

                    startDeposit();
                    break;
                case R.id.button_real_accounts_nontrading:
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.url_real_accounts_nontrading)));

                    // The view intent is only started when some app can handle it, so a device
                    // without a browser simply ignores the tap.
                    if (intent.resolveActivity(getPackageManager()) != null)
                    {
                        AppUtils.startActivityWithIntent(this, intent);
                    }
                    break;
                case R.id.button_real_accounts_innercourses:
                    // This button is wired to the listener but does nothing when tapped.
                    break;
                case R.id.button_real_accounts_phone:
                    // Builds a tel: URI from the phone string resource and opens the dialer with
                    // it. The number is not called directly.
                    intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + getResources().getString(R.string.text_button_accounts_phone)));

                    if (intent.resolveActivity(getPackageManager()) != null)
                    {
                        AppUtils.startActivityWithIntent(this, intent);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void startDeposit()
    {
        try
        {
            // The service type is "webmoney" for every provider except zotapay, which switches it
            // to "asia".
            String serviceType = "webmoney";
            List<String> currencies = new ArrayList<>();

            rates = new HashMap<>();

            // The rates are requested for the account currency, or for "USD" when the extra has
            // fewer than two tokens. With "1234567 EUR", for example, the currency is EUR.
            String depositCurrency = (accountParams.length >= 2) ? accountParams[1] : "USD";

            // Currencies offered for each payment provider
            switch (paymentMethod)
            {
                case "yandex":
                    currencies.addAll(Arrays.asList(new String[]{"WMR", "WMZ"}));
                    break;
                case "raidopay":
                    currencies.addAll(Arrays.asList(new String[]{"BTC", "ETH", "RFC"}));
                    break;
                case "webmoney":
                case "qiwi":
                    currencies.addAll(Arrays.asList(new String[]{"WMR", "WMZ", "WME"}));
                    break;
                case "blockchain":
                    currencies.addAll(Arrays.asList(new String[]{"BTC"}));
                    break;
                case "zotapay":
                    serviceType = "asia";

                    currencies.addAll(Arrays.asList(new String[]{"USD", "CNY", "THB", "IDR", "VND", "MYR", "ZAR", "NGN", "KES", "GHS", "TZS"}));
                    break;
            }

            // A new client is built on each call so that it carries the current serial and
            // retrofit instance.
            AccountApiClient accountApiClient = new AccountApiClient(this,
                    fab, retrofit, serial);

            // The "add" operation is passed along with the rate map, which the client may fill.
            // Rates are not read back here.
            accountApiClient.loadCourses(this, rates, serviceType,
                    "add", depositCurrency, currencies);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requires startDeposit to have run first, because rates is only assigned there. An empty map
     * shows a snackbar error instead of a dialog.
     */
    public void launchPaymentActivity()
    {
        try
        {
            if (!rates.isEmpty())
            {
                // 0 means "no dialog". If paymentMethod matches none of the six providers, the
                // code stays 0 and nothing is shown.
                int dialogCode = 0;
                // The dialog gets a two-element list: the accountParams array first, then the rate
                // map.
                ArrayList<Object> params = new ArrayList<>();

                params.add(accountParams);
                params.add(rates);

                switch (paymentMethod)
                {
                    case "yandex":
                        dialogCode = 201;
                        break;
                    case "raidopay":
                        dialogCode = 202;
                        break;
                    case "webmoney":
                        dialogCode = 203;
                        break;
                    case "blockchain":
                        dialogCode = 204;
                        break;
                    case "qiwi":
                        dialogCode = 205;
                        break;
                    case "zotapay":
                        dialogCode = 206;
                        break;
                }

                if (dialogCode != 0)
                {
                    AppUtils.showDialogFragment(this, dialogCode, params);
                }
            }
            else {
                AppUtils.showErrorSnackbar(this, fab,
                        getResources().getString(R.string.alert_error_courses_empty));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the payment form to the provider that was last chosen in onClick, so paymentMethod
     * must still hold that choice when this runs.
     */
    public void createPayment(Map<String, String> params)
    {
        try
        {
            if (AppUtils.isDebugFlag)
            {
                // The parameter map is logged only when the debug flag is on.
                Log.i("createPayment params", params + "");
            }

            AccountApiClient accountApiClient = new AccountApiClient(this,
                    fab, retrofit, serial);

            switch (paymentMethod)
            {
                case "yandex":
                    accountApiClient.createYandex(params);
                    break;
                case "raidopay":
                    accountApiClient.createRaidopay(params);
                    break;
                case "webmoney":
                    accountApiClient.createWebmoney(params);
                    break;
                case "blockchain":
                    accountApiClient.createBlockchain(params);
                    break;
                case "qiwi":
                    accountApiClient.createQiwi(params);
                    break;
                case "zotapay":
                    accountApiClient.createZotapay(params);
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void checkUserAccess()
    {
        try
        {
            String userData = prefs.getString("user_login_data", null);

            // Access checks need saved login data and at least four tokens, because index 3 is
            // read below. Anything less is treated as an authorization failure.
            if (userData != null && accountParams.length >= 4)
            {
                JSONObject userLoginJSON = new JSONObject(userData);
                // The user's status flags are read from the "data" object nested inside the stored
                // login JSON.
                JSONObject userJSON = userLoginJSON.getJSONObject("data");

                if (!AppUtils.checkStatusFlag(userJSON, "is_confirm_email"))
                {
                    // showAlertAndFinish does not return from this method, so the checks that
                    // follow still run after finish has been requested.
                    showAlertAndFinish(R.string.alert_error_confirm_email);
                }

                if (!AppUtils.checkStatusFlag(userJSON, "is_confirm_phone"))
                {
                    showAlertAndFinish(R.string.alert_error_confirm_phone);
                }

                // Accounts that are denied access to this screen
                List<String> restrictedAccounts = Arrays.asList(new String[]{"1628081", "1676744", "1676746"});

                // Matches the account-number token exactly as a string against the fixed list
                // above.
                if (restrictedAccounts.contains(accountParams[0]))
                {
                    showAlertAndFinish(R.string.alert_error_access);
                }

                // Each provider row is hidden together with its spacer text, so a turned-off
                // provider leaves no gap. Webmoney, raidopay and blockchain have no such flag
                // here.
                if (!AppUtils.checkStatusFlag(userJSON, "is_deposit_yandex"))
                {
                    ((LinearLayout) findViewById(R.id.layout_deposit_account_yandex)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.text_deposit_account_spacer_yandex)).setVisibility(View.GONE);
                }

                if (!AppUtils.checkStatusFlag(userJSON, "is_deposit_qiwi"))
                {
                    ((LinearLayout) findViewById(R.id.layout_deposit_account_qiwi)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.text_deposit_account_spacer_qiwi)).setVisibility(View.GONE);
                }

                if (!AppUtils.checkStatusFlag(userJSON, "is_deposit_zotapay"))
                {
                    ((LinearLayout) findViewById(R.id.layout_deposit_account_zotapay)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.text_deposit_account_spacer_zotapay)).setVisibility(View.GONE);
                }

                // Only when the fourth token is "1" is the server asked to confirm deposit access.
                // The device id is fetched here because onResume has not yet set serial on the
                // first start.
                if (accountParams[3].equals("1"))
                {
                    serial = AppUtils.getDeviceId(this);

                    RealAccountPresenter realAccountPresenter = new RealAccountPresenter(
                            this, fab, retrofit, serial);

                    // Integer.parseInt throws for a non-numeric account token. The outer catch
                    // then only prints the stack trace, and the screen stays open.
                    realAccountPresenter.checkDepositAccess(this, Integer.parseInt(accountParams[0]));
                }
            }
            else
            {
                showAlertAndFinish(R.string.alert_error_http_auth);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void loadBalance()
    {
        try
        {
            AccountRequestHandler accountRequestHandler = new AccountRequestHandler(this,
                    fab, retrofit, serial);

            // The user is reloaded on each resume, while the label below comes straight from the
            // intent tokens. For example "1234567 USD" shows the formatted number followed by
            // "USD".
            accountRequestHandler.reloadUser();

            if (accountParams.length >= 2)
            {
                accountNumberText.setText(CurrencyFormat.formatAccountNumber(accountParams[0]) + " " + accountParams[1]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows a long toast with the message resource, then returns result code 102 to the caller
     * before closing.
     */
    public void showAlertAndFinish(int messageCode)
    {
        AppUtils.showToast(this, getResources().getString(messageCode),
                Toast.LENGTH_LONG, 0, 0);

        setResult(102);

        finish();
    }
}
