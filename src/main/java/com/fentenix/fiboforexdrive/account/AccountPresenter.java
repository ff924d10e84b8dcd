/*
 * Runs the account requests (login, logout and password recovery) against the server through a
 * Retrofit interface, each one asynchronously. Every method shows a loading dialog and enqueues a
 * call. Its callback then dismisses the dialog, inflates the CompressedData body into a JSON
 * string and branches on the integer status field, where a value above zero means success. On
 * success the results go to the shared preferences: login stores the user profile and opens the
 * main screen, while logout wipes stored data except three settings and finishes the calling
 * activity. Failures become snackbars or toasts chosen by the server's msg code.
 */
package com.fentenix.fiboforexdrive.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.LoginActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Uses context, fab, serial, preferences and progressDialog from BaseApiHandler, and every request
 * sends serial as its first field.
 */
public class AccountPresenter extends BaseApiHandler {
    /**
     * Created once in the constructor and stays null if retrofit.create throws, in which case each
     * request method's outer catch only prints the resulting exception.
     */
    protected UserApi userApi;

    public AccountPresenter(Context context, FloatingActionButton fab, Retrofit retrofit,
                            String serial) {
        super(context, fab, retrofit, serial);

        // Инициализация авторизации
        try {
            userApi = retrofit.create(UserApi.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void login(final LoginActivity loginActivity, final String phone, final String pass) {
        try {
            // Stored in the inherited field that the callbacks read when they fire, so a second
            // request started before the first returns replaces the dialog the first callback will
            // dismiss.
            progressDialog = AppUtils.showLoadingDialog(context);

            Call<CompressedData> recall = userApi.authenticate(serial, phone, pass);
            recall.enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    // The dialog is dismissed before any status check so it closes on every
                    // outcome, including a non-2xx HTTP response, for which nothing else is shown.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (response.isSuccessful()) {
                        try {
                            // inflate() turns the body into the JSON text that is parsed here and
                            // also saved whole under user_login_data.
                            String resultString = response.body().inflate();

                            JSONObject object = new JSONObject(resultString);
                            // Success needs both a positive status and a data object, so a
                            // positive status without data falls to the else branch and is
                            // reported by msg.
                            if (object.getInt("status") > 0 && object.has("data")) {
                                JSONObject data = object.getJSONObject("data");
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("user_login_data", resultString);
                                editor.putString("user_id", data.getString("userID"));
                                editor.putString("user_group_id", data.getString("groupID"));
                                // The display name puts the last name first, joined to the first
                                // name by a single space.
                                editor.putString("user_name", data.getString("last_name") + " " + data.getString("first_name"));
                                editor.putString("user_email", data.getString("email"));
                                editor.putString("user_login", phone);
                                // Any saved password entry is dropped on each successful login,
                                // leaving only the phone and the server's data.
                                editor.remove("user_password");
                                // commit() writes synchronously, so the values are stored before
                                // goToMain runs.
                                editor.commit();

                                loginActivity.goToMain();
                            } else {
                                // getString throws if msg is absent, which lands in the catch
                                // below and shows the generic login error instead.
                                switch (object.getString("msg")) {
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login_auth));
                                        break;
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    default:
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                        break;
                                }
                            }
                            // Runs on success as well as on failure, so a msg sent with a
                            // successful login is still passed to showUpdateError after goToMain.
                            if (object.has("msg")) {
                                AppUtils.showUpdateError(context, object.getString("msg"));
                            }
                        } catch (Exception e) {
                            // Catches parse errors, a null body and any missing field; because
                            // every data field is read before commit, a missing field leaves
                            // preferences unchanged.
                            e.printStackTrace();
                            AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                        }
                    }
                }

                @Override
                public void onFailure(Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // onFailure covers transport errors such as no connection or a timeout, not
                    // HTTP error codes.
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts any Activity and finishes it with result code 100 whenever the response parses,
     * whatever the JSON status says.
     */
    public void logout(final Activity loginActivity) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            Call<CompressedData> recall = userApi.logout(serial);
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

                            // The three settings are read before the wipe so they survive logout,
                            // and their defaults (false, true, empty string) apply when they were
                            // never set.
                            Boolean is_real_accounts_show_first_popup = preferences.getBoolean("real_accounts_show_first_popup", false);
                            Boolean is_notifications = preferences.getBoolean("is_notifications", true);
                            String notifications_topic = preferences.getString("notifications_topic", "");

                            SharedPreferences.Editor editor = preferences.edit();
                            // With a positive status the login entries are nulled first; the clear
                            // below removes them anyway, so local data is wiped even when the
                            // server reports failure.
                            if (object.getInt("status") > 0) {
                                editor.putString("user_login_data", null);
                                editor.putString("user_id", null);
                                editor.commit();
                            }

                            // Clears every key, then the editor writes back only the three saved
                            // settings. apply() updates memory at once, before the commit below,
                            // so the rewritten values are what remain.
                            preferences.edit().clear().apply();
                            editor.putBoolean("real_accounts_show_first_popup", is_real_accounts_show_first_popup);
                            editor.putBoolean("is_notifications", is_notifications);
                            editor.putString("notifications_topic", notifications_topic);
                            editor.commit();

                            // The caller gets result code 100 only when the response parsed, while
                            // a parse failure leaves the activity open and shows a toast.
                            loginActivity.setResult(100);
                            loginActivity.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showToast(context, context.getResources().getString(R.string.alert_error_login), Toast.LENGTH_LONG, 0, 0);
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the email together with the serial. A positive status opens dialog fragment 4 through
     * AppUtils, and any other status lets msg pick the snackbar.
     */
    public void recoverPassword(final String email) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            Call<CompressedData> recall = userApi.recoverPassword(serial, email);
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
                                // No preferences are written on this path, because recovery only
                                // informs the user.
                                AppUtils.showDialogFragment(context, 4, null);
                            } else {
                                // An absent msg makes getString throw, and the catch then shows
                                // the generic login error.
                                switch (object.getString("msg")) {
                                    case "not_exist":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_email_not_exist));
                                        break;
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    default:
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                        break;
                                }
                            }
                            // Both msg and msg_check_api, when present, are passed to
                            // showUpdateError, so one response can produce two such calls.
                            if (object.has("msg")) {
                                AppUtils.showUpdateError(context, object.getString("msg"));
                            }
                            if (object.has("msg_check_api")) {
                                AppUtils.showUpdateError(context, object.getString("msg_check_api"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
