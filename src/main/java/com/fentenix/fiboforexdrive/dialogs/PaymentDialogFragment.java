/*
 * Builds a payment dialog chosen by an integer id passed through newInstance: deposit forms (201
 * to 206), withdraw forms (301 to 306) and help texts (400 to 406). onCreateDialog reads the
 * arguments and the stored login JSON, inflates a layout, fills a currency spinner and attaches
 * button listeners. Those listeners check the fields and pass a map of form parameters to the host
 * activity, cast to DepositAccountActivity or WithdrawAccountActivity. Key, editor and spinner
 * events recompute the converted amount shown on screen, using the rates, commissionRate and
 * amountGet fields that the validators also read. onAttach stores the host activity, and
 * onCreateDialog depends on it.
 */
package com.fentenix.fiboforexdrive.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Retrofit;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.activities.DepositAccountActivity;
import com.fentenix.fiboforexdrive.activities.WithdrawAccountActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;
import com.fentenix.fiboforexdrive.helpers.CurrencyFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own listener for keys, editor actions and spinner selection, so each callback tells
 * its source apart by view id.
 */
public class PaymentDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, View.OnKeyListener, AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {

    // Params
    private SharedPreferences preferences;
    /**
     * Taken from the application object in onCreateDialog. Nothing else in this class reads it.
     */
    private Retrofit retrofit;
    /**
     * Set in onAttach, which runs before onCreateDialog. Every inflate, toast and host-activity
     * cast goes through it.
     */
    private Activity activity;
    /**
     * Chooses the layout, the currency list, the title index and the payment-system index. The
     * hundreds digit selects deposit, withdraw or help.
     */
    private int dialogId;
    /**
     * Serialized argument list. Index 0 holds the account data, or for help id 400 the
     * payment-system name. Index 1 holds the rate map, and withdraw id 303 also reads a receiver
     * list at index 2.
     */
    private ArrayList params;
    /**
     * Fraction of the amount charged as commission. It is set only for ids 201, 301 (0.0235) and
     * 304 (0.005), so every other id keeps the field default of 0 and shows the amount converted
     * with no deduction.
     */
    private double commissionRate;
    /**
     * Maps a currency code to the multiplier used to convert an entered amount. The deposit and
     * withdraw handlers also read the "USD" entry.
     */
    private HashMap<String, Double> rates;
    /**
     * Index 0 is the account number sent as params[account]. Index 1 is the account currency shown
     * beside it and used to choose between 4 and 2 decimals.
     */
    private String[] depositAccountData;
    /**
     * Same layout as the deposit data. Index 5 is the upper limit parsed by
     * validateMaxWithdrawAmount.
     */
    private String[] withdrawAccountData;
    /**
     * Saved receivers for WebMoney withdrawals. When this list is not empty, a spinner takes the
     * place of the free-text receiver field.
     */
    private ArrayList receivers;
    /**
     * Last converted withdraw amount written by updateWithdrawAmountGet. validateMinWithdrawAmount
     * reads it later, so the minimum check uses whatever the most recent key or spinner event
     * computed.
     */
    private double amountGet;
    /**
     * Incremented before each SMS request and passed to the host, so the first request sends 1.
     */
    private int smsRequestCount = 0;
    /**
     * Indexed by dialogId - 300, so 301 gives "yandex" and 306 gives "zotapay". The empty first
     * slot keeps those indexes aligned.
     */
    private String[] paymentSystems = new String[]{"", "yandex", "raidopay", "webmoney", "blockchain", "qiwi", "zotapay"};
    /**
     * Converts WebMoney purse codes to the ISO codes that the rate map is keyed by (WMZ to USD,
     * WME to EUR). It is used only for ids 203 and 303.
     */
    private Map<String, String> currencyCodes = new HashMap<>();
    /**
     * Starts as an empty object, so has() checks return false when no login data is stored.
     */
    private JSONObject userLoginData = new JSONObject();
    /**
     * The "user_profile" object inside the login data. Country, mobile phone, blockchain address
     * and email are read from it or from its parent.
     */
    private JSONObject userProfile = new JSONObject();


    /**
     * Indexed by dialogId - 200. Index 0 is a generic title, and 201 picks the Yandex title.
     */
    private int[] depositTitles = {R.string.title_activity_deposit_account,
            R.string.dialog_deposit_account_yandex_title,
            R.string.dialog_deposit_account_raidopay_title,
            R.string.dialog_deposit_account_webmoney_title,
            R.string.dialog_deposit_account_blockchain_title,
            R.string.dialog_deposit_account_qiwi_title,
            R.string.dialog_deposit_account_zotapay_title};

    /**
     * Indexed by dialogId - 300 for withdrawals and dialogId - 400 for help, so help id 400 starts
     * with the generic withdraw title at index 0.
     */
    private int[] withdrawTitles = {R.string.title_activity_withdraw_account,
            R.string.dialog_deposit_account_yandex_title,
            R.string.dialog_deposit_account_raidopay_title,
            R.string.dialog_deposit_account_webmoney_title,
            R.string.dialog_withdraw_account_bitcoin_title,
            R.string.dialog_deposit_account_qiwi_title,
            R.string.dialog_deposit_account_zotapay_title};

    // UI Elements
    private TextView amountWithComission;
    /**
     * Shows the converted result. The deposit and withdraw layouts each supply their own view
     * under this field.
     */
    private TextView amountGetView;
    /**
     * Holds the user's blockchain address, which the copy button puts on the clipboard.
     */
    private TextView blockchainAddressView;
    /**
     * Free-text receiver. It is hidden when receiverSpinner is used.
     */
    private EditText receiverEdit;
    /**
     * Assigned only for deposit id 205. It is null in every other dialog.
     */
    private EditText phoneEdit;
    private EditText amountEdit;
    /**
     * The withdraw handler requires a value here, and it is sent as params[sms_code].
     */
    private EditText smsCodeEdit;
    private EditText commentEdit;
    private Spinner currencySpinner;
    private Spinner receiverSpinner;

    /**
     * Stores the id and list in the fragment arguments, so onCreateDialog can read them again
     * after the fragment is recreated.
     */
    public static PaymentDialogFragment newInstance(int id, ArrayList params) {
        PaymentDialogFragment dialogFragment = new PaymentDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_id", id);
        args.putSerializable("params", params);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Any exception thrown while building is caught at the end, and the builder is still returned,
     * so the dialog may show only the parts set before the failure.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        try {
            // Uses the activity field set in onAttach, not getActivity().
            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            retrofit = ((AppApplication) activity.getApplication()).getRetrofit();
            dialogId = getArguments().getInt("dialog_id");
            params = (ArrayList) getArguments().getSerializable("params");
            currencyCodes.put("WMZ", "USD");
            currencyCodes.put("WME", "EUR");
            String userLoginJSON = preferences.getString("user_login_data", null);
            if (userLoginJSON != null) {
                // The stored JSON must have a "data" object holding "user_profile". If it does
                // not, getJSONObject throws and the outer catch stops the build.
                userLoginData = new JSONObject(userLoginJSON).getJSONObject("data");
                userProfile = userLoginData.getJSONObject("user_profile");
            }
            if (AppUtils.isDebugFlag) {
                Log.i("Dialog mParams", params + "");
            }
            // Every kind of dialog, help included, needs at least two list entries. With fewer, an
            // empty dialog comes back before any layout is inflated.
            if (params.size() < 2) {
                return alertDialog.create();
            }
            // 2xx: deposit dialogs, 3xx: withdraw dialogs, 4xx: help dialogs
            switch (dialogId) {
                // Ids 201, 202, 203, 205 and 206 share one form of amount and currency. 204 is
                // handled on its own.
                case 201:
                case 202:
                case 203:
                case 205:
                case 206: {
                    depositAccountData = (String[]) params.get(0);
                    rates = (HashMap) params.get(1);
                    int dialogLayout = -1;
                    int currencyListId = -1;
                    int infoTextId = -1;
                    // The else branch gives Raidopay defaults to every id except 201, and the
                    // checks below replace them for 203, 205 and 206.
                    if (dialogId == 201) {
                        commissionRate = 0.0235;
                        dialogLayout = R.layout.dialog_deposit_account_yandex;
                        currencyListId = R.array.deposit_account_currencies_yandex;
                        infoTextId = R.string.text_deposit_account_info_yandex;
                    } else {
                        dialogLayout = R.layout.dialog_deposit_account_raidopay;
                        currencyListId = R.array.deposit_account_currencies_raidopay;
                        infoTextId = R.string.text_deposit_account_info_raidopay;
                    }
                    if (dialogId == 203) {
                        dialogLayout = R.layout.dialog_deposit_account_webmoney;
                        currencyListId = R.array.deposit_account_currencies_webmoney;
                        infoTextId = R.string.text_deposit_account_info_webmoney;
                    }
                    if (dialogId == 205) {
                        dialogLayout = R.layout.dialog_deposit_account_qiwi;
                        currencyListId = R.array.deposit_account_currencies_qiwi;
                        infoTextId = R.string.text_deposit_account_info_qiwi;
                    }
                    if (dialogId == 206) {
                        // Without a country in the profile, 206 keeps the Raidopay currency list
                        // from the earlier else branch and only takes the Zotapay layout and text.
                        if (userProfile.has("country")) {
                            String country = userProfile.getString("country");
                            // Picks the currency list from the profile's country code. Any code
                            // not matched falls through to the general Zotapay list.
                            if (Arrays.asList(AppUtils.usdCountryCodesA).contains(country) || Arrays.asList(AppUtils.usdCountryCodesB).contains(country)) {
                                currencyListId = R.array.deposit_account_currencies_usd;
                            } else if (Arrays.asList(AppUtils.cnyCountryCodes).contains(country)) {
                                currencyListId = R.array.deposit_account_currencies_cny;
                            } else if (Arrays.asList(AppUtils.seaCountryCodes).contains(country)) {
                                currencyListId = R.array.deposit_account_currencies_sea;
                            } else if (country.equals("397")) {
                                currencyListId = R.array.deposit_account_currencies_zar;
                            } else if (country.equals("365")) {
                                currencyListId = R.array.deposit_account_currencies_ngn;
                            } else if (country.equals("324")) {
                                currencyListId = R.array.deposit_account_currencies_kes;
                            } else if (country.equals("301")) {
                                currencyListId = R.array.deposit_account_currencies_ghs;
                            } else if (country.equals("408")) {
                                currencyListId = R.array.deposit_account_currencies_tzs;
                            } else {
                                currencyListId = R.array.deposit_account_currencies_zotapay;
                            }
                        }
                        dialogLayout = R.layout.dialog_deposit_account_zotapay;
                        infoTextId = R.string.text_deposit_account_info_zotapay;
                    }
                    // The dialog layout is inflated with no parent, because
                    // AlertDialog.Builder.setView attaches it.
                    View view = activity.getLayoutInflater().inflate(dialogLayout, null);
                    TextView accountNumberView = (TextView) view.findViewById(R.id.text_deposit_account_number);
                    amountEdit = (EditText) view.findViewById(R.id.edit_deposit_account_amount);
                    currencySpinner = (Spinner) view.findViewById(R.id.spinner_deposit_account_currency);
                    amountGetView = (TextView) view.findViewById(R.id.text_deposit_account_amount_get);
                    TextView infoView = (TextView) view.findViewById(R.id.text_deposit_account_info);
                    Button depositButton = (Button) view.findViewById(R.id.button_deposit_account_deposit);
                    // Shows the formatted account number followed by the account currency.
                    accountNumberView.setText(CurrencyFormat.formatAccountNumber(depositAccountData[0]) + " " + depositAccountData[1]);
                    // FROM_HTML_MODE_LEGACY needs API 24, so older devices use the one-argument
                    // fromHtml.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        infoView.setText(Html.fromHtml(getResources().getString(infoTextId), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        infoView.setText(Html.fromHtml(getResources().getString(infoTextId)));
                    }
                    ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(activity, currencyListId, R.layout.spinner_account);
                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_account_dropdown);
                    currencySpinner.setAdapter(spinnerAdapter);
                    // Both key and editor events recompute the converted amount as the user types.
                    amountEdit.setOnKeyListener(this);
                    amountEdit.setOnEditorActionListener(this);
                    currencySpinner.setOnItemSelectedListener(this);
                    // Only the Qiwi deposit has a phone field, and it is filled in from the
                    // profile when a mobile number is stored.
                    if (dialogId == 205) {
                        phoneEdit = (EditText) view.findViewById(R.id.edit_deposit_account_phone_mobile);
                        phoneEdit.setOnKeyListener(this);
                        phoneEdit.setOnEditorActionListener(this);
                        if (userProfile.has("phone_mobile") && !userProfile.getString("phone_mobile").isEmpty()) {
                            phoneEdit.setText(userProfile.getString("phone_mobile"));
                        }
                    }
                    alertDialog.setIcon(R.mipmap.ic_launcher);
                    // 201 maps to index 1, the Yandex title, and so on up to 206 at index 6.
                    alertDialog.setTitle(depositTitles[dialogId - 200]);
                    alertDialog.setView(view);
                    // Runs when the deposit button is pressed. It marks each field, checks limits
                    // for each method, and then sends the payment through the host.
                    depositButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            int validFields = 0;
                            int fieldCount = 2;
                            if (dialogId == 205) {
                                fieldCount = 3;
                                validFields += AppUtils.highlightEditText(activity, phoneEdit, true);
                            }
                            validFields += AppUtils.highlightEditText(activity, amountEdit, true);
                            validFields += AppUtils.highlightSpinner(activity, currencySpinner, true);
                            // fieldCount is the number of fields validated, which is 3 when the phone
                            // field is included. The payment is sent only when every field passes.
                            if (fieldCount == validFields) {
                                // For 203 the spinner shows a purse code, which is swapped for its
                                // ISO code so the rate lookup and the server both get "USD" or
                                // "EUR".
                                String currency = currencySpinner.getSelectedItem().toString();
                                Map<String, String> params = new HashMap<>();
                                if (dialogId == 203) {
                                    currency = currencyCodes.get(currency);
                                }
                                if (dialogId == 205) {
                                    // For a Qiwi deposit, an RUR amount below 5 is refused with a
                                    // toast, and the dialog stays open.
                                    if (currency.equals("RUR") && Double.parseDouble(amountEdit.getText().toString()) < 5) {
                                        AppUtils.showToast(activity, getResources().getString(R.string.alert_error_payments_qiwi_amount),
                                                Toast.LENGTH_LONG, 0, 0);
                                        return;
                                    }
                                    params.put("params[phone]", phoneEdit.getText().toString());
                                }
                                // Zotapay deposits must also pass the minimum and maximum checks
                                // for each currency in validateDepositAmount.
                                if (dialogId == 206) {
                                    if (!validateDepositAmount()) {
                                        return;
                                    }
                                }
                                params.put("params[account]", depositAccountData[0]);
                                params.put("params[amount]", amountEdit.getText().toString());
                                params.put("params[currency]", currency);
                                // Sends the rate for the chosen currency and the USD rate as
                                // strings.
                                params.put("params[course]", rates.get(currency).toString());
                                params.put("params[course_usd]", rates.get("USD").toString());
                                ((DepositAccountActivity) activity).createPayment(params);
                                // The dialog closes only after the request has been passed to the
                                // host. Each early return above leaves it open for correction.
                                dismiss();
                            }
                        }

                    });
                    break;
                }
                // Blockchain deposit. There is no amount field, and the only input is the user's
                // deposit address.
                case 204: {
                    depositAccountData = (String[]) params.get(0);
                    rates = (HashMap) params.get(1);
                    View view = activity.getLayoutInflater().inflate(R.layout.dialog_deposit_account_blockchain, null);
                    TextView accountNumberView = (TextView) view.findViewById(R.id.text_deposit_account_number);
                    blockchainAddressView = (TextView) view.findViewById(R.id.text_deposit_account_blockchain_address);
                    TextView infoView = (TextView) view.findViewById(R.id.text_deposit_account_info);
                    Button copyButton = (Button) view.findViewById(R.id.button_deposit_account_copy);
                    Button depositButton = (Button) view.findViewById(R.id.button_deposit_account_deposit);
                    accountNumberView.setText(CurrencyFormat.formatAccountNumber(depositAccountData[0]) + " " + depositAccountData[1]);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        infoView.setText(Html.fromHtml(getResources().getString(R.string.text_deposit_account_info_blockchain), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        infoView.setText(Html.fromHtml(getResources().getString(R.string.text_deposit_account_info_blockchain)));
                    }
                    // When the profile already has a blockchain address, the address block is
                    // shown and the deposit button is hidden. Otherwise the deposit button is left
                    // visible to start a payment.
                    if (userProfile.has("reg_blockchain_pay") && !userProfile.getString("reg_blockchain_pay").isEmpty()) {
                        blockchainAddressView.setText(userProfile.getString("reg_blockchain_pay"));
                        ((TextView) view.findViewById(R.id.text_deposit_account_blockchain_description)).setText(getResources().getString(R.string.text_deposit_account_blockchain_payment));
                        ((LinearLayout) view.findViewById(R.id.layout_deposit_account_blockchain)).setVisibility(View.VISIBLE);
                        ((Button) view.findViewById(R.id.button_deposit_account_deposit)).setVisibility(View.GONE);
                    }
                    alertDialog.setIcon(R.mipmap.ic_launcher);
                    alertDialog.setTitle(depositTitles[dialogId - 200]);
                    alertDialog.setView(view);
                    // Copies the shown address as plain text, confirms with a toast and closes the
                    // dialog.
                    copyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("Blockchain address", blockchainAddressView.getText());
                            clipboardManager.setPrimaryClip(clipData);
                            AppUtils.showToast(activity, getResources().getString(R.string.alert_copy_clipboard),
                                    Toast.LENGTH_LONG, 0, 0);
                            dismiss();
                        }
                    });
                    // Asks for a BTC payment with amount "0". This call is made only from the
                    // button that is visible when no address is stored.
                    depositButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Map<String, String> params = new HashMap<>();
                            params.put("params[account]", depositAccountData[0]);
                            // A fixed zero amount is sent, since this layout has no amount input.
                            params.put("params[amount]", "0");
                            params.put("params[currency]", "BTC");
                            params.put("params[course]", rates.get("BTC").toString());
                            params.put("params[course_usd]", rates.get("USD").toString());
                            ((DepositAccountActivity) activity).createPayment(params);
                            dismiss();
                        }

                    });
                    break;
                }
                // All six withdraw ids use the same layout, and the checks below change only the
                // currency list, info text, logo and receiver input.
                case 301:
                case 302:
                case 303:
                case 304:
                case 305:
                case 306: {
                    withdrawAccountData = (String[]) params.get(0);
                    rates = (HashMap) params.get(1);
                    int dialogLayout = -1;
                    int currencyListId = -1;
                    int infoTextId = -1;
                    // As with deposits, the else branch sets Raidopay defaults, and the checks for
                    // 303 to 306 replace them.
                    if (dialogId == 301) {
                        commissionRate = 0.0235;
                        currencyListId = R.array.deposit_account_currencies_yandex;
                        infoTextId = R.string.text_deposit_account_info_yandex;
                    } else {
                        currencyListId = R.array.deposit_account_currencies_raidopay;
                        infoTextId = R.string.text_withdraw_account_receiver_raidopay;
                    }
                    if (dialogId == 303) {
                        // WebMoney withdrawals read a third list entry with the saved receivers.
                        receivers = (ArrayList) params.get(2);
                        currencyListId = R.array.deposit_account_currencies_webmoney;
                        infoTextId = R.string.text_withdraw_account_receiver_webmoney;
                    }
                    if (dialogId == 304) {
                        // Bitcoin withdrawals charge 0.5%, which is deducted from the amount shown
                        // in updateWithdrawAmountGet.
                        commissionRate = 0.005;
                        currencyListId = R.array.withdraw_account_currencies_blockchain;
                        infoTextId = R.string.text_withdraw_account_receiver_blockchain;
                    }
                    if (dialogId == 305) {
                        currencyListId = R.array.deposit_account_currencies_qiwi;
                        infoTextId = R.string.text_deposit_account_info_qiwi;
                    }
                    if (dialogId == 306) {
                        // Uses the same country-based currency choice as the Zotapay deposit.
                        if (userProfile.has("country")) {
                            String country = userProfile.getString("country");
                            if (Arrays.asList(AppUtils.usdCountryCodesA).contains(country) || Arrays.asList(AppUtils.usdCountryCodesB).contains(country)) {
                                currencyListId = R.array.deposit_account_currencies_usd;
                            } else if (Arrays.asList(AppUtils.cnyCountryCodes).contains(country)) {
                                currencyListId = R.array.deposit_account_currencies_cny;
                            } else if (Arrays.asList(AppUtils.seaCountryCodes).contains(country)) {
                                currencyListId = R.array.deposit_account_currencies_sea;
                            } else if (country.equals("397")) {
                                currencyListId = R.array.deposit_account_currencies_zar;
                            } else if (country.equals("365")) {
                                currencyListId = R.array.deposit_account_currencies_ngn;
                            } else if (country.equals("324")) {
                                currencyListId = R.array.deposit_account_currencies_kes;
                            } else if (country.equals("301")) {
                                currencyListId = R.array.deposit_account_currencies_ghs;
                            } else if (country.equals("408")) {
                                currencyListId = R.array.deposit_account_currencies_tzs;
                            } else {
                                currencyListId = R.array.deposit_account_currencies_zotapay;
                            }
                        }
                        infoTextId = R.string.text_deposit_account_info_zotapay;
                    }
                    dialogLayout = R.layout.dialog_withdraw_account;
                    View view = activity.getLayoutInflater().inflate(dialogLayout, null);
                    TextView accountNumberView = (TextView) view.findViewById(R.id.text_withdraw_account_number);
                    ImageView logoView = (ImageView) view.findViewById(R.id.image_withdraw_account_logo);
                    amountEdit = (EditText) view.findViewById(R.id.edit_withdraw_account_amount);
                    currencySpinner = (Spinner) view.findViewById(R.id.spinner_withdraw_account_currency);
                    amountWithComission = (TextView) view.findViewById(R.id.text_withdraw_account_amount_with_comission);
                    amountGetView = (TextView) view.findViewById(R.id.text_withdraw_account_amount_get);
                    TextView currencyHintView = (TextView) view.findViewById(R.id.text_withdraw_account_currency_hint);
                    TextView infoView = (TextView) view.findViewById(R.id.text_withdraw_account_receiver);
                    receiverEdit = (EditText) view.findViewById(R.id.edit_withdraw_account_receiver);
                    receiverSpinner = (Spinner) view.findViewById(R.id.spinner_withdraw_account_receiver);
                    commentEdit = (EditText) view.findViewById(R.id.edit_withdraw_account_comment);
                    smsCodeEdit = (EditText) view.findViewById(R.id.edit_withdraw_account_sms_code);
                    Button smsButton = (Button) view.findViewById(R.id.button_withdraw_account_receive_sms);
                    Button withdrawButton = (Button) view.findViewById(R.id.button_withdraw_account_withdraw);
                    Button closeButton = (Button) view.findViewById(R.id.button_withdraw_account_close);
                    accountNumberView.setText(CurrencyFormat.formatAccountNumber(withdrawAccountData[0]) + " " + withdrawAccountData[1]);
                    // Hints that the amount is entered in the account currency.
                    currencyHintView.setText(withdrawAccountData[1]);
                    infoView.setText(getResources().getString(infoTextId));
                    ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(activity, currencyListId, R.layout.spinner_account);
                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_account_dropdown);
                    currencySpinner.setAdapter(spinnerAdapter);

                    amountEdit.setOnKeyListener(this);
                    receiverEdit.setOnKeyListener(this);
                    amountEdit.setOnEditorActionListener(this);
                    receiverEdit.setOnEditorActionListener(this);
                    currencySpinner.setOnItemSelectedListener(this);
                    // For Raidopay the receiver is the user's formatted email, and the field is
                    // locked.
                    if (dialogId == 302) {
                        if (userLoginData.has("email")) {
                            receiverEdit.setText(AppUtils.formatEmail(userLoginData.getString("email")));
                            receiverEdit.setEnabled(false);
                        }
                    }
                    if (dialogId == 303) {
                        logoView.setImageResource(R.drawable.payment_webmoney);
                        // With saved receivers, the spinner replaces the text field, and the
                        // withdraw handler reads the receiver from the spinner instead.
                        if (receivers != null && !receivers.isEmpty()) {
                            receiverEdit.setVisibility(View.GONE);
                            receiverSpinner.setVisibility(View.VISIBLE);
                            ArrayAdapter<String> receiverSpinnerAdapter = new ArrayAdapter(activity, R.layout.spinner_account, receivers);
                            receiverSpinnerAdapter.setDropDownViewResource(R.layout.spinner_account_dropdown);
                            receiverSpinner.setAdapter(receiverSpinnerAdapter);

                        }
                    }
                    if (dialogId == 304) {
                        logoView.setImageResource(R.drawable.payment_bitcoin);
                    }
                    // This is a withdraw case, so dialogId is never 205 here. The same is true of
                    // the 205 check in the withdraw handler, and phoneEdit stays unset.
                    if (dialogId == 205) {
                        phoneEdit = (EditText) view.findViewById(R.id.edit_deposit_account_phone_mobile);
                        phoneEdit.setOnKeyListener(this);
                        phoneEdit.setOnEditorActionListener(this);
                        if (userProfile.has("phone_mobile") && !userProfile.getString("phone_mobile").isEmpty()) {
                            phoneEdit.setText(userProfile.getString("phone_mobile"));
                        }
                    }
                    alertDialog.setIcon(R.mipmap.ic_launcher);
                    // 301 maps to index 1 of withdrawTitles, and 304 to the Bitcoin title.
                    alertDialog.setTitle(withdrawTitles[dialogId - 300]);
                    alertDialog.setView(view);
                    // Asks the host to send an SMS code to the profile's mobile number. Without a
                    // stored number the tap does nothing.
                    smsButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                if (userProfile.has("phone_mobile") && !userProfile.getString("phone_mobile").isEmpty()) {
                                    smsRequestCount++;
                                    ((WithdrawAccountActivity) activity).requestSmsCode(smsRequestCount, userProfile.getString("phone_mobile"));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                    });
                    // Four inputs are checked: amount, currency, receiver (the spinner or the text
                    // field) and SMS code. The request is sent only when all four pass.
                    withdrawButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            int validFields = 0;
                            int fieldCount = 4;
                            validFields += AppUtils.highlightEditText(activity, amountEdit, true);
                            validFields += AppUtils.highlightSpinner(activity, currencySpinner, true);
                            if (receivers != null && !receivers.isEmpty()) {
                                validFields += AppUtils.highlightSpinner(activity, receiverSpinner, true);
                            } else {
                                validFields += AppUtils.highlightEditText(activity, receiverEdit, true);
                            }
                            validFields += AppUtils.highlightEditText(activity, smsCodeEdit, true);
                            if (fieldCount == validFields) {
                                String currency = currencySpinner.getSelectedItem().toString();
                                String receiver = receiverEdit.getText().toString();
                                Map<String, String> params = new HashMap<>();
                                // The upper limit from the account data is checked first, and then
                                // the minimum. Either one showing a toast stops the submit and
                                // leaves the dialog open.
                                if (!validateMaxWithdrawAmount() || !validateMinWithdrawAmount()) {
                                    return;
                                }
                                // Converts the WebMoney purse code to ISO for the rate lookup, and
                                // takes the receiver from the spinner when one is in use.
                                if (dialogId == 303) {
                                    currency = currencyCodes.get(currency);
                                    if (receivers != null && !receivers.isEmpty()) {
                                        receiver = receiverSpinner.getSelectedItem().toString();
                                    }
                                }
                                if (dialogId == 205) {
                                    if (currency.equals("RUR") && Double.parseDouble(amountEdit.getText().toString()) < 5) {
                                        AppUtils.showToast(activity, getResources().getString(R.string.alert_error_payments_qiwi_amount),
                                                Toast.LENGTH_LONG, 0, 0);
                                        return;
                                    }
                                    params.put("params[phone]", phoneEdit.getText().toString());
                                }
                                if (dialogId == 306) {
                                    if (!validateDepositAmount()) {
                                        return;
                                    }
                                }
                                // Casts the host once to reach createWithdraw and its codes map.
                                // The local variable hides the field of the same name.
                                WithdrawAccountActivity activity = ((WithdrawAccountActivity) PaymentDialogFragment.this.activity);
                                // 301 sends "yandex", 302 "raidopay", 303 "webmoney", 304
                                // "blockchain", 305 "qiwi" and 306 "zotapay".
                                params.put("params[ps]", paymentSystems[dialogId - 300]);
                                params.put("params[account]", withdrawAccountData[0]);
                                params.put("params[amount]", amountEdit.getText().toString());
                                params.put("params[currency]", currency);
                                params.put("params[course]", rates.get(currency).toString());
                                params.put("params[course_usd]", rates.get("USD").toString());
                                params.put("params[receiver]", receiver);
                                params.put("params[comment]", commentEdit.getText().toString());
                                // The SMS id is taken from the host's codes map once a code has
                                // been requested. Until then "0" is sent.
                                params.put("params[sms_id]", activity.codes != null && activity.codes.containsKey("sms_id") ? activity.codes.get("sms_id").toString() : "0");
                                params.put("params[sms_code]", smsCodeEdit.getText().toString());
                                activity.createWithdraw(params);
                                dismiss();
                            }
                        }

                    });
                    // Closes the withdraw dialog without sending anything.
                    closeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }

                    });
                    break;
                }
                // Help dialogs show an HTML text with clickable links. They still need at least
                // two list entries because of the size check above.
                case 400:
                case 401:
                case 402:
                case 403:
                case 404:
                case 405:
                case 406: {
                    // Starts from withdrawTitles at dialogId - 400. For 400 that is the generic
                    // withdraw title, and the switch below may replace it.
                    int dialogTitle = withdrawTitles[dialogId - 400];
                    View view = activity.getLayoutInflater().inflate(R.layout.dialog_help, null);
                    Button okButton = (Button) view.findViewById(R.id.button_help_ok);
                    int infoText = R.string.title_activity_withdraw_account;
                    // Id 400 is the text shown when a withdrawal finishes. The payment-system name
                    // at list index 0 picks the title, and an unknown name keeps the generic one.
                    if (dialogId == 400 && params != null) {
                        String paymentSystem = (String) params.get(0);
                        switch (paymentSystem) {
                            case "yandex":
                                dialogTitle = R.string.dialog_deposit_account_yandex_title;
                                break;
                            case "webmoney":
                                dialogTitle = R.string.dialog_deposit_account_webmoney_title;
                                break;
                            case "blockchain":
                                dialogTitle = R.string.dialog_withdraw_account_bitcoin_title;
                                break;
                            case "qiwi":
                                dialogTitle = R.string.dialog_deposit_account_qiwi_title;
                                break;
                            case "raidopay":
                                dialogTitle = R.string.dialog_deposit_account_raidopay_title;
                                break;
                            case "zotapay":
                                dialogTitle = R.string.dialog_deposit_account_zotapay_title;
                                break;
                            default:
                                break;
                        }
                        infoText = R.string.dialog_withdraw_account_finish;
                    }
                    // Ids 401 to 406 each show the help text for one payment system. They keep the
                    // title found at index dialogId - 400.
                    if (dialogId == 401) {
                        infoText = R.string.text_withdraw_account_info_yandex;
                    } else if (dialogId == 402) {
                        infoText = R.string.text_withdraw_account_info_raidopay;
                    } else if (dialogId == 403) {
                        infoText = R.string.text_withdraw_account_info_webmoney;
                    } else if (dialogId == 404) {
                        infoText = R.string.text_withdraw_account_info_blockchain;
                    } else if (dialogId == 405) {
                        infoText = R.string.text_withdraw_account_info_qiwi;
                    } else if (dialogId == 406) {
                        infoText = R.string.text_withdraw_account_info_zotapay;
                    }
                    TextView infoView = (TextView) view.findViewById(R.id.text_help);
                    // LinkMovementMethod makes the links in the HTML text respond to taps.
                    infoView.setMovementMethod(LinkMovementMethod.getInstance());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        infoView.setText(Html.fromHtml(getResources().getString(infoText), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        infoView.setText(Html.fromHtml(getResources().getString(infoText)));
                    }
                    alertDialog.setIcon(R.mipmap.ic_launcher);
                    alertDialog.setTitle(dialogTitle);
                    alertDialog.setView(view);
                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }

                    });
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return alertDialog.create();
    }

    /**
     * DialogInterface click callback. Its body is empty, and every action is wired to the buttons
     * inside the layouts.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Runs before onCreateDialog, so the activity field is ready when the layouts are inflated and
     * the host casts are made.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recomputes or re-marks the field that sent the key event. Any exception is printed and the
     * method returns false.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        try {
            switch (view.getId()) {
                case R.id.edit_deposit_account_amount: {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) || (event.getAction() == KeyEvent.KEYCODE_DEL)
                            || (event.getAction() == KeyEvent.ACTION_UP)) {
                        // Returns the result of updateDepositAmountGet, which is always true.
                        return updateDepositAmountGet();
                    }
                    break;
                }
                case R.id.edit_deposit_account_phone_mobile: {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) || (event.getAction() == KeyEvent.KEYCODE_DEL)
                            || (event.getAction() == KeyEvent.ACTION_UP)) {
                        AppUtils.highlightEditText(activity, phoneEdit, true);
                    }
                    break;
                }
                case R.id.edit_withdraw_account_amount: {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) || (event.getAction() == KeyEvent.KEYCODE_DEL)
                            || (event.getAction() == KeyEvent.ACTION_UP)) {
                        return updateWithdrawAmountGet();
                    }
                    break;
                }
                // No break follows, so a key on the receiver field also re-marks the SMS code
                // field.
                case R.id.edit_withdraw_account_receiver: {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) || (event.getAction() == KeyEvent.KEYCODE_DEL)
                            || (event.getAction() == KeyEvent.ACTION_UP)) {
                        AppUtils.highlightEditText(activity, receiverEdit, true);
                    }
                    // Falls through: the SMS code is validated as well
                }
                case R.id.edit_withdraw_account_sms_code: {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) || (event.getAction() == KeyEvent.KEYCODE_DEL)
                            || (event.getAction() == KeyEvent.ACTION_UP)) {
                        AppUtils.highlightEditText(activity, smsCodeEdit, true);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false in every case, so the keyboard's default action still runs after the field is
     * recomputed or marked.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        try {
            switch (textView.getId()) {
                case R.id.edit_deposit_account_amount: {
                    updateDepositAmountGet();
                    break;
                }
                case R.id.edit_deposit_account_phone_mobile: {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        AppUtils.highlightEditText(activity, phoneEdit, true);
                    }
                    break;
                }
                case R.id.edit_withdraw_account_amount: {
                    updateWithdrawAmountGet();
                    break;
                }
                case R.id.edit_withdraw_account_receiver: {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        AppUtils.highlightEditText(activity, receiverEdit, true);
                    }
                    break;
                }
                case R.id.edit_withdraw_account_sms_code: {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        AppUtils.highlightEditText(activity, smsCodeEdit, true);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * A change of currency changes the rate and the format, so the matching converted amount is
     * recomputed.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        String spinnerItem = adapterView.getSelectedItem().toString();
        switch (adapterView.getId()) {
            case R.id.spinner_deposit_account_currency: {
                updateDepositAmountGet();
                break;
            }
            case R.id.spinner_withdraw_account_currency: {
                updateWithdrawAmountGet();
                break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {

    }

    /**
     * Shows (amount - commission rounded to cents) * rate in the account currency. For example, id
     * 201 with 100 entered and a rate of 2 gives a commission of 2.35, then 97.65 * 2, shown as
     * "195.30 USD". The view is cleared when the amount is empty or the currency has no rate.
     */
    private boolean updateDepositAmountGet() {
        String amount = amountEdit.getText().toString();
        String selectedCurrency = currencySpinner.getSelectedItem().toString();
        if (dialogId == 203) {
            selectedCurrency = currencyCodes.get(selectedCurrency);
        }
        // The rate-key check protects the rates.get unboxing, which would fail for a currency not
        // in the map.
        if (!amount.isEmpty() && rates.containsKey(selectedCurrency)) {
            double amountDouble = Double.parseDouble(amount);
            double amountGet = (amountDouble - (Math.round((commissionRate * amountDouble) * 100.0) / 100.0))
                    * rates.get(selectedCurrency);
            // When the result is zero or negative, the earlier text is left as it is.
            if (amountGet > 0) {
                // Uses four decimals for BTC and ETH accounts and two otherwise. Grouping commas
                // become spaces, so 1234.5 shows as "1 234.50".
                amountGetView.setText(String.format(Locale.US, Arrays.asList("BTC", "ETH").contains(depositAccountData[1]) ?
                        "%,.4f %s" : "%,.2f %s", amountGet, depositAccountData[1]).replace(",", " "));
            }
        } else {
            amountGetView.setText("");
        }
        return true;
    }

    /**
     * Checks the Zotapay amount against the limits for each currency in the parallel arrays below.
     * Currencies not listed, and an empty amount, pass.
     */
    private boolean validateDepositAmount() {
        // The three arrays match by index: currencies[i] has the limits minAmounts[i] and
        // maxAmounts[i].
        String[] currencies = {"CNY", "IDR", "MYR", "THB", "VND", "ZAR", "NGN", "KES", "GHS", "TZS"};
        int[] minAmounts = {0, 200000, 50, 500, 300000, 10, 200, 50, 5, 1500};
        int[] maxAmounts = {100000, 200000000, 50000, 500000, 300000000, 1000, 500000, 300000, 15000, 500000};
        int minAmount = 0;
        int maxAmount = 0;

        String amount = amountEdit.getText().toString();
        String selectedCurrency = currencySpinner.getSelectedItem().toString();
        if (!amount.isEmpty()) {
            double amountDouble = Double.parseDouble(amount);
            for (int i = 0; i < currencies.length; i++) {
                if (currencies[i].equals(selectedCurrency)) {
                    if (amountDouble < minAmounts[i]) {
                        // Stays 0 unless the amount is below the listed minimum. For example, IDR
                        // with 100000 entered sets it to 200000, and the toast ends with "200000
                        // IDR". Because CNY's minimum is 0, it never triggers for CNY.
                        minAmount = minAmounts[i];
                    }
                    if (amountDouble > maxAmounts[i]) {
                        maxAmount = maxAmounts[i];
                    }
                    // Stops at the first matching code, so only one set of limits applies.
                    break;
                }
            }
            // The minimum is checked before the maximum, so only one toast appears.
            if (minAmount > 0) {
                AppUtils.showToast(activity, String.format("%s %s %s", getResources().getString(R.string.alert_error_payments_min_amount_deposit), minAmount, selectedCurrency),
                        Toast.LENGTH_LONG, 0, 0);
                return false;
            } else if (maxAmount > 0) {
                AppUtils.showToast(activity, String.format("%s %s %s", getResources().getString(R.string.alert_error_payments_max_amount_deposit), maxAmount, selectedCurrency),
                        Toast.LENGTH_LONG, 0, 0);
                return false;
            }
        }
        return true;
    }

    /**
     * Shows two values. The first is the amount plus commission, converted and labelled in the
     * account currency. The second is the amount the receiver gets, labelled in the chosen
     * currency and stored in amountGet for validateMinWithdrawAmount.
     */
    private boolean updateWithdrawAmountGet() {
        String amount = amountEdit.getText().toString();
        String selectedCurrency = currencySpinner.getSelectedItem().toString();
        String convertedCurrency = "";
        if (dialogId == 303) {
            convertedCurrency = currencyCodes.get(selectedCurrency);
        } else {
            convertedCurrency = selectedCurrency;
        }
        if (!amount.isEmpty() && rates.containsKey(convertedCurrency)) {
            double amountDouble = Double.parseDouble(amount);
            // For example, id 304 with 1000 entered and a rate of r: the commission rounds to
            // 5.00, so this value is 1005 * r, and amountGet below is 1000 * r * 0.995.
            double amountWithComission = (amountDouble + (Math.round((commissionRate * amountDouble) * 100.0) / 100.0))
                    * rates.get(convertedCurrency);
            // Only the Bitcoin withdrawal takes its commission off the amount received. The other
            // ids show the plain conversion.
            if (dialogId == 304) {
                amountGet = amountDouble * rates.get(convertedCurrency) * (1.0 - commissionRate);
            } else {
                amountGet = amountDouble * rates.get(convertedCurrency);
            }
            if (amountWithComission > 0) {
                // this. is needed because the local double above has the same name as the TextView
                // field. Currencies in the blockchain list get eight decimals.
                this.amountWithComission.setText(String.format(Locale.US, Arrays.asList(getResources().getStringArray(R.array.withdraw_account_currencies_blockchain)).contains(convertedCurrency) ?
                        "%,.8f %s" : "%,.2f %s", amountWithComission, withdrawAccountData[1]).replace(",", " "));
            }
            if (amountGet > 0) {
                amountGetView.setText(String.format(Locale.US, Arrays.asList(getResources().getStringArray(R.array.withdraw_account_currencies_blockchain)).contains(convertedCurrency) ?
                        "%,.8f %s" : "%,.2f %s", amountGet, selectedCurrency).replace(",", " "));
            }
        } else {
            // Here no local exists, so the field name refers to the TextView, which is cleared
            // together with the result.
            amountWithComission.setText("");
            amountGetView.setText("");
        }
        return true;
    }

    /**
     * Compares the entered amount with the limit at index 5 of the account data. If it is higher,
     * a toast names the limit and the account currency.
     */
    private boolean validateMaxWithdrawAmount() {
        if (Double.parseDouble(amountEdit.getText().toString()) > Double.parseDouble(withdrawAccountData[5])) {
            AppUtils.showToast(activity, String.format("%s %s %s", getResources().getString(R.string.alert_error_payments_max_amount_withdraw),
                    withdrawAccountData[5], withdrawAccountData[1]),
                    Toast.LENGTH_LONG, 0, 0);
            return false;
        }
        return true;
    }

    /**
     * Only WebMoney (303) has minimums here. It checks the converted amountGet, so with WMZ and an
     * amountGet of 4 the toast ends with "5 WMZ". A value of 0 or less skips the check.
     */
    private boolean validateMinWithdrawAmount() {
        boolean isChanged = false;
        String alertLimit = "";
        String selectedCurrency = currencySpinner.getSelectedItem().toString();
        // amountGet keeps its last computed value, so this reads whatever updateWithdrawAmountGet
        // stored during the latest typing or selection.
        if (amountGet > 0) {
            if (dialogId == 303) {
                String currency = currencyCodes.get(selectedCurrency);
                if ((currency.equals("USD") || currency.equals("EUR")) && amountGet < 5) {
                    alertLimit = "5 " + selectedCurrency;
                    isChanged = true;
                }
                // The RUR limit is 100, and the alert uses the purse code as the spinner shows it.
                if (currency.equals("RUR") && amountGet < 100) {
                    alertLimit = "100 " + selectedCurrency;
                    isChanged = true;
                }
            }
            if (isChanged) {
                AppUtils.showToast(activity, String.format("%s %s", getResources().getString(R.string.alert_error_payments_min_amount_limit), alertLimit),
                        Toast.LENGTH_LONG, 0, 0);
                return false;
            }
        }
        return true;
    }
}
