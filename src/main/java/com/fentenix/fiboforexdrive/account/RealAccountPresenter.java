/*
 * Fetches, opens and vets real trading accounts through AccountApi calls that run asynchronously
 * on Retrofit callbacks. Each response body is inflated into JSON text. A positive status with a
 * data object counts as success; otherwise the msg code picks an error snackbar, and any msg is
 * also handed to AppUtils.showUpdateError. loadAccounts turns each account into a map of display
 * strings, appends it to the caller's list and then asks the activity to redraw. openRealAccount
 * shows the new account's details in a dialog, and checkDepositAccess may close a deposit screen.
 * The first two calls store their loading dialog in the same progressDialog field.
 */
package com.fentenix.fiboforexdrive.account;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.RealAccountsActivity;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.accounts.AccountTypeInfo;
import com.fentenix.fiboforexdrive.activities.DepositAccountActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;
import com.fentenix.fiboforexdrive.helpers.CurrencyFormat;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Relies on the context, fab, serial, progressDialog and analytics fields inherited from
 * BaseApiHandler.
 */
public class RealAccountPresenter extends BaseApiHandler {

    /**
     * Retrofit-generated AccountApi client; it stays null if creation in the constructor throws,
     * and each later call then fails inside its own try and the error is only printed.
     */
    protected AccountApi service;

    public RealAccountPresenter(Context context, FloatingActionButton fab, retrofit2.Retrofit retrofit, String serial) {
        super(context, fab, retrofit, serial);

        // Failures are printed rather than thrown, so construction always completes; analytics is
        // set only after the service was created without an exception.
        try {
            service = retrofit.create(AccountApi.class);
            analytics = FirebaseAnalytics.getInstance(context);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The caller owns accounts and gets one map per account appended to it; nothing is cleared
     * first, so a repeated call appends the accounts again unless the caller empties the list.
     */
    public void loadAccounts(RealAccountsActivity activity, ArrayList accounts){
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            retrofit2.Call<CompressedData> call = service.getAccounts(serial);
            call.enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call, retrofit2.Response<CompressedData> response) {
                    // Dismissing before the success check closes the dialog on every outcome,
                    // including HTTP errors, which otherwise show nothing.
                    if (progressDialog.isShowing()) {progressDialog.dismiss();}

                    if (response.isSuccessful()) {
                        try {
                            // A null body or text that is not valid JSON throws into the catch
                            // below, where it is only printed.
                            String responseString = response.body().inflate();

                            JSONObject data = new JSONObject(responseString);

                            // A non-positive status, or a missing data object, goes to the error
                            // branch. Other message codes show no snackbar here but still reach
                            // showUpdateError below.
                            if (data.getInt("status") > 0 && data.has("data")){

                                JSONObject accountsData = data.getJSONObject("data");

                                Iterator<String> keySet = accountsData.keys();
                                ArrayList<String> keys = new ArrayList<>();
                                while (keySet.hasNext()) {
                                    keys.add(keySet.next());
                                }
                                // Keys sort as strings in reverse order, so keys "2", "10" and "1"
                                // come out as "2", "10", "1", and that is the order the accounts
                                // are listed in.
                                Collections.sort(keys, Collections.reverseOrder());

                                for (String k: keys){
                                    JSONObject data_account = accountsData.getJSONObject(k);

                                    String account = data_account.getString("account_num");
                                    String account_type_id = data_account.getString("account_type_id");
                                    String balance = data_account.getString("balance");
                                    String equity = data_account.getString("equity");
                                    String margin_free = data_account.getString("margin_free");
                                    // The symbol is used only in the balance and equity strings;
                                    // the raw code is stored separately under currency.
                                    String account_deposit = CurrencyFormat.getCurrencySymbol(data_account.getString("account_deposit"));

                                    Map<String, String > m = new HashMap<>();
                                    // The " B" suffix is added whenever is_bonus_account is
                                    // present, whatever its value; the same presence test yields
                                    // the 1 or 0 flag further down.
                                    m.put("number", String.format("%s%s", CurrencyFormat.formatAccountNumber(account),
                                            (data_account.has("is_bonus_account") ? " B" : "")));
                                    m.put("type", AccountTypeInfo.getAccountTypeName(account_type_id));
                                    // Example: balance "1234567.5" with symbol S formats in US
                                    // style as "1,234,567.50 S", and the comma replacement turns
                                    // it into "1 234 567.50 S"; the text "null" counts as 0.
                                    m.put("balance", String.format(Locale.US, "%,.2f %s", Double.parseDouble(balance.equals("null") ? "0" : balance), account_deposit).replace(",", " "));
                                    m.put("equity", String.format(Locale.US, "%,.2f %s", Double.parseDouble(equity.equals("null") ? "0" : equity), account_deposit).replace(",", " "));
                                    m.put("leverage", AccountTypeInfo.getLeverageLabel(context, account_type_id, data_account.getString("leverages")));
                                    m.put("currency", data_account.getString("account_deposit"));
                                    // for_deposit packs account number, currency code, type id and
                                    // bonus flag into one space-separated string such as "12345
                                    // USD 2 1"; for_withdraw appends equity and free margin with
                                    // "null" as 0, so readers must split on spaces in this order.
                                    m.put("for_deposit", String.format("%s %s %s %s", account, m.get("currency"), account_type_id,
                                            (data_account.has("is_bonus_account") ? "1" : "0")));
                                    m.put("for_withdraw", String.format("%s %s %s %s %s %s", account, m.get("currency"), account_type_id,
                                            (data_account.has("is_bonus_account") ? "1" : "0"), (equity.equals("null") ? "0" : equity),
                                            (margin_free.equals("null") ? "0" : margin_free)));

                                    accounts.add(m);

                                    // This static flag is only ever set to true in this class, so
                                    // once any account with this type id is seen it stays set for
                                    // later screens.
                                    if (account_type_id.equals("6")) AccountTypeInfo.enabled = true;
                                }

                                // Called once, after every map is appended, so the activity
                                // redraws from the complete list.
                                activity.showAccounts();
                            } else {
                                // If msg is missing, getString throws and the catch also skips
                                // showUpdateError.
                                switch (data.getString("msg")) {
                                    case "error_phone": AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error)); break;
                                    case "error_auth": AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth)); break;
                                }
                            }

                            if (data.has("msg")) AppUtils.showUpdateError(context, data.getString("msg"));

                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {progressDialog.dismiss();}

                    // Network failure skips showUpdateError, because no body was parsed.
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * m is passed unchanged to openAccount; on success one map with the new account's number, type
     * id, type name and three passwords is wrapped in a list and handed with code 104 to
     * AppUtils.showDialogFragment.
     */
    public void openRealAccount(final Map<String, String> m) {

        try {

            progressDialog = AppUtils.showLoadingDialog(context);

            retrofit2.Call<CompressedData> call = service.openAccount(serial, m);
            call.enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call, retrofit2.Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {progressDialog.dismiss();}

                    if (response.isSuccessful()) {
                        try {
                            String responseString = response.body().inflate();

                            JSONObject data = new JSONObject(responseString);

                            if (data.getInt("status") > 0 && data.has("data")){
                                JSONObject accountData = data.getJSONObject("data");

                                ArrayList<Map<String, String>> accounts = new ArrayList<>();

                                Map<String, String > ma = new HashMap<>();
                                // This formatted number is also logged as the analytics item_id
                                // below.
                                ma.put("number", CurrencyFormat.formatAccountNumber(accountData.getString("account_num")));
                                ma.put("type_id", accountData.getString("account_type_id"));
                                ma.put("type", AccountTypeInfo.getAccountTypeName(accountData.getString("account_type_id")));
                                ma.put("password", accountData.getString("password"));
                                ma.put("investor_password", accountData.getString("investor_password"));
                                ma.put("phone_password", accountData.getString("phone_password"));

                                accounts.add(ma);

                                // The event is logged only on success, after the map is built.
                                Bundle params = new Bundle();
                                params.putString("content_type", "open_real_account");
                                params.putString("item_id", ma.get("number"));
                                analytics.logEvent("select_content", params);

                                AppUtils.showDialogFragment(context, 104, accounts);

                            } else {
                                switch (data.getString("msg")){
                                    case "error_phone": AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error)); break;
                                    case "error_auth": AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth)); break;
                                    // Unlike loadAccounts, any other msg falls through to a
                                    // generic login error, so each failure code shows a snackbar;
                                    // the same msg may also reach showUpdateError.
                                    default: AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                }
                            }

                            if (data.has("msg")) AppUtils.showUpdateError(context, data.getString("msg"));

                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {progressDialog.dismiss();}

                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * No loading dialog is shown, so the callbacks leave progressDialog alone; only a
     * DepositAccountActivity caller can be closed, and other callers get just the error handling.
     */
    public void checkDepositAccess(final android.support.v7.app.AppCompatActivity act, int account){
        try {
            retrofit2.Call<CompressedData> call = service.getBonusInfo(serial, account);
            call.enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call, retrofit2.Response<CompressedData> response) {
                    if (response.isSuccessful()){
                        try {
                            String responseString = response.body().inflate();

                            JSONObject data = new JSONObject(responseString);

                            // status is read before branching, so a response without it throws
                            // into the catch and shows nothing.
                            int status = data.getInt("status");
                            boolean ibAccount = false;

                            if (status > 0 && data.has("data")){
                                JSONObject accountData = data.getJSONObject("data");

                                if (act instanceof DepositAccountActivity){
                                    // Either a listed program id or transfer_inner_only_ib equal
                                    // to "1" sets the flag; one test is enough.
                                    if (accountData.has("program_id")) {
                                        List<String> ib_programs = Arrays.asList("19", "29", "15");
                                        if (ib_programs.contains(accountData.getString("program_id"))) ibAccount = true;
                                    }

                                    if (accountData.has("transfer_inner_only_ib") && accountData.getString("transfer_inner_only_ib").equals("1")) ibAccount = true;

                                    // When the flag stays false the deposit screen simply remains
                                    // open.
                                    if (ibAccount) ((DepositAccountActivity)act).showAlertAndFinish(R.string.alert_error_access);
                                }

                            } else {
                                switch (data.getString("msg")){
                                    case "error_phone": AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error)); break;
                                    case "error_auth": AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth)); break;
                                }
                            }

                            if (data.has("msg")) AppUtils.showUpdateError(context, data.getString("msg"));

                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    // Nothing to dismiss here, because this call never showed a loading dialog.
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
