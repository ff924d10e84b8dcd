/*
 * Posts params with the device serial to the accounts endpoint and parses the inflated JSON reply.
 * It appends one map of display strings per account to the caller's list, then tells the calling
 * screen to redraw. The caller owns the list and reads it once notified; rows are only ever
 * appended here, never cleared. The progress dialog opened by load is dismissed first in both the
 * reply and the failure callback, and any msg in the reply also goes to AppUtils.showUpdateError.
 */
package com.fentenix.fiboforexdrive.account;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.IbActivity;
import com.fentenix.fiboforexdrive.PammActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.activities.PammManagerActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;
import com.fentenix.fiboforexdrive.helpers.CurrencyFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Loads the user's IB, PAMM or real accounts (params[type]) and hands them to the screen that
 * asked.
 */
public class IbAccountLoader extends BaseApiHandler {
    protected IbService service;

    public IbAccountLoader(Context context, FloatingActionButton fab, Retrofit retrofit, String serial) {
        super(context, fab, retrofit, serial);
        try {
            // Retrofit builds the IbService implementation once here; an exception is only
            // printed.
            service = this.retrofit.create(IbService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one map per account (number, account_num, currency, for_deposit, for_withdraw,
     * equity, date_create, pamm_name), then calls back IbActivity.bindAccount,
     * PammActivity.updateButtonStates or PammManagerActivity.showAccounts.
     */
    public void load(final Context screen, final ArrayList list, Map<String, String> params) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            // enqueue sends the call in the background; Retrofit on Android delivers both
            // callbacks on the main thread, so they may touch views.
            service.getAccounts(serial, params).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A non-2xx HTTP reply ends here with no message to the user.
                    if (!response.isSuccessful()) {
                        return;
                    }
                    try {
                        JSONObject reply = new JSONObject(response.body().inflate());
                        // A reply counts as success only with status above zero and a data array;
                        // otherwise the msg branch runs.
                        if (reply.getInt("status") > 0 && reply.has("data")) {
                            JSONArray data = reply.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                String account = item.getString("account_num");
                                String currency = item.getString("account_deposit");
                                String equity = item.getString("equity");
                                Map<String, String> row = new HashMap<>();
                                // number holds the account formatted by CurrencyFormat, while
                                // account_num keeps the raw value.
                                row.put("number", CurrencyFormat.formatAccountNumber(account));
                                row.put("account_num", account);
                                row.put("currency", currency);
                                // Space-joined fields: account 12345, currency USD and type 2 give
                                // "12345 USD 2 0". A reader that splits on spaces gets them back
                                // only if none of them holds a space.
                                row.put("for_deposit", String.format("%s %s %s %s", account, currency, item.getString("account_type_id"), "0"));
                                // Same prefix plus equity and free margin, e.g. "12345 USD 2 0
                                // 1500.5 320.75".
                                row.put("for_withdraw", String.format("%s %s %s %s %s %s", account, currency, item.getString("account_type_id"), "0",
                                        equity, item.getString("margin_free")));
                                // Locale.US gives comma grouping and a dot decimal, then the
                                // commas become spaces: equity "1234567.891" becomes "1 234
                                // 567.89" followed by the currency symbol. A non-numeric equity
                                // throws here. The rest of the array is then skipped, rows already
                                // added stay in the list, and the screen is not notified.
                                row.put("equity", String.format(Locale.US, "%,.2f %s", Double.parseDouble(equity),
                                        CurrencyFormat.getCurrencySymbol(currency)).replace(",", " "));
                                row.put("date_create", item.getString("date_create"));
                                row.put("pamm_name", item.has("pamm_name") ? item.getString("pamm_name") : "");
                                list.add(row);
                            }
                            // Only these three screen types get a callback; any other context
                            // receives the rows silently.
                            if (screen instanceof IbActivity) {
                                ((IbActivity) screen).bindAccount();
                            } else if (screen instanceof PammActivity) {
                                ((PammActivity) screen).updateButtonStates();
                            } else if (screen instanceof PammManagerActivity) {
                                ((PammManagerActivity) screen).showAccounts();
                            }
                        } else {
                            // Only error_auth and error_phone show a snackbar here; a missing msg
                            // throws and is caught below.
                            switch (reply.getString("msg")) {
                                case "error_auth":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                    break;
                                case "error_phone":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                    break;
                            }
                        }
                        // Runs on success and on failure, so a failed reply can show both a
                        // snackbar and this message.
                        if (reply.has("msg")) {
                            AppUtils.showUpdateError(context, reply.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Transport failure: no rows are added and a long network toast is shown.
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
