/*
 * Fetches the demo accounts and opens new ones through a Retrofit service, turning each compressed
 * JSON reply into maps for the screens. The constructor builds the service and the analytics
 * handle. loadAccounts and openDemoAccount each show a loading dialog, enqueue a call carrying the
 * serial and return at once. On reply the dialog is dismissed and the body is inflated and parsed;
 * a positive status with a data object becomes account maps, and any other status is routed by its
 * msg to an error snackbar. Any msg is then passed to AppUtils.showUpdateError, and a transport
 * failure shows a network toast.
 */
package com.fentenix.fiboforexdrive.account;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.DemoAccountsActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.accounts.AccountTypeHelper;
import com.fentenix.fiboforexdrive.helpers.AppUtils;
import com.fentenix.fiboforexdrive.helpers.CurrencyFormat;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DemoAccountRequest extends BaseApiHandler {

    protected DemoAccountsService accountService;

    public DemoAccountRequest(Context context, FloatingActionButton fab, retrofit2.Retrofit retrofit,
                              String serial) {
        super(context, fab, retrofit, serial);

        try {
            // If either step throws, the exception is only printed, so accountService or analytics
            // can stay null and a later request then fails inside its own try block.
            this.accountService = this.retrofit.create(DemoAccountsService.class);
            this.analytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one map per account to the caller's list and calls act.onAccountsLoaded once all are
     * added. The list is never cleared here, so a reload into a list that still holds rows keeps
     * the old rows as well.
     */
    public void loadAccounts(final DemoAccountsActivity act, final ArrayList accounts) {

        try {
            // Kept in the shared progressDialog field so the callbacks below can dismiss it.
            this.progressDialog = AppUtils.showLoadingDialog(this.context);

            // The call is queued, not run: the method returns before accounts is filled, and
            // results come back later in onResponse or onFailure.
            retrofit2.Call<CompressedData> accountCall = this.accountService.getDemoAccounts(this.serial);

            accountCall.enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call,
                                       retrofit2.Response<CompressedData> response) {
                    // Dismissed before any check so the dialog closes on every reply, successful
                    // or not.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // A non-2xx reply ends here with no message and no call to the activity.
                    if (response.isSuccessful()) {
                        try {
                            // The body arrives compressed and inflate returns the JSON text; any
                            // parse error or missing key below is caught at the end and only
                            // printed.
                            String decompressedStr = response.body().inflate();
                            JSONObject jsonResponse = new JSONObject(decompressedStr);

                            // A status of zero or less, or no data object, takes the error branch,
                            // where a missing msg makes getString throw into the catch.
                            if (jsonResponse.getInt("status") > 0 && jsonResponse.has("data")) {
                                JSONObject data = jsonResponse.getJSONObject("data");
                                Iterator<?> keys = data.keys();
                                ArrayList<String> list = new ArrayList<>();
                                while ( keys.hasNext() ) {
                                    list.add((String)keys.next());
                                }
                                // Keys sort as strings, highest first: "101", "99", "205" become
                                // "99", "205", "101".
                                Collections.sort(list, Collections.reverseOrder());

                                for (String key: list) {
                                    JSONObject obj = data.getJSONObject(key);
                                    // The deposit code gives the symbol shown after both amounts;
                                    // the raw code is also kept under "currency".
                                    String currency = CurrencyFormat.getCurrencySymbol(obj.getString("account_deposit"));
                                    Map accInfo = new HashMap();
                                    accInfo.put("number", CurrencyFormat.formatAccountNumber(obj.getString("account_num")));
                                    accInfo.put("type", AccountTypeHelper.getAccountTypeName(obj.getString("account_type_id")));
                                    // Formats with Locale.US grouping and two decimals, then turns
                                    // commas into spaces: 1234567.5 becomes "1 234 567.50" plus
                                    // the symbol. A non-numeric value makes parseDouble throw,
                                    // ending the loop through the catch with earlier rows already
                                    // added and onAccountsLoaded not called.
                                    accInfo.put("balance", String.format(Locale.US, "%,.2f %s", Double.parseDouble(obj.getString("balance")), currency).replace(",", " "));
                                    accInfo.put("equity", String.format(Locale.US, "%,.2f %s", Double.parseDouble(obj.getString("equity")), currency).replace(",", " "));
                                    // The label depends on both the account type id and the
                                    // leverages string.
                                    accInfo.put("leverage", AccountTypeHelper.getLeverageLabel(context, obj.getString("account_type_id"), obj.getString("leverages")));
                                    accInfo.put("currency", obj.getString("account_deposit"));
                                    accounts.add(accInfo);
                                }
                                act.onAccountsLoaded();
                            } else {
                                String msg = jsonResponse.getString("msg");
                                // Only error_auth and error_phone get a snackbar here; any other
                                // msg shows nothing in this branch and is left to showUpdateError
                                // below.
                                switch (msg) {
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab,
                                            context.getResources().getString(R.string.alert_error_http_auth)
                                        );
                                        break;
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab,
                                                context.getResources().getString(R.string.alert_error_imei_error)
                                        );
                                        break;
                                }
                            }

                            // Runs after either branch, so a msg sent with a successful reply is
                            // passed on too.
                            if (jsonResponse.has("msg")) {
                                AppUtils.showUpdateError(context, jsonResponse.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // onFailure covers transport errors only; HTTP error codes arrive in
                    // onResponse instead.
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends params with the serial to create one demo account, then shows its number, type and
     * both passwords through dialog 102 and logs a select_content analytics event keyed by the
     * account number.
     */
    public void openDemoAccount(final Map<String, String> params) {
        try {
            this.progressDialog = AppUtils.showLoadingDialog(this.context);

            retrofit2.Call<CompressedData> openCall = this.accountService.openDemoAccount(this.serial, params);
            openCall.enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call,
                                       retrofit2.Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (response.isSuccessful()) {
                        try {
                            String decompressedStr = response.body().inflate();
                            JSONObject jsonResponse = new JSONObject(decompressedStr);

                            if (jsonResponse.getInt("status") > 0 && jsonResponse.has("data")) {
                                JSONObject data = jsonResponse.getJSONObject("data");
                                // The result is wrapped in a one-element list so it can be passed
                                // to showDialogFragment as dialog 102, which reads the same map
                                // keys.
                                ArrayList<Map> accounts = new ArrayList<>();
                                Map createdAcc = new HashMap();
                                createdAcc.put("number", CurrencyFormat.formatAccountNumber(data.getString("account_num")));
                                // type_id keeps the raw id beside the readable type name.
                                createdAcc.put("type_id", data.getString("account_type_id"));
                                createdAcc.put("type", AccountTypeHelper.getAccountTypeName(data.getString("account_type_id")));
                                createdAcc.put("password", data.getString("password"));
                                createdAcc.put("investor_password", data.getString("investor_password"));

                                accounts.add(createdAcc);
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "open_demo_account");
                                // The formatted account number, not the raw one, is logged as the
                                // item id.
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, (String) createdAcc.get("number"));

                                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                AppUtils.showDialogFragment(context, 102, accounts);
                            } else {
                                String msg = jsonResponse.getString("msg");
                                // Unlike loadAccounts, any other msg falls to the default
                                // login-error snackbar, and then still reaches showUpdateError
                                // below.
                                switch (msg) {
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab,
                                                context.getResources().getString(R.string.alert_error_http_auth)
                                        );
                                        break;
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab,
                                                context.getResources().getString(R.string.alert_error_imei_error)
                                        );
                                        break;
                                    default:
                                        AppUtils.showErrorSnackbar(context, fab,
                                                context.getResources().getString(R.string.alert_error_login)
                                        );
                                        break;
                                }
                            }

                            if (jsonResponse.has("msg")) {
                                AppUtils.showUpdateError(context, jsonResponse.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
