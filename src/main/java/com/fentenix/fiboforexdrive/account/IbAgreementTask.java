/*
 * Fetches the user's current record with the device serial and stores the whole inflated reply,
 * plus the user and group IDs, in shared preferences. It then has the IB activity update its form.
 * The progress dialog shown in execute is dismissed at the start of both callbacks. Failing msg
 * codes map to snackbars the same way as in the other IB requests.
 */
package com.fentenix.fiboforexdrive.account;

import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.IbActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Reloads the user into "user_login_data", so the IB screen shows the partner state the server
 * holds now.
 */
public class IbAgreementTask extends BaseApiHandler {
    /**
     * Typed as IbActivity so the reply handler can call updateFormState without a cast.
     */
    private final IbActivity activity;
    protected UserApi userApi;

    public IbAgreementTask(IbActivity activity, FloatingActionButton fab, Retrofit retrofit, String serial) {
        super(activity, fab, retrofit, serial);
        this.activity = activity;
        try {
            userApi = this.retrofit.create(UserApi.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void execute() {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            userApi.reloadUser(serial).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (!response.isSuccessful()) {
                        return;
                    }
                    try {
                        // The text is kept whole because it is stored verbatim as user_login_data.
                        String string = response.body().inflate();
                        JSONObject reply = new JSONObject(string);
                        if (reply.getInt("status") > 0 && reply.has("data")) {
                            JSONObject data = reply.getJSONObject("data");
                            // userID and groupID are read while the chain is built, so if either
                            // is missing the JSONException fires before commit and nothing is
                            // saved. commit writes synchronously, so the values are stored before
                            // updateFormState runs.
                            preferences.edit()
                                    .putString("user_login_data", string)
                                    .putString("user_id", data.getString("userID"))
                                    .putString("user_group_id", data.getString("groupID"))
                                    .commit();
                            activity.updateFormState();
                        } else {
                            // Other codes show no snackbar, though showUpdateError below still
                            // receives them.
                            switch (reply.getString("msg")) {
                                case "error_auth":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                    break;
                                case "error_phone":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                    break;
                            }
                        }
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
                    // On transport failure nothing is saved and updateFormState is not called.
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
