/*
 * Talks to the complaints endpoints of ComplaintsService and turns the answers into screen
 * updates. Each public method shows a loading dialog and enqueues an asynchronous call on the
 * service built in the constructor. Its callback dismisses the dialog, parses the JSON string
 * carried in CompressedData, and then either updates the caller's list or screen or shows a
 * snackbar for a known error code. All four methods share the progressDialog field, so each
 * callback dismisses whichever dialog the field holds when its response arrives. The two create
 * methods build the same multipart body: a serial part, one text part per map entry and an
 * optional file part.
 */
package com.fentenix.fiboforexdrive.account;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.ComplaintsActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.activities.ComplaintMessagesActivity;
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

public class ComplaintsManager extends BaseApiHandler {
    /**
     * Created once from the Retrofit instance in the constructor; it stays null if creation
     * throws, since that exception is only printed.
     */
    protected ComplaintsService service;

    public ComplaintsManager(Context context, FloatingActionButton fab, Retrofit retrofit, String serial){
        super(context, fab, retrofit, serial);

        try {
            service = retrofit.create(ComplaintsService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one row per complaint to listMessages as a map with the keys id, title, is_read, urn
     * and time, then asks the activity to redraw; the list is not cleared here, so two calls on
     * the same list duplicate rows.
     */
    public void loadComplaints(final ComplaintsActivity activity, final ArrayList listMessages) {
        try{
            progressDialog = AppUtils.showLoadingDialog(context);

            Call<CompressedData> call = service.getComplaints(serial);

            // The callback runs after this method has returned, so results reach the screen only
            // through listMessages and activity.refreshList.
            call.enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    // Dismisses the dialog only while it is still showing.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A non-2xx reply only closes the dialog; no message is shown for it.
                    if (response.isSuccessful()) {
                        try {
                            // The wrapper's data is itself a JSON string, parsed here; a null
                            // body, bad JSON or a missing key throws into the catch below, which
                            // only prints the trace.
                            String result = response.body().getData();
                            JSONObject json = new JSONObject(result);
                            int status = json.getInt("status");
                            // Success needs a positive status and a data array; any other answer
                            // falls to the msg branch.
                            if (status > 0 && json.has("data")) {
                                JSONArray data = json.getJSONArray("data");
                                for (int i = 0; i < data.length(); i ++) {
                                    JSONObject item = data.getJSONObject(i);
                                    String cause_type = item.getString("cause_type");
                                    // cause_type must be a numeric string; a non-numeric value
                                    // throws NumberFormatException, which ends the loop with the
                                    // earlier rows already added and skips refreshList.
                                    int resIndex = Integer.parseInt(cause_type);
                                    Map<String, String> message = new HashMap<>();
                                    message.put("id", item.getString("id"));
                                    // cause types above 7 share the last title of the array
                                    message.put("title", cause_type.equals("0") ? item.getString("cause_data") : context.getResources().getStringArray(R.array.complaints_cause_types)[resIndex > 7 ? 8 : resIndex]);
                                    message.put("is_read", item.getString("is_read"));
                                    message.put("urn", item.getString("urn"));
                                    message.put("time", item.getString("time"));
                                    listMessages.add(message);
                                }

                                // Called once, after all rows are added, rather than once per row.
                                activity.refreshList();
                            } else {
                                // Only error_phone and error_auth show a snackbar here; other
                                // codes show nothing at this point, and a missing msg throws into
                                // the catch.
                                String msg = json.getString("msg");
                                switch (msg) {
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                        break;
                                }
                            }

                            // Runs for every reply carrying msg, whatever the branch above did, so
                            // a coded error gets both the snackbar and this call.
                            if (json.has("msg")) {
                                AppUtils.showUpdateError(context, json.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Transport failures get one long toast, and the list is left as it was.
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            // Catches failures while building or enqueueing the call, such as a null service; they
            // are only printed.
            e.printStackTrace();
        }
    }

    /**
     * Sends a new complaint as multipart form data: the serial, each postData entry as a text part
     * under its own key, and the file at filepath when one is given. On success it shows the new
     * complaint's urn.
     */
    public void createComplaint(Map<String, String> postData, String filepath){
        try{
            progressDialog = AppUtils.showLoadingDialog(context);

            // A null serial is sent as an empty text part rather than left out.
            RequestBody paramSerial = RequestBody.create(MediaType.parse("text/plain"), (serial != null) ? serial : "");

            Map<String, RequestBody> map = new HashMap<>();

            // A null postData adds no extra fields; the empty map is still passed.
            if (postData != null) {
                for (String key : postData.keySet()) {
                    RequestBody partData = RequestBody.create(MediaType.parse("text/plain"), postData.get(key));
                    map.put(key, partData);
                }
            }

            // Stays null when there is no file; Retrofit skips a null @Part value, so the request
            // then carries no file part.
            MultipartBody.Part partFile = null;
            if (filepath != null) {
                File file = new File(filepath);
                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                // The part's file name is the text after the last slash, e.g.
                // "/sdcard/docs/scan.jpg" gives "scan.jpg"; a path with no slash gives lastIndexOf
                // -1, so substring(0) keeps the whole path.
                partFile = MultipartBody.Part.createFormData("file", filepath.substring(filepath.lastIndexOf("/") + 1), requestFile);
            }

            Call<CompressedData> call = service.createComplaint(paramSerial, map, partFile);

            call.enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (response.isSuccessful()) {
                        try {
                            String result = response.body().getData();
                            JSONObject json = new JSONObject(result);
                            int status = json.getInt("status");
                            // Here data is an object, not an array, and only its urn is read.
                            if (status > 0 && json.has("data")) {
                                JSONObject data = json.getJSONObject("data");
                                ArrayList<Map<String, String>> messages = new ArrayList<>();
                                Map<String, String> message = new HashMap<>();
                                message.put("urn", data.getString("urn"));
                                messages.add(message);
                                // The urn goes in a one-entry list of maps, passed to
                                // showDialogFragment with code 502.
                                AppUtils.showDialogFragment(context, 502, messages);
                            } else {
                                String msg = json.getString("msg");
                                // Unlike the load methods, any code not listed falls to the
                                // default and shows the login error text.
                                switch (msg) {
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                        break;
                                    case "error_server_validate":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_server_validate));
                                        break;
                                    default:
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                        break;
                                }
                            }

                            // As in loadComplaints, this runs after either branch whenever msg is
                            // present.
                            if (json.has("msg")) {
                                AppUtils.showUpdateError(context, json.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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
            // Failures before the call is enqueued, such as an unreadable file or a null service,
            // are only printed.
            e.printStackTrace();
        }
    }

    /**
     * Builds the thread for one complaint in listMessages: first an entry made from the complaint
     * itself, then one per message, then it fills the header and redraws. listMessages must be
     * empty on entry, because a first message without text overwrites index 0, which is expected
     * to hold the complaint entry.
     */
    public void loadComplaintMessages(final ComplaintMessagesActivity activity, final int complaintID, final ArrayList listMessages) {
        try{
            progressDialog = AppUtils.showLoadingDialog(context);

            // The complaint id is sent as a form field alongside the serial.
            Call<CompressedData> call = service.getComplaintMessages(serial, complaintID);

            call.enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (response.isSuccessful()) {
                        try {
                            String result = response.body().getData();
                            JSONObject json = new JSONObject(result);
                            int status = json.getInt("status");
                            if (status > 0 && json.has("data")) {
                                // Here data is an object holding the complaint fields and a
                                // messages array.
                                JSONObject complaint = json.getJSONObject("data");
                                JSONArray messages = complaint.getJSONArray("messages");
                                int length = messages.length();
                                String cause_type = complaint.getString("cause_type");
                                int resIndex = Integer.parseInt(cause_type);
                                // Same title rule as loadComplaints: free text for type "0";
                                // otherwise an array entry, with types above 7 clamped to 8.
                                String complaintTitle = cause_type.equals("0") ? complaint.getString("cause_data") : context.getResources().getStringArray(R.array.complaints_cause_types)[resIndex > 7 ? 8 : resIndex];
                                // For a free-text complaint the cause text also serves as the
                                // description, so the first entry repeats the title.
                                String description = complaint.getString(cause_type.equals("0") ? "cause_data" : "description");
                                Map<String, String> item = new HashMap<>();
                                item.put("user_id", complaint.getString("userID"));
                                // The complaint entry is always marked read and has no
                                // attachments.
                                item.put("is_read", "1");
                                item.put("message", description);
                                item.put("time", complaint.getString("time"));
                                item.put("attachments", "");
                                listMessages.add(item);
                                for (int i = 0; i < length; i++) {
                                    JSONObject message = messages.getJSONObject(i);
                                    String messageText = message.getString("message");
                                    Map<String, String> oneMessage = new HashMap<>();
                                    oneMessage.put("user_id", message.getString("userID"));
                                    oneMessage.put("is_read", message.getString("is_read"));
                                    // org.json returns the text "null" for a JSON null, so a first
                                    // message with no text borrows the complaint description;
                                    // every other message goes through nullToEmpty.
                                    oneMessage.put("message", ((i == 0) && messageText.equals("null")) ? description : AppUtils.nullToEmpty(messageText));
                                    oneMessage.put("time", message.getString("time"));
                                    // Attachment names are joined one per line; trim removes the
                                    // trailing newline.
                                    StringBuffer attachmentsList = new StringBuffer();
                                    JSONArray attachments = message.getJSONArray("attachments");
                                    for (int j = 0; j < attachments.length(); j ++) {
                                        JSONObject oneAttach = attachments.getJSONObject(j);
                                        attachmentsList.append(oneAttach.getString("name"));
                                        attachmentsList.append("\n");
                                    }
                                    oneMessage.put("attachments", attachmentsList.toString().trim());
                                    if (attachmentsList.length() > 0) {
                                        // Appends the names below the text, adding a newline only
                                        // when the text is non-empty. For example, "See file" with
                                        // a.png and b.pdf becomes "See file\na.png\nb.pdf", while
                                        // empty text gives "a.png\nb.pdf".
                                        oneMessage.put("message", String.format("%s%s%s", oneMessage.get("message"), !oneMessage.get("message").equals("") ? "\n" : "", oneMessage.get("attachments")));
                                    }

                                    // a first message without text replaces the complaint entry
                                    if ((i == 0) && messageText.equals("null")) {
                                        // The replacement keeps the message's own time and is_read
                                        // rather than the complaint's.
                                        listMessages.set(0, oneMessage);
                                    } else {
                                        listMessages.add(oneMessage);
                                    }
                                }
                                // The header is filled from the complaint's title, urn and time
                                // before the list is redrawn.
                                activity.setComplaintInfo(complaintTitle, complaint.getString("urn"), complaint.getString("time"));

                                activity.refreshList();
                            } else {
                                String msg = json.getString("msg");
                                // As in loadComplaints, only these two codes get a snackbar here.
                                switch (msg) {
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                        break;
                                }
                            }

                            // Runs whenever msg is present, after either branch.
                            if (json.has("msg")) {
                                AppUtils.showUpdateError(context, json.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // On a transport failure the list keeps whatever it held before.
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a reply to a complaint with the same multipart layout as createComplaint, sent to the
     * message endpoint; on success the screen reloads its messages. context must be a
     * ComplaintMessagesActivity, because the success path casts it; any other context throws
     * ClassCastException into the catch, which only prints it.
     */
    public void createComplaintMessage(Map<String, String> postData, String filepath){
        try{
            progressDialog = AppUtils.showLoadingDialog(context);

            RequestBody paramSerial = RequestBody.create(MediaType.parse("text/plain"), (serial != null) ? serial : "");

            Map<String, RequestBody> map = new HashMap<>();

            if (postData != null) {
                for (String key : postData.keySet()) {
                    RequestBody partData = RequestBody.create(MediaType.parse("text/plain"), postData.get(key));
                    map.put(key, partData);
                }
            }

            MultipartBody.Part partFile = null;
            if (filepath != null) {
                File file = new File(filepath);
                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                // The file name is taken after the last slash, as in createComplaint.
                partFile = MultipartBody.Part.createFormData("file", filepath.substring(filepath.lastIndexOf("/") + 1), requestFile);
            }

            Call<CompressedData> call = service.createComplaintMessage(paramSerial, map, partFile);

            call.enqueue(new Callback<CompressedData>() {
                @Override
                public void onResponse(Call<CompressedData> call, Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (response.isSuccessful()) {
                        try {
                            String result = response.body().getData();
                            JSONObject json = new JSONObject(result);
                            int status = json.getInt("status");
                            if (status > 0 && json.has("data")) {
                                JSONObject data = json.getJSONObject("data");

                                // The reload happens only when the reply carries the new message's
                                // id; a success without an id just closes the dialog.
                                if (data.has("id")) {
                                    ((ComplaintMessagesActivity) context).loadMessages();
                                }
                            } else {
                                String msg = json.getString("msg");
                                // error_server_validate has its own text; any other unlisted code
                                // shows the login error text.
                                switch (msg) {
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                        break;
                                    case "error_server_validate":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_server_validate));
                                        break;
                                    default:
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                        break;
                                }
                            }

                            // Runs whenever msg is present, after either branch.
                            if (json.has("msg")) {
                                AppUtils.showUpdateError(context, json.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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
