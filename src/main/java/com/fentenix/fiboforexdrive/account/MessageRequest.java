/*
 * Talks to the messages endpoints. The MessagesActivity overload of loadMessages lists the
 * threads, the MessageMessagesActivity overload loads one thread with its replies, and sendMessage
 * posts a multipart message with an optional file. Each call shows the progress dialog and
 * enqueues; the callback dismisses the dialog and parses the inflated JSON. It then either fills
 * the caller's list and notifies the screen, or passes the msg code to showError. A successful
 * send makes the sending screen reload, so each send is followed by a fresh list request.
 */
package com.fentenix.fiboforexdrive.account;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.MessagesActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.activities.MessageMessagesActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The user's messages to the broker: the threads, one thread, and a new message or reply.
 */
public class MessageRequest extends BaseApiHandler {
    protected MessagesService service;

    public MessageRequest(Context context, FloatingActionButton fab, Retrofit retrofit, String serial) {
        super(context, fab, retrofit, serial);
        try {
            service = this.retrofit.create(MessagesService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills list with one map per thread (id, for_is_read as "is_read status", user_id, date,
     * message), then calls activity.refreshList().
     */
    public void loadMessages(final MessagesActivity activity, Map<String, String> params, final ArrayList list) {
        try {
            // The dialog opened here is closed by whichever callback runs.
            progressDialog = AppUtils.showLoadingDialog(context);

            service.getMessages(serial, params).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    // Dismissed before parsing, so the dialog closes whatever the reply holds.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A non-2xx HTTP reply returns silently, leaving the list and the screen
                    // untouched.
                    if (!response.isSuccessful()) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().inflate());
                        // Success needs status above zero and a data array of threads.
                        if (jsonObject.getInt("status") > 0 && jsonObject.has("data")) {
                            JSONArray data = jsonObject.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                Map<String, String> row = new HashMap<>();
                                row.put("id", item.getString("id"));
                                // for_is_read joins is_read and status with a space, e.g. is_read
                                // "1" and status "2" give "1 2".
                                row.put("for_is_read", item.getString("is_read") + " " + item.getString("status"));
                                row.put("user_id", item.getString("user_id"));
                                row.put("date", item.getString("date"));
                                row.put("message", item.getString("message"));
                                list.add(row);
                            }
                            // Notified once, after every row is in the list.
                            activity.refreshList();
                        } else {
                            // A missing msg throws here and is caught below, so nothing is shown.
                            showError(jsonObject.getString("msg"));
                        }
                        // Runs on success too, so any msg also reaches showUpdateError.
                        if (jsonObject.has("msg")) {
                            AppUtils.showUpdateError(context, jsonObject.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<CompressedData> call, Throwable t) {
                    // Shared handler that dismisses the dialog and shows the network toast.
                    onNetworkFailure();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the thread's head with activity.showMessage and fills list with its replies (user_id,
     * attachments, message, time), then calls activity.setupMessageAdapter().
     */
    public void loadMessages(final MessageMessagesActivity activity, int id, final ArrayList list) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            // id selects the thread; its reply data carries the head fields and a messages array.
            service.getMessage(serial, id).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (!response.isSuccessful()) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().inflate());
                        if (jsonObject.getInt("status") > 0 && jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // data must hold messages, header, date, message and status; if one is
                            // missing the code throws and the screen is not notified.
                            JSONArray messages = data.getJSONArray("messages");
                            for (int i = 0; i < messages.length(); i++) {
                                JSONObject item = messages.getJSONObject(i);
                                Map<String, String> row = new HashMap<>();
                                row.put("user_id", item.getString("user_id"));
                                // No attachments leaves the key unset, which hides the clip icon.
                                if (item.getJSONArray("attachments").length() > 0) {
                                    row.put("attachments", item.getJSONArray("attachments").getJSONObject(0).getString("name"));
                                }
                                row.put("message", item.getString("message"));
                                row.put("time", item.getString("time"));
                                list.add(row);
                            }
                            // The head is shown after the rows are in the list, and the adapter is
                            // set up last, so it sees every reply.
                            activity.showMessage(data.getString("header"), data.getString("date"), data.getString("message"), data.getString("status"));
                            activity.setupMessageAdapter();
                        } else {
                            showError(jsonObject.getString("msg"));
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
                    onNetworkFailure();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a new message or, with params[messagePID], a reply; path is the attached file or null.
     * Afterwards the screen that sent it loads its messages again.
     */
    public void sendMessage(Map<String, String> params, String path) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);

            // A null serial becomes an empty text part, so the serial field is always present.
            RequestBody serialPart = RequestBody.create(MediaType.parse("text/plain"), serial == null ? "" : serial);
            Map<String, RequestBody> map = new HashMap<>();
            // Every params entry becomes its own text/plain part, e.g. messagePID for a reply.
            for (String key : params.keySet()) {
                map.put(key, RequestBody.create(MediaType.parse("text/plain"), params.get(key)));
            }
            MultipartBody.Part filePart = null;
            // Without a path, filePart stays null and Retrofit leaves that part out, so the
            // message goes without a file.
            if (path != null) {
                File file = new File(path);
                // The part is named "file" and takes the last path segment as its filename. The
                // file's bytes are read when the request is written, not here.
                filePart = MultipartBody.Part.createFormData("file", file.getName(),
                        RequestBody.create(MediaType.parse("multipart/form-data"), file));
            }

            // createMessage takes the serial, the text parts and the optional file part as
            // separate multipart entries.
            service.createMessage(serialPart, map, filePart).enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A non-2xx reply neither reloads nor shows an error.
                    if (!response.isSuccessful()) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().inflate());
                        // Success needs only status; the list screen reloads with no filters and
                        // the thread screen reloads its thread.
                        if (jsonObject.getInt("status") > 0) {
                            if (context instanceof MessagesActivity) {
                                ((MessagesActivity) context).loadMessages(new HashMap<String, String>());
                            } else if (context instanceof MessageMessagesActivity) {
                                ((MessageMessagesActivity) context).loadMessages();
                            }
                        } else {
                            // The file errors error_empty_file and error_limit_file get their own
                            // texts in showError.
                            showError(jsonObject.getString("msg"));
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
                    onNetworkFailure();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a reply msg code to a snackbar; any code not listed shows the alert_error_login text.
     */
    private void showError(String msg) {
        switch (msg) {
            case "error_auth":
                AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                break;
            case "error_phone":
                AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                break;
            case "error_empty_file":
                AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_save));
                break;
            case "error_limit_file":
                AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_file_size));
                break;
            default:
                AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                break;
        }
    }

    /**
     * Called from every onFailure here: closes the dialog and shows a long network toast, leaving
     * the lists unchanged.
     */
    private void onNetworkFailure() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
    }
}
