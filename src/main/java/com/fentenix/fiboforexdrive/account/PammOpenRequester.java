/*
 * Fetches exchange courses for the PAMM open form and, when the server reports success, copies
 * them into a map the caller owns and asks PammManagerActivity to launch the form. The constructor
 * builds a PaymentService from the inherited Retrofit instance. loadCourses shows the inherited
 * progress dialog and enqueues the call, and both callbacks dismiss that dialog before doing
 * anything else. Server errors go to AppUtils snackbars or the update-error dialog, a failed call
 * shows a network toast, and every exception is printed rather than rethrown.
 */
package com.fentenix.fiboforexdrive.account;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.activities.PammManagerActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Loads the courses the PAMM open form needs, then opens the form.
 */
public class PammOpenRequester extends BaseApiHandler {
    protected PaymentService service;

    public PammOpenRequester(Context context, FloatingActionButton fab, Retrofit retrofit, String serial) {
        super(context, fab, retrofit, serial);
        try {
            // If creation fails, service stays null. A later loadCourses then throws inside its
            // own try after the dialog is shown, only prints the error, and sends no request.
            service = this.retrofit.create(PaymentService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The courses map is filled in place, never replaced, so the activity must read the same
     * instance it passes here. Keys already present are overwritten. For example, a data object
     * {"EURUSD":1.08} leads to courses.put("EURUSD", 1.08) before launchOpenPamm runs.
     */
    public void loadCourses(final PammManagerActivity activity, final HashMap<String, Double> courses, String type, String action,
                            String from, List<String> symbols) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            service.getCourses(serial, type, action, from, symbols).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (!response.isSuccessful()) {
                        return;
                    }
                    try {
                        // The body is inflated to a JSON string that carries status and,
                        // optionally, msg and data.
                        JSONObject reply = new JSONObject(response.body().inflate());
                        // launchOpenPamm runs only when status is positive and data is present. A
                        // positive status without data also takes the else branch.
                        if (reply.getInt("status") > 0 && reply.has("data")) {
                            JSONObject data = reply.getJSONObject("data");
                            Iterator<String> keys = data.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                courses.put(key, data.getDouble(key));
                            }
                            activity.launchOpenPamm();
                        } else {
                            // Only these two codes map to snackbars, and any other msg shows
                            // nothing here. getString throws when msg is absent, which ends the
                            // handler through the catch.
                            switch (reply.getString("msg")) {
                                case "error_auth":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                    break;
                                case "error_phone":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                    break;
                            }
                        }
                        // This runs after either branch, so a successful reply that still carries
                        // msg also reaches showUpdateError.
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
}
