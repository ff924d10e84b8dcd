/*
 * Sends account payment requests through a Retrofit PaymentService and turns each JSON reply into
 * screen actions. Every public method follows one pattern: it shows a loading dialog, enqueues an
 * asynchronous call that carries serial, dismisses the dialog in the callback, reads the
 * CompressedData body through inflate() as JSON text and branches on its integer status. A
 * positive status leads to the method's own success step. That step fills a caller's map or list,
 * opens WebViewActivity with a form body, updates cached login data or shows a confirmation
 * dialog. Otherwise listed msg codes become error snackbars. The context, fab, serial, preferences
 * and progressDialog fields are inherited from BaseApiHandler and shared by every request.
 */
package com.fentenix.fiboforexdrive.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.activities.DepositAccountActivity;
import com.fentenix.fiboforexdrive.activities.WebViewActivity;
import com.fentenix.fiboforexdrive.activities.WithdrawAccountActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each request stores its dialog in the inherited progressDialog field, and its callback later
 * dismisses whatever dialog that field refers to when the reply or failure arrives.
 */
public class AccountApiClient extends BaseApiHandler {

    /**
     * Built once in the constructor and used by every request method below; being protected,
     * subclasses see the same instance.
     */
    protected PaymentService service;

    /**
     * The base constructor runs first, so context, fab, serial and the other inherited fields are
     * set before the service is built. Retrofit's create returns a generated implementation of the
     * PaymentService interface whose methods return Call objects that are enqueued below.
     */
    public AccountApiClient(Context context, FloatingActionButton fab, retrofit2.Retrofit retrofit, String serial) {
        super(context, fab, retrofit, serial);
        try {
            // If service creation throws, service stays null. Every later request then throws,
            // and each method's outer catch swallows it.
            service = retrofit.create(PaymentService.class);
        }
        catch (Exception ex) {
            // Only the stack trace is printed; construction itself still completes and the object
            // is returned to the caller.
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the rates of the given service type and action, from one currency to the listed
     * ones, into rates, then continues the deposit or withdraw flow in the given activity.
     */
    public void loadCourses(final android.support.v7.app.AppCompatActivity activity, final HashMap<String, Double> rates, String type, String action, String fromCurrency, List<String> toCurrencies) {
        // The call is asynchronous: loadCourses returns right after enqueue, and rates is filled
        // later in onResponse. The map is therefore only complete once the callback reaches
        // launchPaymentActivity or submitWithdraw.
        try {
            // The dialog is kept in the inherited field so that both onResponse and onFailure can
            // reach it and close it.
            progressDialog = AppUtils.showLoadingDialog(context);
            // type, action, fromCurrency and toCurrencies are handed to getCourses unchanged
            // together with serial; nothing is checked here, so an empty or null list is passed
            // through as it is.
            service.getCourses(serial, type, action, fromCurrency, toCurrencies).enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call, retrofit2.Response<CompressedData> response) {
                    // The check skips dismiss when the dialog is no longer on screen, so dismiss
                    // only runs on a dialog that is still showing.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Retrofit reports success only for HTTP codes 200 to 299; any other code ends
                    // the request with the dialog closed and no message shown.
                    if (response.isSuccessful()) {
                        try {
                            // The inflated text must form a JSON object; malformed text makes the
                            // JSONObject constructor throw into the catch below, and then neither
                            // activity hook runs.
                            String json = response.body().inflate();
                            JSONObject object = new JSONObject(json);
                            // getInt throws when status is missing or not numeric, so such a reply
                            // also lands in the catch with no snackbar.
                            int status = object.getInt("status");
                            // A reply counts as success only when status is above zero and a data
                            // object exists; for example status 1 without data falls into the
                            // error branch and reads msg.
                            if (status > 0 && object.has("data")) {
                                JSONObject data = object.getJSONObject("data");
                                Iterator<String> keys = data.keys();
                                String key;
                                while (keys.hasNext()) {
                                    key = keys.next();
                                    // Each data key becomes one rate entry. The map is not cleared
                                    // first, so keys the server returns overwrite old values and
                                    // keys it omits keep earlier ones; getDouble throws on a
                                    // non-numeric value, leaving the map only partly filled.
                                    rates.put(key, data.getDouble(key));
                                }
                                // The deposit screen receives the rates exactly as the server sent
                                // them, without the BTC and ETH scaling that the withdraw branch
                                // applies.
                                if (activity instanceof DepositAccountActivity) {
                                    ((DepositAccountActivity)activity).launchPaymentActivity();
                                }
                                // The scaling runs after every server value has been copied into
                                // the shared rates map, and before submitWithdraw reads the
                                // map. Moving it after that call would pass unscaled values. For
                                // example, BTC 2.5 becomes 0.0025 and ETH 3.0 becomes 0.03.
                                if (activity instanceof WithdrawAccountActivity) {
                                    // Withdrawals use BTC and ETH values scaled down
                                    if (rates.containsKey("BTC")) {
                                        // The value is unboxed, divided as a double and boxed
                                        // again; the containsKey check above keeps get from
                                        // returning null here.
                                        rates.put("BTC", rates.get("BTC") / 1000);
                                    }

                                    // ETH is checked on its own, so a reply with BTC but no ETH
                                    // scales only BTC and adds no ETH entry.
                                    if (rates.containsKey("ETH")) {
                                        rates.put("ETH", rates.get("ETH") / 100);

                                    }
                                    ((WithdrawAccountActivity)activity).submitWithdraw();
                                }

                            } else {
                                // getString throws when msg is missing, so a failure reply without
                                // msg ends in the catch and shows nothing.
                                String msg = object.getString("msg");
                                // This switch has no default branch, so any other code shows no
                                // snackbar here; it still reaches showUpdateError below.
                                switch (msg) {
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                        break;
                                }
                            }
                            // This runs after both branches, so a reply with a msg reaches
                            // showUpdateError even on success, and a listed error code gets both
                            // its snackbar and this call.
                            if (object.has("msg")) {
                                AppUtils.showUpdateError(context, object.getString("msg"));
                            }
                        } catch (Exception e) {
                            // Parse errors and exceptions thrown by the activity hooks are only
                            // printed; the dialog was already dismissed above, so the user sees
                            // nothing more.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    // Retrofit calls this on network errors and when the body cannot be converted;
                    // the same network toast is shown whatever the throwable is.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        }
        catch (Exception ex) {
            // Catches exceptions thrown while starting the request, such as calling getCourses on
            // a null service.
            ex.printStackTrace();
        }
    }

    /**
     * Requests the list for the webmoney method with only serial, appends each returned value to
     * paymentMethods and, on the withdraw screen with webmoney selected, asks that screen to
     * request rates. The keys of the data object are dropped; only their string values are kept,
     * in the order the JSONObject iterator yields them.
     */
    public void loadPaymentMethods(final android.support.v7.app.AppCompatActivity activity, final List<String> paymentMethods) {
        try {
            // The dialog replaces whatever the inherited field held before, and the callbacks
            // below dismiss this one.
            progressDialog = AppUtils.showLoadingDialog(context);
            service.getWebmoneyPurses(serial).enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call, retrofit2.Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A non-2xx reply leaves paymentMethods untouched and skips the requestCourses
                    // step below as well.
                    if (response.isSuccessful()) {
                        try {
                            String json = response.body().inflate();
                            JSONObject object = new JSONObject(json);
                            int status = object.getInt("status");
                            // key is declared outside the branches because it is reused below to
                            // hold the withdraw method name.
                            String key;
                            if (status > 0 && object.has("data")) {
                                JSONObject data = object.getJSONObject("data");
                                Iterator<String> keys = data.keys();
                                while (keys.hasNext()) {
                                    key = keys.next();
                                    // The list is appended to, not replaced, so calling this twice
                                    // with the same list holds every value twice.
                                    paymentMethods.add(data.getString(key));
                                }
                            } else {
                                // As in loadCourses, a failure reply without msg throws here and
                                // also skips the withdraw step further down.
                                String msg = object.getString("msg");
                                switch (msg) {
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                        break;
                                }
                            }
                            // A msg field is passed to showUpdateError whether status was positive
                            // or not.
                            if (object.has("msg")) {
                                AppUtils.showUpdateError(context, object.getString("msg"));
                            }
                            // This step runs whether status was positive or not, as long as
                            // nothing above threw; after a failure reply it still calls
                            // requestCourses with whatever paymentMethods already held.
                            if (activity instanceof WithdrawAccountActivity) {
                                WithdrawAccountActivity activityWithdraw = (WithdrawAccountActivity)activity;
                                key = activityWithdraw.getWithdrawMethod();
                                // A null method name makes the switch throw a
                                // NullPointerException, which the catch prints; any value other
                                // than webmoney does nothing.
                                switch (key) {
                                    case "webmoney": {
                                        // Chains into the rates request, so for webmoney the list
                                        // above is filled before requestCourses runs.
                                        activityWithdraw.requestCourses();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a yandex payment and opens the returned payment page in WebViewActivity with the
     * server's fields as a form body.
     */
    public void createYandex(final Map<String, String> data) {
        // The given map is sent as the request fields together with serial; its keys and values
        // are not checked here.
        try {
            progressDialog = AppUtils.showLoadingDialog(context);
            service.createYandex(serial, data).enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call, retrofit2.Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (response.isSuccessful()) {
                        try {
                            String json = response.body().inflate();
                            JSONObject object = new JSONObject(json);
                            int status = object.getInt("status");
                            // data must be an object that holds a url field; every other field in
                            // it becomes part of the form body.
                            if (status > 0 && object.has("data")) {
                                JSONObject responseData = object.getJSONObject("data");
                                Iterator<String> keys = responseData.keys();
                                // The body is built as key=value pairs from every key of data, the
                                // url key included, and each pair is followed by an ampersand.
                                StringBuffer params = new StringBuffer();
                                String key;
                                while (keys.hasNext()) {
                                    key = keys.next();
                                    params.append(key);
                                    params.append("=");
                                    // Only values are URL-encoded as UTF-8; keys are appended raw.
                                    // For example sum with value 1 0 and id with value a&b give
                                    // sum=1+0&id=a%26b& (the pair order follows the key iterator).
                                    params.append(URLEncoder.encode(responseData.getString(key), "UTF-8"));
                                    params.append("&");
                                }
                                Intent intent = new Intent(context, WebViewActivity.class);
                                // getString throws when data has no url, and the catch then drops
                                // the payment without opening any screen.
                                intent.putExtra("url", responseData.getString("url"));
                                // The finished string keeps its trailing ampersand; an empty data
                                // object would give an empty body, but the url lookup above throws
                                // first.
                                intent.putExtra("data", params.toString());
                                // All five form-based payment methods in this class pass the same
                                // value 50 here.
                                AppUtils.startActivityForResultWithAnim(context, intent, 50);
                            } else {
                                String msg = object.getString("msg");
                                switch (msg) {
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                        break;
                                    default:
                                        // Unlike loadCourses and loadPaymentMethods, every failure
                                        // reply here shows a snackbar, with the login error text
                                        // for any code not listed.
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                }
                            }
                            // Success and failure both pass a present msg on, so a known error
                            // code yields its snackbar and then this call.
                            if (object.has("msg")) {
                                AppUtils.showUpdateError(context, object.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This works the same as createYandex, but for the raidopay payment.
     */
    public void createRaidopay(final Map<String, String> data) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);
            // Only the service method differs from createYandex; the same data map and serial are
            // sent.
            service.createRaidopay(serial, data).enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call, retrofit2.Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (response.isSuccessful()) {
                        try {
                            String json = response.body().inflate();
                            JSONObject object = new JSONObject(json);
                            int status = object.getInt("status");
                            if (status > 0 && object.has("data")) {
                                JSONObject responseData = object.getJSONObject("data");
                                Iterator<String> keys = responseData.keys();
                                StringBuffer params = new StringBuffer();
                                String key;
                                // Keys are not filtered, so any extra field the server adds to
                                // data is posted to the page as well.
                                while (keys.hasNext()) {
                                    key = keys.next();
                                    params.append(key);
                                    params.append("=");
                                    params.append(URLEncoder.encode(responseData.getString(key), "UTF-8"));
                                    params.append("&");
                                }
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("url", responseData.getString("url"));
                                intent.putExtra("data", params.toString());
                                // WebViewActivity receives the page address and the form body as
                                // string extras named url and data.
                                AppUtils.startActivityForResultWithAnim(context, intent, 50);
                            } else {
                                String msg = object.getString("msg");
                                switch (msg) {
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                        break;
                                    default:
                                        // Any code other than error_phone and error_auth falls
                                        // back to the login error text.
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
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
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This works the same as createYandex, but for the webmoney payment.
     */
    public void createWebmoney(final Map<String, String> data) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);
            // The map and serial go to createWebmoney, which is a separate call from the
            // getWebmoneyPurses list request in loadPaymentMethods.
            service.createWebmoney(serial, data).enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call, retrofit2.Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (response.isSuccessful()) {
                        try {
                            String json = response.body().inflate();
                            JSONObject object = new JSONObject(json);
                            int status = object.getInt("status");
                            if (status > 0 && object.has("data")) {
                                JSONObject responseData = object.getJSONObject("data");
                                Iterator<String> keys = responseData.keys();
                                StringBuffer params = new StringBuffer();
                                String key;
                                while (keys.hasNext()) {
                                    key = keys.next();
                                    params.append(key);
                                    params.append("=");
                                    // The URLEncoder overload that takes a charset name declares a
                                    // checked exception, which the generic catch below covers.
                                    params.append(URLEncoder.encode(responseData.getString(key), "UTF-8"));
                                    params.append("&");
                                }
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("url", responseData.getString("url"));
                                intent.putExtra("data", params.toString());
                                // The page is only opened when status is positive and data was
                                // present; the error branch below never starts an activity.
                                AppUtils.startActivityForResultWithAnim(context, intent, 50);
                            }
                            else {
                                String msg = object.getString("msg");
                                switch (msg) {
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                        break;
                                    default:
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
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
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests a blockchain payment, stores the returned address in the cached login JSON in
     * preferences, and then opens the deposit payment screen. Unlike the form-based methods it
     * opens no web page, and it has no javadoc alias of createYandex because its success step
     * differs.
     */
    public void createBlockchain(final Map<String, String> data) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);
            service.createBlockchain(serial, data).enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call, retrofit2.Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (response.isSuccessful()) {
                        try {
                            String json = response.body().inflate();
                            JSONObject object = new JSONObject(json);
                            int status = object.getInt("status");
                            if (status > 0 && object.has("data")) {
                                JSONObject responseData = object.getJSONObject("data");
                                // A missing or empty address ends the success path without a
                                // message: nothing is saved and no screen opens.
                                if (responseData.has("address") && !responseData.getString("address").isEmpty()) {
                                    // Put the received address into the cached login data
                                    String address = preferences.getString("user_login_data", null);
                                    // getString returns null when no login data is cached, and
                                    // then the address is neither saved nor followed by the
                                    // payment screen.
                                    if (address != null) {
                                        // The replace works on the raw text, not on parsed JSON:
                                        // it only matches that exact key with an empty value and
                                        // no spaces, so any other form leaves the text unchanged.
                                        // For example reg_blockchain_pay with an empty value and
                                        // address abc becomes reg_blockchain_pay with value abc.
                                        // The address is inserted without JSON escaping.
                                        address = address.replace("\"reg_blockchain_pay\":\"\"", "\"reg_blockchain_pay\":\"" + responseData.
                                                getString("address") + "\"");
                                        SharedPreferences.Editor ed = preferences.edit();
                                        ed.putString("user_login_data", address);
                                        // commit writes synchronously, so the updated login data
                                        // is stored before the payment screen is launched next,
                                        // even when replace changed nothing. That launch casts
                                        // context to DepositAccountActivity; any other context
                                        // throws a ClassCastException into the catch below, after
                                        // the save.
                                        ed.commit();
                                        ((DepositAccountActivity)context).launchPaymentActivity();
                                    }
                                }
                            } else {
                                String msg = object.getString("msg");
                                switch (msg) {
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                        break;
                                    default:
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                }
                            }
                            // On success without an address a present msg is still shown through
                            // showUpdateError.
                            if (object.has("msg")) {
                                AppUtils.showUpdateError(context, object.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This works the same as createYandex, but for the qiwi payment.
     */
    public void createQiwi(final Map<String, String> data) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);
            // Same pattern as createYandex, with the map sent to createQiwi together with serial.
            service.createQiwi(serial, data).enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call, retrofit2.Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (response.isSuccessful()) {
                        try {
                            String json = response.body().inflate();
                            JSONObject object = new JSONObject(json);
                            int status = object.getInt("status");
                            if (status > 0 && object.has("data")) {
                                JSONObject responseData = object.getJSONObject("data");
                                Iterator<String> keys = responseData.keys();
                                StringBuffer params = new StringBuffer();
                                String key;
                                while (keys.hasNext()) {
                                    key = keys.next();
                                    params.append(key);
                                    params.append("=");
                                    // Each value is encoded on its own, so ampersands and equals
                                    // signs inside a value cannot split the pair.
                                    params.append(URLEncoder.encode(responseData.getString(key), "UTF-8"));
                                    params.append("&");
                                }
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("url", responseData.getString("url"));
                                intent.putExtra("data", params.toString());
                                // The web page opens only after the whole body is built; an
                                // exception while encoding any value stops before the Intent is
                                // created.
                                AppUtils.startActivityForResultWithAnim(context, intent, 50);
                            }
                            else {
                                String msg = object.getString("msg");
                                switch (msg) {
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                        break;
                                    default:
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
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
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This works the same as createYandex, but for the zotapay payment.
     */
    public void createZotapay(final Map<String, String> data) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);
            // Same pattern as createYandex, with the map sent to createZotapay together with
            // serial.
            service.createZotapay(serial, data).enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call, retrofit2.Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (response.isSuccessful()) {
                        try {
                            String json = response.body().inflate();
                            JSONObject object = new JSONObject(json);
                            int status = object.getInt("status");
                            if (status > 0 && object.has("data")) {
                                JSONObject responseData = object.getJSONObject("data");
                                Iterator<String> keys = responseData.keys();
                                StringBuffer params = new StringBuffer();
                                String key;
                                while (keys.hasNext()) {
                                    key = keys.next();
                                    params.append(key);
                                    params.append("=");
                                    params.append(URLEncoder.encode(responseData.getString(key), "UTF-8"));
                                    params.append("&");
                                }
                                // The url value is both the page address here and one of the
                                // encoded pairs in the body built above.
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("url", responseData.getString("url"));
                                intent.putExtra("data", params.toString());
                                AppUtils.startActivityForResultWithAnim(context, intent, 50);
                            }
                            else {
                                String msg = object.getString("msg");
                                switch (msg) {
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                        break;
                                    default:
                                        // The default branch also catches codes such as
                                        // error_sms_code, which only createWithdraw tells apart.
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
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
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Like every method here, a failed request shows only the generic network
                    // toast and leaves nothing else to retry.
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Submits a withdrawal with the given fields and, on a positive status, shows dialog 400 with
     * the withdraw method. Unlike the other create methods it needs no data object in the reply,
     * and it reads the method name from context, which must be a WithdrawAccountActivity.
     */
    public void createWithdraw(final Map<String, String> data) {
        try {
            progressDialog = AppUtils.showLoadingDialog(context);
            service.createWithdraw(serial, data).enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call, retrofit2.Response<CompressedData> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (response.isSuccessful()) {
                        try {
                            String json = response.body().inflate();
                            JSONObject object = new JSONObject(json);
                            int status = object.getInt("status");
                            // Only status decides success here; a reply with status 1 and no data
                            // still shows the dialog.
                            if (status > 0) {
                                // The raw list holds exactly two entries, the withdraw method name
                                // and a null second entry. A context of any other type throws a
                                // ClassCastException that the catch prints, so no dialog appears.
                                ArrayList params = new ArrayList<>();
                                params.add(((WithdrawAccountActivity)context).getWithdrawMethod());
                                params.add(null);
                                // The number 400 and the two-entry list are passed to
                                // showDialogFragment unchanged.
                                AppUtils.showDialogFragment(context, 400, params);
                            }
                            else {
                                String msg = object.getString("msg");
                                switch (msg) {
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_imei_error));
                                        break;
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_http_auth));
                                        break;
                                    // Both SMS codes share one message, so the user sees the same
                                    // text for a bad parameter and a wrong code.
                                    case "error_sms_params":
                                    case "error_sms_code":
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_sms_code));
                                        break;
                                    default:
                                        AppUtils.showErrorSnackbar(context, fab, context.getResources().getString(R.string.alert_error_login));
                                }
                            }
                            // As in the other methods, a present msg is shown whether or not the
                            // withdrawal succeeded.
                            if (object.has("msg")) {
                                AppUtils.showUpdateError(context, object.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The withdrawal state is unknown to the user here; only the network toast is
                    // shown, with no dialog and no snackbar.
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
