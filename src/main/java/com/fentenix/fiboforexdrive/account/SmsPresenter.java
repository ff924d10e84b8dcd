/*
 * Sends the cabinet requests through Retrofit, each enqueued asynchronously: fetching the yk
 * value, loading a set of constants and sending an SMS code. Responses are inflated from
 * CompressedData into JSON and checked for a positive status. fetchYk and loadConstants both write
 * the static AppUtils.emptyText, so whichever response arrives last sets it, and loadConstants
 * also saves two video entries to preferences. sendSms refuses counts above five and reports
 * success by putting sms_id into the caller's map rather than returning it.
 */
package com.fentenix.fiboforexdrive.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SmsPresenter extends BaseApiHandler {
    /**
     * Stays null if retrofit.create throws, and each request method's outer catch then absorbs the
     * resulting exception.
     */
    protected CabinetApi cabinetApi;

    public SmsPresenter(Context context, FloatingActionButton fab, Retrofit retrofit,
                        String serial) {
        super(context, fab, retrofit, serial);

        // Инициализация API кабинета
        try {
            cabinetApi = retrofit.create(CabinetApi.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows no loading dialog, so the request runs silently. Only a network failure shows a toast,
     * and parse errors are just printed.
     */
    public void fetchYk() {
        try {
            Call<CompressedData> recall = cabinetApi.fetchYk(serial);
            recall.enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (response.isSuccessful()) {
                        try {
                            CompressedData resultResponse = response.body();
                            String resultString = resultResponse.inflate();

                            JSONObject object = new JSONObject(resultString);
                            if (object.getInt("status") > 0 && object.has("data")) {
                                // A static field shared across the app; loadConstants writes the
                                // same field from data.yk, so the later of the two responses wins.
                                AppUtils.emptyText = object.getString("data");
                            }
                            if (object.has("msg")) {
                                AppUtils.showUpdateError(context, object.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<CompressedData> call, Throwable t) {
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * type and language are passed through unchanged as form fields.
     */
    public void loadConstants(final String type, final String language) {
        try {
            Call<CompressedData> recall = cabinetApi.fetchConstants(serial, type, language);
            recall.enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (response.isSuccessful()) {
                        try {
                            CompressedData resultResponse = response.body();
                            String resultString = resultResponse.inflate();

                            JSONObject object = new JSONObject(resultString);
                            // first_video1 and first_video2 must both exist or nothing is
                            // committed. yk is read after the commit, so if only yk is missing the
                            // videos are saved but emptyText keeps its old value.
                            if (object.getInt("status") > 0 && object.has("data")) {
                                JSONObject data = object.getJSONObject("data");

                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("const_first_video1", data.getString("first_video1"));
                                editor.putString("const_first_video2", data.getString("first_video2"));
                                editor.commit();

                                AppUtils.emptyText = data.getString("yk");
                            }
                            if (object.has("msg")) {
                                AppUtils.showUpdateError(context, object.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<CompressedData> call, Throwable t) {
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * count is sent as given, and values above 5 are refused locally with the limit toast and no
     * request. change_gate is 1 only when count exceeds 1: count 1 sends 0, count 2 sends 1, and
     * count 6 sends nothing. Zero or negative counts pass the check and send 0.
     */
    public void sendSms(final int count, String phone, final Map<String, Integer> params) {
        try {
            if (count <= 5) {
                progressDialog = AppUtils.showLoadingDialog(context);

                Call<CompressedData> recall = cabinetApi.sendSmsCode(serial, count, phone, count > 1 ? 1 : 0);
                recall.enqueue(new Callback<CompressedData>() {
                    @Override
                    public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        if (response.isSuccessful()) {
                            try {
                                CompressedData resultResponse = response.body();
                                String resultString = resultResponse.inflate();

                                JSONObject object = new JSONObject(resultString);
                                if (object.getInt("status") > 0) {
                                    // The positive status itself is stored as the SMS id. It
                                    // reaches the caller's map only when this callback runs, so
                                    // the map must be read afterwards, and a failed send leaves
                                    // any earlier sms_id in place.
                                    params.put("sms_id", object.getInt("status"));
                                } else {
                                    // These errors are toasts rather than snackbars. An absent msg
                                    // throws, and that exception is only printed, with no message
                                    // shown.
                                    switch (object.getString("msg")) {
                                        case "error_auth":
                                            AppUtils.showToast(context, context.getResources().getString(R.string.alert_error_http_auth), Toast.LENGTH_LONG, 0, 0);
                                            break;
                                        case "error_limit_try":
                                            AppUtils.showToast(context, context.getResources().getString(R.string.alert_error_sms_limit_try2), Toast.LENGTH_LONG, 0, 0);
                                            break;
                                        case "error_phone":
                                            AppUtils.showToast(context, context.getResources().getString(R.string.alert_error_imei_error), Toast.LENGTH_LONG, 0, 0);
                                            break;
                                        default:
                                            AppUtils.showToast(context, context.getResources().getString(R.string.alert_error_sms), Toast.LENGTH_LONG, 0, 0);
                                            break;
                                    }
                                }
                                if (object.has("msg")) {
                                    AppUtils.showUpdateError(context, object.getString("msg"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CompressedData> call, Throwable t) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                    }
                });
            } else {
                AppUtils.showToast(context, context.getResources().getString(R.string.alert_error_sms_limit_try2), Toast.LENGTH_LONG, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
