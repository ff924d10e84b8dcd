/*
 * Static helpers shared across the app: validation regexes and country-code lists, client status
 * checks on a server profile JSONObject, locale switching, content URI resolution and copying, and
 * UI helpers for toasts, snackbars, dialogs, activity launches and field highlighting. The field
 * checks highlightSpinner, highlightEditText, highlightField, updateHintColor and validateField
 * each paint or annotate a view and return 1 for an accepted value and 0 otherwise.
 * showDialogFragment maps an integer flag to a dialog fragment class and decides whether it can be
 * cancelled, and showUpdateError routes through it. The launch and dialog helpers cast the Context
 * to Activity or FragmentActivity, so callers must pass one. Public static fields such as
 * sessionKey and the country, region and city caches are process-wide state shared by every
 * caller.
 */
package com.fentenix.fiboforexdrive.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.LookupTables;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.dialogs.AccountOpenDialog;
import com.fentenix.fiboforexdrive.dialogs.AppDialogFragment;
import com.fentenix.fiboforexdrive.dialogs.ComplaintsDialog;
import com.fentenix.fiboforexdrive.dialogs.IbDialog;
import com.fentenix.fiboforexdrive.dialogs.OpenMessageDialog;
import com.fentenix.fiboforexdrive.dialogs.PammOpenDialog;
import com.fentenix.fiboforexdrive.dialogs.PaymentDialogFragment;
import com.livechatinc.inappchat.ChatWindowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AppUtils {

    public static int maxInputLength = 32;
    public static int pageSize = 10;

    public static String emptyText = "";
    /**
     * Passes 6 to 15 characters made only of Latin letters and digits, with at least one digit and
     * one letter required by the two lookaheads: "abc123" passes, while "abcdef" and "abc_12"
     * fail.
     */
    public static String passwordPattern = "^(?=.*\\d)(?=.*[A-Za-z])[A-Za-z0-9]{6,15}$";
    public static String emailPattern = "^[a-zA-Z0-9!#$%&'*+\\/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+\\/=?^_`{|}~-]+)*@" +
            "(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?$";
    public static String namePattern = "^[a-zA-Z -]+$";
    /**
     * Matches any string holding at least one character that is not a Latin letter or space.
     * "Anne-Marie" therefore matches because of its hyphen, even though namePattern accepts it
     * too.
     */
    public static String nonLatinPattern = "^.*[^a-zA-Z ]+.*$";
    /**
     * Uses the same character set as addressPattern plus the range А-я. validateField picks this
     * pattern when languageCode is "ru".
     */
    public static String addressPatternRu = "^[0-9А-яA-Za-z \\#\\/\\-\\.\\,\\\\]+$";
    public static String addressPattern = "^[0-9A-Za-z \\#\\/\\-\\.\\,\\\\]+$";

    /**
     * Both fields are read once from the default locale when the class loads. setAppLocale changes
     * Locale's default but does not update them.
     */
    public static String languageCode = Locale.getDefault().getLanguage();
    public static String systemLanguage = Locale.getDefault().getLanguage();

    public static boolean isDebugFlag;

    public static String sessionKey = "";

    /**
     * These are plain HashMaps held in static fields, so their entries live for the whole process
     * and every caller sees them.
     */
    public static Map<String, JSONObject> countryCache = new HashMap<>();
    public static Map<String, JSONObject> regionCache = new HashMap<>();
    public static Map<String, JSONObject> cityCache = new HashMap<>();

    public static String[] potentialGroupCountryCodes =
            {"247", "244", "252", "299", "323", "329", "379", "999999", "9999998", "351", "423", "407", "418", "415"};
    /**
     * checkStatusFlag merges the A, B, sea, cny and africa lists, 34 codes in all, for both the
     * registration fallback and is_deposit_zotapay. potentialGroupCountryCodes is not part of that
     * merge.
     */
    public static String[] usdCountryCodesA = {"272", "310", "392", "406"};
    public static String[] seaCountryCodes =
            {"243", "257", "271", "273", "277", "279", "286", "287", "304", "309", "349", "363", "370", "372", "373", "289", "422", "426"};
    public static String[] usdCountryCodesB = {"314", "427", "342", "409"};
    public static String[] cnyCountryCodes = {"260", "320", "419"};
    public static String[] africaCountryCodes = {"397", "365", "324", "301", "408"};


    //Check client status flags
    public static boolean checkStatusFlag(JSONObject response, String flag) {
        // Any exception is caught and leaves the result false, for example a JSON error, a null
        // response, or a null flag in the string switch. An unrecognised flag also gives false.
        boolean result = false;
        try {
            switch (flag) {

                case "is_confirm_registration":
                    // Registration counts as confirmed when the server sends "3". Failing that, it
                    // also counts as confirmed when the profile country is in the merged
                    // country-code list.
                    if (response.has("confirm_registration") && response.getString("confirm_registration").equals("3")) {
                        result = true;
                    } else if (flag.equals("is_confirm_registration")) {
                        // The list is rebuilt on every call, and contains makes a linear string
                        // comparison over it.
                        List<String> baseList = new ArrayList<String>();
                        Collections.addAll(baseList, usdCountryCodesA);
                        Collections.addAll(baseList, usdCountryCodesB);
                        Collections.addAll(baseList, seaCountryCodes);
                        Collections.addAll(baseList, cnyCountryCodes);
                        Collections.addAll(baseList, africaCountryCodes);

                        if (response.has("country") && baseList.contains(response.getString("country"))) {
                            result = true;
                        }
                    }
                    break;

                case "is_potential_client":
                    // groupID is read as a string and compared with equals against the
                    // LookupTables array entries.
                    if (response.has("groupID") && Arrays.asList(LookupTables.potentialClientGroupIds).contains(response.getString("groupID"))) {
                        result = true;
                    }
                    break;

                case "is_client":
                    if (response.has("groupID") && Arrays.asList(LookupTables.clientGroupIds).contains(response.getString("groupID"))) {
                        result = true;
                    }
                    break;

                case "is_client_filled_anket":
                    if (response.has("groupID") && Arrays.asList(LookupTables.questionnaireGroupIds).contains(response.getString("groupID"))) {
                        result = true;
                    }
                    break;

                case "is_confirm_email":
                    // Email counts as confirmed only when activation_code reads exactly "null". An
                    // absent key leaves it unconfirmed.
                    if (response.has("activation_code") && response.getString("activation_code").equals("null")) {
                        result = true;
                    }
                    break;

                case "is_confirm_phone":
                    if (response.has("confirm_phone") && response.getString("confirm_phone").equals("1")) {
                        result = true;
                    }
                    break;

                case "is_confirm_personality":
                    if (response.has("confirm_personality") && response.getString("confirm_personality").equals("3")) {
                        result = true;
                    }
                    break;

                case "is_deposit_yandex":
                case "is_deposit_qiwi":
                    // The server marks the deposit methods it offers this user, e.g.
                    // "deposit_qiwi":"1".
                    String method = flag.substring(3);
                    if (response.has(method) && response.getString(method).equals("1")) {
                        result = true;
                    }
                    break;

                case "is_blacklist_country":
                    // The server marks a profile whose country the broker does not serve.
                    if (response.has("blacklist_country") && response.getString("blacklist_country").equals("1")) {
                        result = true;
                    }
                    break;

                case "is_deposit_zotapay":
                    // This uses the same merged list as the registration fallback: a profile
                    // country in any of the five lists enables this deposit method.
                    List<String> depositList = new ArrayList<String>();
                    Collections.addAll(depositList, usdCountryCodesA);
                    Collections.addAll(depositList, usdCountryCodesB);
                    Collections.addAll(depositList, seaCountryCodes);
                    Collections.addAll(depositList, cnyCountryCodes);
                    Collections.addAll(depositList, africaCountryCodes);

                    if (response.has("country") && depositList.contains(response.getString("country"))) {
                        result = true;
                    }
                    break;

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return result;
    }

    //Change application language
    public static boolean setAppLocale(Context context, String localeCode) {
        boolean result = true;
        try {
            // Sets the JVM default locale and then updates the Resources of the given context.
            // False is returned if any step throws.
            Locale loc = new Locale(localeCode);
            Locale.setDefault(loc);
            // A fresh Configuration carries only the locale here. API 17 and later use setLocale,
            // and older releases set the public locale field.
            Configuration config = new Configuration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(loc);
            } else {
                config.locale = loc;
            }
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        } catch (Exception e) {

            result = false;
            e.printStackTrace();
        }
        return result;
    }

    //Get device identifier
    public static String getDeviceId(Context context) {
        String result = null;
        // Returns null when READ_PHONE_STATE is not granted, and otherwise the value
        // TelephonyManager reports.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            result = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        return result;
    }

    //Show update error dialog or toast
    public static void showUpdateError(Context context, String errorSignificance) {
        // Any other significance string does nothing. The must-update case opens flag 2, which
        // showDialogFragment routes to AppDialogFragment and leaves cancelable.
        switch (errorSignificance) {

            case "error_must_update_app":
                showDialogFragment(context, 2, null);
                break;

            case "error_need_update_app":
                showToast(context, context.getResources().getString(R.string.alert_error_need_update_app),
                        Toast.LENGTH_LONG, 0, 0);
                break;
        }
    }

    //Get file Extension
    public static String getFileExtension(Context context, Uri uri) {
        String result;
        // Content URIs are resolved through their MIME type, so image/png gives png; the result is
        // null for a type MimeTypeMap does not know. Other URIs take the extension from their path
        // text. getScheme must not be null here.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            result = mime.getExtensionFromMimeType(cr.getType(uri));
        } else {
            result = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
        return result;
    }

    //Get file Path
    public static String getFilePath(Context context, Uri uri) {
        String path;
        // Only the DATA column is read; ORIENTATION is requested alongside it.
        String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
        Cursor cursor = null;
        try {
            // Document URIs carry an id such as "image:42". The part after the colon is looked up
            // by _ID in the image store, internal or external depending on whether the path
            // contains "internal".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                Uri contentUri;
                String selection;
                String[] selectionArgs;
                // A non-numeric id leaves cursor null, and a missing part after the colon throws.
                // In both cases the catch below falls back to uri.getPath().
                if (isNumeric(split[1])) {
                    if (uri.getPath().contains("internal")) {
                        contentUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                    } else {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                    selection = MediaStore.Images.Media._ID + "=?";
                    selectionArgs = new String[]{split[1]};
                    CursorLoader loader = new CursorLoader(context, contentUri, filePathColumn, selection, selectionArgs, null);
                    // loadInBackground runs the query synchronously on the calling thread.
                    cursor = loader.loadInBackground();
                }
            } else {
                // Non-document URIs are queried directly for the DATA column.
                cursor = new CursorLoader(context, uri, filePathColumn, null, null, null).loadInBackground();
            }

            // An empty cursor makes getString throw, which also ends in the uri.getPath()
            // fallback. The finally block closes whichever cursor was opened.
            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            cursor.moveToFirst();
            path = cursor.getString(columnIndex);
        } catch (Exception e) {
            path = uri.getPath();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    //Show Toast
    public static void showToast(Context ctx, CharSequence text, int duration, int x, int y) {
        // The toast is centred on screen, with x and y shifting it from the centre in pixels.
        Toast toast = Toast.makeText(ctx, text, duration);
        toast.setGravity(Gravity.CENTER, x , y);
        toast.show();
    }

    //Show error snack
    public static void showErrorSnackbar(Context ctx, FloatingActionButton button, String alertMessage) {
        // The snackbar is anchored to the button's view hierarchy; ctx is used only to resolve the
        // colours.
        Snackbar snackbar = Snackbar.make(button, alertMessage, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(ctx, R.color.tooltip_error));
        // Looks up the snackbar's message TextView so its text can be turned white on the error
        // background.
        TextView textView = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(ctx, R.color.white));
        snackbar.show();
    }

    //Show error snack with close button, dismissed after 5 seconds
    public static void showCloseSnackbar(final Context ctx, FloatingActionButton button, String alertMessage) {
        // Indefinite duration means only the Close action or the delayed dismiss below removes it.
        final Snackbar snackbar = Snackbar.make(button, alertMessage, Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(ctx, R.color.tooltip_error));
        TextView textView = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(ctx, R.color.white));
        snackbar.setActionTextColor(ContextCompat.getColor(ctx, R.color.white));
        snackbar.setAction(R.string.form_button_close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. The dismiss fires 5000 ms later even if Close was already tapped.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                snackbar.dismiss();
            }
        }, 5000);
    }

    //Show progress dialog
    public static ProgressDialog showLoadingDialog(Context ctx) {
        // The dialog is returned already showing, and the caller must dismiss it. Because it is
        // cancelable, the back key can also close it.
        ProgressDialog progressDialog = new ProgressDialog(ctx);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(ctx.getResources().getString(R.string.dialog_loading));
        progressDialog.setCancelable(true);
        progressDialog.show();

        return progressDialog;
    }

    //Show new DialogFragment
    public static void showDialogFragment(Context ctx, int flag, ArrayList args) {
        // Flags listed here become non-cancelable whichever fragment class they select. For
        // example, 102 opens AccountOpenDialog and 502 opens ComplaintsDialog, and neither can be
        // dismissed by back or by touching outside.
        int[] nonCancelableFlags = {3, 4, 9, 10, 102, 104, 502};
        int[] accountDialogs = {101, 102, 103, 104};
        int[] complaintsDialogs = {501, 502};
        int[] ibDialogs = {601, 602, 603, 605, 607, 609, 611};
        int[] messagesDialogs = {701};
        int[] pammDialogs = {801, 802};

        // Payment flags cover 201-206, 301-306 and 400-406. A flag found in none of the lists,
        // such as 2, falls through to AppDialogFragment.
        int[] paymentDialogs = {201, 202, 203, 204, 205, 206,
                301, 302, 303, 304, 305, 306,
                400, 401, 402, 403, 404, 405, 406};

        DialogFragment fragment;
        // Order matters: the payment, account, complaints, IB, messages and PAMM ranges are checked
        // before the generic dialog fallback.
        if (containsInt(flag, paymentDialogs)) {
            fragment = PaymentDialogFragment.newInstance(flag, args);
        } else if (containsInt(flag, accountDialogs)) {
            fragment = AccountOpenDialog.newInstance(flag, args);
        } else if (containsInt(flag, complaintsDialogs)) {
            fragment = ComplaintsDialog.newInstance(flag, args);
        } else if (containsInt(flag, ibDialogs)) {
            fragment = IbDialog.newInstance(flag, args);
        } else if (containsInt(flag, messagesDialogs)) {
            fragment = OpenMessageDialog.newInstance(flag, args);
        } else if (containsInt(flag, pammDialogs)) {
            fragment = PammOpenDialog.newInstance(flag, args);
        } else {
            fragment = AppDialogFragment.newInstance(flag, args);
        }
        if (containsInt(flag, nonCancelableFlags)) {
            fragment.setCancelable(false);
        }
        // ctx must be a FragmentActivity, or the cast throws ClassCastException. Every dialog is
        // shown with the tag "Dialog".
        fragment.show(((FragmentActivity) ctx).getSupportFragmentManager(), "Dialog");
    }

    //Start new activity
    public static void startActivityWithIntent(Context ctx, Intent intent) {
        ((Activity) ctx).startActivity(intent);
    }

    //Start new activity using transition animation
    public static void startActivityWithAnim(Context ctx, Intent intent) {
        // The animation call must follow the launch, because overridePendingTransition applies to
        // the transition just requested.
        startActivityWithIntent(ctx, intent);
        overrideSlideAnimation(ctx);
    }

    //Start activity for result using transition animation
    public static void startActivityForResultWithAnim(Context ctx, Intent intent, int requestCode) {
        ((Activity) ctx).startActivityForResult(intent, requestCode);
        // ctx must be an Activity; the result arrives in its onActivityResult under requestCode.
        overrideSlideAnimation(ctx);
    }

    //Call live chat
    public static void openLiveChat(Context ctx,  SharedPreferences settings) {

        // Builds the chat configuration from string resources and the stored user_name and
        // user_email, which are empty when absent, and passes it as intent extras. No slide
        // animation is applied here.
        Intent intent = new Intent(ctx, ChatWindowActivity.class);

        com.livechatinc.inappchat.ChatWindowConfiguration chatWindowConfiguration = new com.livechatinc.inappchat.ChatWindowConfiguration.Builder()
                .setLicenceNumber(ctx.getResources().getString(R.string.livechat_license_number))
                .setGroupId(ctx.getResources().getString(R.string.livechat_group_id))
                .setVisitorName(settings.getString("user_name", ""))
                .setVisitorEmail(settings.getString("user_email", ""))
                .build();

        intent.putExtras(chatWindowConfiguration.asBundle());

        startActivityWithIntent(ctx, intent);
    }

    //Show slide animation unless pre Honeycomb
    public static void overrideSlideAnimation(Context ctx) {
        // Pre-Honeycomb devices keep the default transition. ctx must be an Activity for the
        // override.
        if (!AppUtils.isPreHoneycomb()) {
            ((Activity) ctx).overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
        }
    }

    //Highlight spinner without selection
    public static int highlightSpinner(Context ctx, Spinner view, boolean isSelected) {
        // When isSelected is true the borderless gray drawables are used, otherwise the bordered
        // ones. Each pair has a normal and an alert variant.
        int normalBackground = R.drawable.edit_no_border_gray;
        int alertBackground = R.drawable.edit_alert_no_border_gray;
        if (!isSelected) {
            normalBackground = R.drawable.edit_normal_border;
            alertBackground = R.drawable.edit_alert_border;
        }
        int background = normalBackground;
        // Position 0, or no selection, counts as empty only when the item is null or equals this
        // fixed string. A real item at position 0 therefore keeps the normal background.
        if (view.getSelectedItemPosition() <= 0 && (view.getSelectedItem() == null ||
                view.getSelectedItem().equals("Выберите"))) {
            background = alertBackground;
        }
        // setBackground needs API 16, so older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(ctx, background));
        } else {
            view.setBackground(ContextCompat.getDrawable(ctx, background));
        }
        // Returns 1 when the normal drawable was applied and 0 when the alert one was.
        return background == normalBackground ? 1 : 0;
    }

    //Highlight empty editText
    public static int highlightEditText(Context ctx, EditText view, boolean isSelected) {
        int normalBackground = R.drawable.edit_no_border_gray;
        int alertBackground = R.drawable.edit_alert_no_border_gray;
        if (!isSelected) {
            normalBackground = R.drawable.edit_normal_border;
            alertBackground = R.drawable.edit_alert_border;
        }
        int background = normalBackground;
        // The text is not trimmed, so whitespace-only input counts as filled here.
        if (view.getText().toString().isEmpty()) {
            background = alertBackground;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(ctx, background));
        } else {
            view.setBackground(ContextCompat.getDrawable(ctx, background));
        }
        return background == normalBackground ? 1 : 0;
    }

    //Highlight editText, also when its text is filled but refused
    public static int highlightField(Context ctx, EditText view, boolean isSelected, boolean isRefused) {
        if (!isRefused) {
            return highlightEditText(ctx, view, isSelected);
        }
        // A refused value gets the alert drawable of the chosen set even when text is present, and
        // always reports 0.
        view.setBackground(ContextCompat.getDrawable(ctx, isSelected ? R.drawable.edit_alert_no_border_gray : R.drawable.edit_alert_border));
        return 0;
    }

    //Check hint on editText
    public static int updateHintColor(Context ctx, EditText view) {
        int color;
        // An empty field gets a red hint. The method returns 1 when the gray hint is applied.
        if (view.getText().toString().isEmpty()) {
            color = R.color.red_border;
        } else {
            color = R.color.gray_text;
        }
        view.setHintTextColor(ctx.getResources().getColor(color));
        return color == R.color.gray_text ? 1 : 0;
    }

    //Validate field
    public static int validateField(Context ctx, EditText edit, TextInputLayout inputLayout) {
        int msg = 0;
        int id = edit.getId();
        String fieldValue = edit.getText().toString();
        // Zip code fields may stay empty; every other field is rejected when it is blank after
        // trimming.
        if (id == R.id.edit_profile_location_zip_code || id == R.id.edit_profile_details_correspondence_zip_code) {
            //Skip check

        } else if (fieldValue.trim().isEmpty()) {
            msg = R.string.alert_empty_field;
        }
        // Only non-empty values reach the character check, so an empty zip code passes. A zip made
        // only of spaces also passes, since both address patterns allow spaces.
        if (msg == 0 && !fieldValue.isEmpty()) {
            switch (id) {
                case R.id.edit_profile_location_address:
                case R.id.edit_profile_details_correspondence_address:
                case R.id.edit_profile_location_zip_code:
                case R.id.edit_profile_details_correspondence_city_name:
                case R.id.edit_profile_details_correspondence_zip_code:
                case R.id.edit_profile_document_document_num:
                case R.id.edit_profile_document_document_issue:
                    // The pattern follows languageCode: with "ru" it also admits the А-я range.
                    if (!fieldValue.matches(languageCode.equals("ru") ? addressPatternRu : addressPattern)) {
                        // The stored "lang" preference chooses the message, using the system
                        // language when it is "default". With languageCode "en" and lang "ru", the
                        // alert_error_incorrect_characters_ru text is shown.
                        String lang = PreferenceManager.getDefaultSharedPreferences(ctx)
                                .getString("lang", "default");
                        if (lang.equals("default")) {
                            lang = Locale.getDefault().getLanguage();
                        }
                        if (!languageCode.equals("ru") && lang.equals("ru")) {
                            msg = R.string.alert_error_incorrect_characters_ru;
                        } else {
                            msg = R.string.alert_error_incorrect_characters;
                        }
                    }
                    break;

            }
        }
        // A message sets the error on the layout; a valid field disables the error, clearing any
        // earlier one. The method returns 1 for a valid field.
        if (msg > 0) {
            inputLayout.setError(ctx.getResources().getString(msg));
        } else {
            inputLayout.setErrorEnabled(false);
        }
        return msg == 0 ? 1 : 0;
    }

    //Convert String to MD5
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so for non-ASCII input the digest
            // depends on that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF avoids sign extension: byte -1 becomes "ff", and byte 10 gives
                // "a", padded to "0a". The 16 digest bytes therefore yield 32 lowercase hex
                // digits.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    //Check if array of ints contains int
    public static boolean containsInt(int arg, int[] array) {
        // A linear scan; an empty array gives false.
        boolean result = false;
        for (int i : array) {
            if (i == arg) {
                result = true;
                break;
            }
        }
        return result;
    }

    //Capitalize words in string
    public static String capitalizeWords(String string) {
        StringBuilder result = new StringBuilder();
        // Blank input returns an empty string.
        if (!string.trim().isEmpty()) {
            // Runs of spaces collapse before the split, so no token is empty and substring(0, 1)
            // cannot fail: "  jOHN   smith " becomes "John Smith". Only spaces are collapsed, not
            // other whitespace.
            String[] array = string.trim().replaceAll(" +", " ").split(" ");
            for (String s : array) {
                result.append(s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase()).append(" ");
            }
        }
        return result.toString().trim();
    }

    //Return empty string instead of "null" text
    public static String nullToEmpty(String arg) {
        String result = arg;
        // Only the literal text "null" is replaced. A Java null argument throws
        // NullPointerException.
        if (arg.equals("null")) {
            result = "";
        }
        return result;
    }

    //Copy Uri Resource to specified File Path
    public static boolean copyUriToFile(Context ctx, Uri src, String dst)
            throws IOException {
        // If the destination cannot be opened, the input stream is closed before the error is
        // passed on.
        InputStream in = ctx.getContentResolver().openInputStream(src);
        OutputStream out;
        try {
            out = new FileOutputStream(dst);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            // Copies in 4096-byte chunks until read returns -1. The finally block closes both
            // streams before true is returned.
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            // A failure during copying is printed and reported as false instead of being thrown.
            e.printStackTrace();
        } finally {
            out.close();
            in.close();
        }
        return false;
    }

    //Normalize email address
    public static String formatEmail(String email) {
        // Locale.US keeps lowercasing independent of the device locale, for example avoiding the
        // Turkish dotless i for "I".
        return email.trim().toLowerCase(Locale.US);
    }

    //Check String is a number
    public static boolean isNumeric(String string) {
        // Accepts an optional minus sign, digits and an optional fraction: "12" and "-3.5" pass,
        // while ".5", "1." and "+1" fail.
        return string != null && string.matches("-?\\d+(\\.\\d+)?");
    }

    //Is tablet
    public static boolean isTablet(Context ctx) {
        // Large and xlarge layouts both count as tablets.
        boolean xlarge = ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // The mask isolates the size bits of screenLayout, so small, normal and undefined sizes
        // give false.
        boolean large = ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    //Is external storage mounted
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    //Are permissions asked at run time
    public static boolean shouldCheckPermissions() {
        // API 23 introduced run-time permission requests.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    //Is pre honeycomb
    public static boolean isPreHoneycomb() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    }

    //Convert to pixels
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel instead of truncating: 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5 px, not 4.
        return (int) (dp * density + 0.5f);
    }

}
