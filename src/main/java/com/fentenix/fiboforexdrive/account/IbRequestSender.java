/*
 * Sends the introducing-broker requests through one private request helper. Each public method
 * builds a Call from IbService and hands request a Success step that runs only when the reply's
 * status is above zero. Changes to the form, agreement, settings, name or program end in refresh,
 * which has IbActivity open its agreement view. The report and client loads push their results
 * back to the screen held in context. request shows the progress dialog before enqueueing, hides
 * it first in both callbacks, and maps failing msg codes to snackbars.
 */
package com.fentenix.fiboforexdrive.account;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.IbActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.activities.IbClientsActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The introducing broker's requests: the application form, the agreement, settings, name and
 * program of the IB account, the commission report and the clients.
 */
public class IbRequestSender extends BaseApiHandler {
    protected IbService service;

    /**
     * A success step may throw; request catches and prints the exception, so a malformed reply
     * shows nothing.
     */
    private interface Success {
        void run(JSONObject reply) throws Exception;
    }

    public IbRequestSender(Context context, FloatingActionButton fab, Retrofit retrofit, String serial) {
        super(context, fab, retrofit, serial);
        try {
            service = this.retrofit.create(IbService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showProgress() {
        progressDialog = AppUtils.showLoadingDialog(context);
    }

    public void hideProgress() {
        // The null check lets hideProgress run even if showProgress never did.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** After a change the IB screen reloads the user and shows the new state. */
    private final Success refresh = new Success() {
        @Override
        public void run(JSONObject reply) {
            // Only an IbActivity context reacts; from any other screen the successful reply is
            // dropped.
            if (context instanceof IbActivity) {
                ((IbActivity) context).openAgreement();
            }
        }
    };

    public void sendForm(Map<String, String> params) {
        request(service.sendForm(serial, params), new Success() {
            @Override
            public void run(JSONObject reply) throws Exception {
                // The flag is set before refresh runs, so it is already in memory when the
                // agreement view opens.
                preferences.edit().putBoolean("is_ib_form_filled", true).apply();
                refresh.run(reply);
            }
        });
    }

    public void createAgreement(Map<String, String> params) {
        request(service.createAgreement(serial, params), refresh);
    }

    public void updateSettings(Map<String, String> params) {
        request(service.updateSettings(serial, params), refresh);
    }

    public void updateName(Map<String, String> params) {
        request(service.updateName(serial, params), refresh);
    }

    public void updateProgram(Map<String, String> params) {
        request(service.updateProgram(serial, params), refresh);
    }

    public void loadReport(Map<String, String> params) {
        // Requires context to be an IbActivity and the reply to hold data.commission; otherwise
        // the step throws and request prints the exception.
        request(service.getReport(serial, params), new Success() {
            @Override
            public void run(JSONObject reply) throws Exception {
                ((IbActivity) context).setCommission(reply.getJSONObject("data").getDouble("commission"));
            }
        });
    }

    /**
     * Fills clients (id, name, date, email, is_active) and clientsByGroup (the same rows by
     * "active" and "inactive"), then shows them on the clients screen or counts them on the IB
     * screen.
     */
    public void loadClients(final ArrayList<Map<String, String>> clients, final Map<String, ArrayList<Map<String, String>>> clientsByGroup,
                     Map<String, String> params) {
        request(service.getClients(serial, params), new Success() {
            @Override
            public void run(JSONObject reply) throws Exception {
                JSONArray data = reply.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    Map<String, String> row = new HashMap<>();
                    // Every key of the item is copied as a string, so each row carries whatever
                    // fields the server sends.
                    Iterator<String> keys = item.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        row.put(key, item.getString(key));
                    }
                    clients.add(row);
                    // is_active "1" goes to active and any other value, e.g. "0", goes to
                    // inactive. A row without is_active throws, which stops the loop with the
                    // earlier rows already added.
                    String group = row.get("is_active").equals("1") ? "active" : "inactive";
                    // Group lists are created on first use, so a group with no clients has no key
                    // at all.
                    if (!clientsByGroup.containsKey(group)) {
                        clientsByGroup.put(group, new ArrayList<Map<String, String>>());
                    }
                    // The same row object sits both in clients and in its group list.
                    clientsByGroup.get(group).add(row);
                }
                // Rows are appended to whatever the collections already hold, so the count
                // includes any earlier rows.
                if (context instanceof IbClientsActivity) {
                    ((IbClientsActivity) context).showClients();
                } else if (context instanceof IbActivity) {
                    ((IbActivity) context).setClientsCount(clients.size());
                }
            }
        });
    }

    private void request(Call<CompressedData> call, final Success success) {
        try {
            // The dialog is shown before enqueue, so both callbacks can hide it.
            showProgress();
            call.enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    hideProgress();
                    if (!response.isSuccessful()) {
                        return;
                    }
                    try {
                        JSONObject reply = new JSONObject(response.body().inflate());
                        // Only status is checked here; each Success step reads whatever data it
                        // needs.
                        if (reply.getInt("status") > 0) {
                            success.run(reply);
                        } else {
                            // A missing msg throws and is caught below; unknown codes fall back to
                            // the alert_error_login text.
                            switch (reply.getString("msg")) {
                                case "error_auth":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                    break;
                                case "error_phone":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                    break;
                                case "error_server_validate":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_server_validate));
                                    break;
                                default:
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                    break;
                            }
                        }
                        // Also runs after a success, so a reply may trigger both its step and this
                        // message.
                        if (reply.has("msg")) {
                            AppUtils.showUpdateError(context, reply.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<CompressedData> call, Throwable t) {
                    hideProgress();
                    // A transport failure never calls the Success step.
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
