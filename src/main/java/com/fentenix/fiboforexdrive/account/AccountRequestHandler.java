/*
 * Sends user-profile requests through the Retrofit UserApi service and turns each JSON reply into
 * stored preferences, dialogs or error messages. Every public method follows one pattern: show a
 * loading dialog in the shared progressDialog field, enqueue the call, and in the callback dismiss
 * that dialog, treat a non-2xx reply as a general error, parse the body's inflate() text as JSON
 * and branch on a positive "status". Error codes in "msg" map to snackbar strings, and any "msg"
 * is then also passed to AppUtils.showUpdateError. Exceptions are printed rather than rethrown.
 */
package com.fentenix.fiboforexdrive.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.ProfileActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.helpers.AppUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Only userApi is declared here; context, fab, retrofit, serial, preferences, progressDialog and
 * analytics come from BaseApiHandler, and the callbacks read them when they run, not when the
 * request is sent.
 */
public class AccountRequestHandler extends BaseApiHandler {
    /**
     * Created once in the constructor and shared by every request method.
     */
    protected UserApi userApi;

    public AccountRequestHandler(Context context, FloatingActionButton fab, Retrofit retrofit, String serial) {
        // The superclass constructor runs first, so this.retrofit below already refers to the
        // handler's Retrofit instance.
        super(context, fab, retrofit, serial);
        try {
            // If creating the service throws, the exception is only printed and userApi stays
            // null. Each request method then fails inside its own try block and never sends
            // anything.
            userApi = this.retrofit.create(UserApi.class);
            // Because this follows the create call in the same try, an exception from create also
            // leaves analytics unset.
            analytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the current user record and, on success, overwrites the stored login data; when the
     * handler belongs to a ProfileActivity, that screen is then refreshed.
     */
    public void reloadUser() {
        try {
            // The dialog goes into the shared field, and the callbacks read that field when they
            // run, so they dismiss whichever dialog was stored there last.
            progressDialog = AppUtils.showLoadingDialog(context);

            userApi.reloadUser(serial).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    // The isShowing check leaves a dialog that was already closed some other way
                    // untouched.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // A non-2xx HTTP reply shows the general error. Only transport errors reach
                    // onFailure and its network toast.
                    if (!response.isSuccessful()) {
                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                        return;
                    }

                    try {
                        // inflate() gives the reply text that is parsed below; a successful reply
                        // without a body makes body() return null, and the resulting
                        // NullPointerException is printed by the catch.
                        String string = response.body().inflate();

                        JSONObject jsonObject = new JSONObject(string);

                        // Success needs both a status above zero and a "data" object; status 1
                        // without "data" falls into the else branch and is matched on "msg".
                        // getInt throws if "status" is missing or not numeric, which also ends in
                        // the catch.
                        if (jsonObject.getInt("status") > 0 && jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // The edits are only stored by commit below, so if "userID" or
                            // "groupID" is missing, getString throws first and none of the three
                            // values is saved.
                            SharedPreferences.Editor editor = preferences.edit();
                            // The whole reply text is kept, so any later reader can parse fields
                            // beyond the two ids stored next to it.
                            editor.putString("user_login_data", string);
                            // getString turns a numeric id into text, so a userID of 42 is stored
                            // as "42".
                            editor.putString("user_id", data.getString("userID"));
                            editor.putString("user_group_id", data.getString("groupID"));
                            // commit writes synchronously, so the new values are already stored
                            // when refreshProfile is called.
                            editor.commit();
                            // Only a ProfileActivity context is refreshed; from any other screen
                            // the stored data changes without a visible update.
                            if (context instanceof ProfileActivity) {
                                ((ProfileActivity) context).refreshProfile();
                            }
                        } else {
                            // getString throws when "msg" is absent, so a reply such as
                            // {"status":0} shows no snackbar; with no default case, an unknown
                            // code shows none here either.
                            switch (jsonObject.getString("msg")) {
                                case "error_phone":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                    break;
                                case "error_auth":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                    break;
                            }
                        }

                        // Runs after either branch, so an error code can produce both a snackbar
                        // and this call, and a successful reply that carries "msg" still reaches
                        // it.
                        if (jsonObject.has("msg")) {
                            AppUtils.showUpdateError(context, jsonObject.getString("msg"));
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
            // Catches exceptions thrown while building or queuing the call, for example from a
            // null userApi; they are only printed and no callback runs.
            e.printStackTrace();
        }
    }

    /**
     * Posts the group and phone together with the serial; the outcome is shown only through
     * dialogs and snackbars.
     */
    public void sendVerification(String group, String phone) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            // The callback is queued by Retrofit, so this method returns before the server
            // answers.
            userApi.sendVerification(serial, group, phone).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (!response.isSuccessful()) {
                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                        return;
                    }

                    try {
                        String string = response.body().inflate();

                        JSONObject jsonObject = new JSONObject(string);

                        // Unlike reloadUser, success here needs only a positive status, and
                        // nothing is stored in preferences.
                        if (jsonObject.getInt("status") > 0) {
                            // Dialog 7 is the only success signal; the reply's "data", if any, is
                            // not read.
                            AppUtils.showDialogFragment(context, 7, null);
                        } else {
                            // Unlike reloadUser, this switch has a default, so an unrecognised
                            // code shows the general login error; a missing "msg" still throws and
                            // shows nothing.
                            switch (jsonObject.getString("msg")) {
                                case "error_phone":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                    break;
                                case "error_auth":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                    break;

                                default:
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                    break;
                            }
                        }

                        if (jsonObject.has("msg")) {
                            AppUtils.showUpdateError(context, jsonObject.getString("msg"));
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
     * Sends the email with the serial; a positive status opens dialog 5, and the "exist" code gets
     * its own message.
     */
    public void checkEmailExists(String email) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            // Only the outcome is acted on; no preference is written by this method.
            userApi.checkEmail(serial, email).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (!response.isSuccessful()) {
                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                        return;
                    }

                    try {
                        String string = response.body().inflate();

                        JSONObject jsonObject = new JSONObject(string);

                        if (jsonObject.getInt("status") > 0) {
                            AppUtils.showDialogFragment(context, 5, null);
                        } else {
                            switch (jsonObject.getString("msg")) {
                                // Distinguishes an email already in use from other failures, which
                                // fall to the general login error.
                                case "exist":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_email_exist));
                                    break;
                                case "error_phone":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                    break;
                                case "error_auth":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                    break;

                                default:
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                    break;
                            }
                        }

                        if (jsonObject.has("msg")) {
                            AppUtils.showUpdateError(context, jsonObject.getString("msg"));
                        }
                        // A second optional text field, passed to showUpdateError after "msg", so
                        // a reply with both makes two calls in that order.
                        if (jsonObject.has("msg_check_api")) {
                            AppUtils.showUpdateError(context, jsonObject.getString("msg_check_api"));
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
     * Mirrors checkEmailExists for a phone number: a positive status opens dialog 6 instead of 5,
     * and "exist" shows the SMS-phone message.
     */
    public void checkSmsPhoneExists(String phone) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            userApi.checkPhone(serial, phone).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (!response.isSuccessful()) {
                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                        return;
                    }

                    try {
                        String string = response.body().inflate();

                        JSONObject jsonObject = new JSONObject(string);

                        if (jsonObject.getInt("status") > 0) {
                            AppUtils.showDialogFragment(context, 6, null);
                        } else {
                            switch (jsonObject.getString("msg")) {
                                case "exist":
                                    // The same message is reused by saveProfile for
                                    // error_phone_mobile_exists.
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_sms_phone_exist));
                                    break;
                                case "error_phone":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                    break;
                                case "error_auth":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                    break;

                                default:
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                    break;
                            }
                        }

                        if (jsonObject.has("msg")) {
                            AppUtils.showUpdateError(context, jsonObject.getString("msg"));
                        }
                        // As in checkEmailExists, this runs even when the status was positive.
                        if (jsonObject.has("msg_check_api")) {
                            AppUtils.showUpdateError(context, jsonObject.getString("msg_check_api"));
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
     * isSettingsVerified is final because the anonymous callback reads it. When true, a successful
     * reply only opens dialog 10 and nothing is stored; when false, the user fields are stored, an
     * analytics event is logged and dialog 9 opens.
     */
    public void saveProfile(Map<String, String> map, final boolean isSettingsVerified) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            // Every map entry is sent as a form field alongside the serial.
            userApi.saveProfile(serial, map).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (!response.isSuccessful()) {
                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                        return;
                    }

                    try {
                        String string = response.body().inflate();

                        JSONObject jsonObject = new JSONObject(string);

                        // Both paths require "data", even though the verified path never reads it.
                        if (jsonObject.getInt("status") > 0 && jsonObject.has("data")) {
                            if (isSettingsVerified) {
                                AppUtils.showDialogFragment(context, 10, null);
                            } else {
                                // Unlike the other success paths, this one also stores user_name
                                // and user_email; a missing last_name, first_name or email throws
                                // before commit, so none of the values is saved.
                                JSONObject data = jsonObject.getJSONObject("data");
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("user_login_data", string);
                                editor.putString("user_id", data.getString("userID"));
                                editor.putString("user_group_id", data.getString("groupID"));
                                // Stored as last name, a space, then first name: last_name "A" and
                                // first_name "B" give "A B".
                                editor.putString("user_name", data.getString("last_name") + " " + data.getString("first_name"));
                                editor.putString("user_email", data.getString("email"));
                                editor.commit();
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "save_profile");
                                // Read back after commit, so ITEM_ID is the userID just stored;
                                // the empty default cannot apply at this point.
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, preferences.getString("user_id", ""));
                                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                AppUtils.showDialogFragment(context, 9, null);
                            }
                        } else {
                            switch (jsonObject.getString("msg")) {
                                case "error_phone":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                    break;
                                case "error_auth":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                    break;
                                // A phone number already in use by another profile reuses the
                                // SMS-phone message.
                                case "error_phone_mobile_exists":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_sms_phone_exist));
                                    break;
                                case "error_server_validate":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_server_validate));
                                    break;
                                // Both codes fall through to the same save-failed message.
                                case "error_save":
                                case "error_instruction_create":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_save));
                                    break;

                                default:
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                    break;
                            }
                        }

                        if (jsonObject.has("msg")) {
                            AppUtils.showUpdateError(context, jsonObject.getString("msg"));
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
     * Saves the questionnaire. On success it refreshes the stored user data the same way
     * reloadUser does and opens dialog 11.
     */
    public void saveQuestionary(Map<String, String> map) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            // The map's entries are posted as form fields with the serial, as in saveProfile.
            userApi.saveQuestionary(serial, map).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (!response.isSuccessful()) {
                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                        return;
                    }

                    try {
                        String string = response.body().inflate();

                        JSONObject jsonObject = new JSONObject(string);

                        if (jsonObject.getInt("status") > 0 && jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("user_login_data", string);
                            editor.putString("user_id", data.getString("userID"));
                            editor.putString("user_group_id", data.getString("groupID"));
                            editor.commit();
                            AppUtils.showDialogFragment(context, 11, null);
                        } else {
                            // error_server_validate and error_save have their own messages here;
                            // every other code, error_instruction_create included, falls to the
                            // general login error.
                            switch (jsonObject.getString("msg")) {
                                case "error_phone":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                    break;
                                case "error_auth":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                    break;
                                case "error_server_validate":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_server_validate));
                                    break;
                                case "error_save":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_save));
                                    break;

                                default:
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                    break;
                            }
                        }

                        if (jsonObject.has("msg")) {
                            AppUtils.showUpdateError(context, jsonObject.getString("msg"));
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
     * Uploads one file as multipart form data with text parts for the serial and the type; on
     * success it stores the reply as reloadUser does and opens dialog 13.
     */
    public void uploadFile(String type, String filename, String path, Uri uri) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            // A null serial is sent as an empty text part instead of being left out, so the serial
            // part is always present.
            RequestBody serialPart = RequestBody.create(MediaType.parse("text/plain"), serial == null ? "" : serial);
            RequestBody typePart = RequestBody.create(MediaType.parse("text/plain"), type);

            // An explicit path takes precedence; only when it is null is the path resolved from
            // the Uri through AppUtils.getFilePath.
            File file = new File(path == null ? AppUtils.getFilePath(context, uri) : path);
            // The file part is labelled multipart/form-data whatever the real file type is.
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            // The part is sent under the form name "file" with filename as its name, which need
            // not match the name of the file on disk.
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", filename, requestFile);

            // The three parts go out in one multipart request, serial and type first, then the
            // file.
            userApi.confirmPersonality(serialPart, typePart, filePart).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (!response.isSuccessful()) {
                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                        return;
                    }

                    try {
                        String string = response.body().inflate();

                        JSONObject jsonObject = new JSONObject(string);

                        if (jsonObject.getInt("status") > 0 && jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("user_login_data", string);
                            editor.putString("user_id", data.getString("userID"));
                            editor.putString("user_group_id", data.getString("groupID"));
                            editor.commit();
                            AppUtils.showDialogFragment(context, 13, null);
                        } else {
                            switch (jsonObject.getString("msg")) {
                                case "error_phone":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                    break;
                                case "error_auth":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                    break;
                                case "error_server_validate":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_server_validate));
                                    break;
                                // An empty file is reported with the same save-failed message as
                                // error_save, while error_limit_file has a message of its own.
                                case "error_save":
                                case "error_empty_file":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_save));
                                    break;
                                case "error_limit_file":
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_limit_file));
                                    break;

                                default:
                                    AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                    break;
                            }
                        }

                        if (jsonObject.has("msg")) {
                            AppUtils.showUpdateError(context, jsonObject.getString("msg"));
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
            // This is the only method whose outer catch informs the user; the other request
            // methods only print the exception.
            e.printStackTrace();
            // A request that cannot be built, e.g. with no file path, closes the dialog and is
            // reported as not saved.
            if (progressDialog != null) progressDialog.dismiss();
            AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_save));
        }
    }
}
