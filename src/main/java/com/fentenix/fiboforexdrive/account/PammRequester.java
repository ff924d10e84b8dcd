/*
 * Sends the two PAMM manager requests through PammService and routes each reply back into
 * PammManagerActivity. createPamm blocks the screen with the inherited progress dialog. On success
 * it closes the open dialog and reloads the accounts; on failure it sends name or end-date
 * problems back to the open form and other codes to snackbars. loadOldAccounts runs without a
 * dialog, appends one string map per closed account to a list the caller owns, then tells the
 * activity to show it. Both parse the inflated CompressedData body as JSON with status and
 * optional msg and data, and print exceptions rather than rethrow them.
 */
package com.fentenix.fiboforexdrive.account;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.activities.PammManagerActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The PAMM manager's requests: opening a PAMM account and listing the closed ones.
 */
public class PammRequester extends BaseApiHandler {
    protected PammService service;

    public PammRequester(Context context, FloatingActionButton fab, Retrofit retrofit, String serial) {
        super(context, fab, retrofit, serial);
        try {
            // If creation fails, service stays null, and each request method then throws inside
            // its own try and only prints the error.
            service = this.retrofit.create(PammService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the accounts are loaded again. A name in use ("open_error_name") and the end date
     * the server asks for ("open_date_end") go back to the open form.
     */
    public void createPamm(Map<String, String> params) {
        try {
            // The inherited dialog is dismissed at the top of both callbacks, so it stays up
            // exactly as long as the call is in flight.
            progressDialog = AppUtils.showLoadingDialog(context);

            service.createPamm(serial, params).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (!response.isSuccessful()) {
                        return;
                    }
                    try {
                        // The cast needs the context given to the constructor to be the
                        // PammManagerActivity. Any other context throws here, and the catch ends
                        // the handler with no feedback on screen.
                        PammManagerActivity activity = (PammManagerActivity) context;
                        JSONObject reply = new JSONObject(response.body().inflate());
                        // Needs the open dialog to be showing under the tag "Dialog". If
                        // findFragmentByTag returns null, dismiss throws and loadAccounts is
                        // skipped.
                        if (reply.getInt("status") > 0) {
                            // The open form stays up until the account exists.
                            ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog")).dismiss();
                            activity.loadAccounts();
                        } else {
                            String msg = reply.getString("msg");
                            switch (msg) {
                                case "open_error_name":
                                    activity.updateOpenDialog(msg, null);
                                    break;
                                case "open_date_end":
                                    // The reply's data object must carry date_end. Without it the
                                    // JSONException ends the handler before the showUpdateError
                                    // step below.
                                    activity.updateOpenDialog(msg, reply.getJSONObject("data").getString("date_end"));
                                    break;
                                case "error_auth":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                    break;
                                case "error_phone":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                    break;
                                // Any other msg, including the empty string, falls back to the
                                // login error text.
                                default:
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                    break;
                            }
                        }
                        // This runs after both branches, so every error msg is also passed to
                        // showUpdateError, including the ones already sent to the open form.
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
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one map per closed PAMM account (account_num, name, date_create, date_end, op), then
     * calls activity.showOldAccounts().
     */
    public void loadOldAccounts(final PammManagerActivity activity, final ArrayList list, Map<String, String> params) {
        try {
            // No loading dialog is shown for this request, so neither callback dismisses one.
            service.getOldAccounts(serial, params).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    try {
                        JSONObject reply = new JSONObject(response.body().inflate());
                        // list is appended to, never cleared, so a caller that reloads must empty
                        // it first or rows repeat. A status of zero or below, or a missing data
                        // key, adds nothing and does not call showOldAccounts.
                        if (reply.getInt("status") > 0 && reply.has("data")) {
                            JSONArray data = reply.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                Map<String, String> row = new HashMap<>();
                                // Every value is read with getString, so numbers arrive as their
                                // text form. Each of the five keys must be present; a missing one
                                // throws, leaves this reply's earlier rows in the list, and skips
                                // showOldAccounts.
                                for (String key : new String[]{"account_num", "name", "date_create", "date_end", "op"}) {
                                    row.put(key, item.getString(key));
                                }
                                list.add(row);
                            }
                            // Called once after the whole array is copied, even when data is an
                            // empty array.
                            activity.showOldAccounts();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<CompressedData> call, Throwable t) {
                    // This failure path has no dialog to close, so it only shows the network
                    // toast.
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
