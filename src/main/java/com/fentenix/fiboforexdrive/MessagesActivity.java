/*
 * Shows the user's message threads in a list, lets them filter the list by status, opens a chosen
 * thread, and sends new messages with an optional file attachment. onResume reads the serial and
 * calls loadMessages, which gives MessageRequest a fresh messages list, and refreshList binds that
 * list to the ListView with its header and footer. A picked file goes from openFilePicker through
 * onActivityResult into createAttachmentFile and copyUriToFile, and its path waits in
 * attachmentPath until createMessage sends it. The shouldLoad flag lets a returning child activity
 * skip one reload, and storageGranted is set by the permissionCheck runnable, which onStart and
 * checkStorageAccess post to the handler.
 */
package com.fentenix.fiboforexdrive;

import com.fentenix.fiboforexdrive.helpers.AppUtils;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.activities.MessageMessagesActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;

import com.fentenix.fiboforexdrive.dialogs.OpenMessageDialog;

import android.support.v4.content.ContextCompat;

import com.fentenix.fiboforexdrive.account.MessageRequest;

public class MessagesActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public SharedPreferences preferences;
    public TelephonyManager telephonyManager;
    public Retrofit retrofit;
    public FloatingActionButton fab;
    public ListView listView;

    /**
     * Rows for the list, keyed by "id", "for_is_read", "user_id", "date" and "message".
     * loadMessages replaces this list on each load, and refreshList must not run before it has
     * been assigned.
     */
    public ArrayList<Map<String, String>> messages;

    public Button openButton;
    public Button filterButton;
    public Button nonTradingButton;
    public Button innerCoursesButton;
    public Button phoneButton;
    public Button chatButton;

    /**
     * Passed to every MessageRequest this activity creates. It is set in onResume, so it is null
     * until the first resume.
     */
    public String serial;
    /**
     * Cleared only by result code 102 for request codes 48 and 52, so the onResume that follows
     * that result skips one reload.
     */
    public boolean shouldLoad = true;

    /**
     * Created with the activity, so it runs permissionCheck on that thread. onDestroy removes any
     * pending run.
     */
    public Handler handler = new Handler();

    /**
     * Only set to true by permissionCheck; while false, attachments go to
     * internal app storage and createMessage-related flows warn the user.
     */
    public boolean storageGranted = false;
    /**
     * Absolute path of the file that the next createMessage call attaches, or null for none.
     * createAttachmentFile sets it, and it is cleared after a send, at the start of each
     * createAttachmentFile call, and when handling a picked file fails.
     */
    public String attachmentPath;
    /**
     * Shown by openFilePicker and dismissed by onActivityResult for any request code.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        // All setup shares one try block, so an exception skips the remaining steps and leaves the
        // later fields null.
        try {
            // Toolbar
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Set title for this activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.menu_nav_messages);

            // Floating action button.
            fab = (FloatingActionButton) findViewById(R.id.fab);

            // List
            listView = (ListView) findViewById(R.id.list_messages);

            // Buttons
            openButton = (Button)findViewById(R.id.button_messages_open);
            filterButton = (Button)findViewById(R.id.button_messages_filter);
            nonTradingButton = (Button)findViewById(R.id.button_real_accounts_nontrading);
            innerCoursesButton = (Button)findViewById(R.id.button_real_accounts_innercourses);
            phoneButton = (Button)findViewById(R.id.button_real_accounts_phone);
            chatButton = (Button)findViewById(R.id.button_real_accounts_chat);

            // OnItemClick listener.
            listView.setOnItemClickListener(this);

            // OnClick listeners.
            openButton.setOnClickListener(this);
            filterButton.setOnClickListener(this);
            nonTradingButton.setOnClickListener(this);
            innerCoursesButton.setOnClickListener(this);
            phoneButton.setOnClickListener(this);
            chatButton.setOnClickListener(this);

            // Context menu.
            filterButton.setOnCreateContextMenuListener(this);

            // Load preferences.
            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Phone number manager.
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Reference to the API object.
            retrofit = ((AppApplication) this.getApplication()).getRetrofit();

            // Underline texts of applicable TextView.
            filterButton.setPaintFlags(filterButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            nonTradingButton.setPaintFlags(nonTradingButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            innerCoursesButton.setPaintFlags(innerCoursesButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            phoneButton.setPaintFlags(phoneButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            chatButton.setPaintFlags(chatButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a permission check that is still queued so it cannot run after the activity is
        // destroyed.
        handler.removeCallbacks(permissionCheck);
    }

    /**
     * Returns the flag as it is now. When access is missing, it shows an error and queues one new
     * permissionCheck two seconds later, removing any queued one first, so the caller still gets
     * false on this call.
     */
    public boolean checkStorageAccess() {
        if (!storageGranted) {
            AppUtils.showErrorSnackbar(this, fab, getResources().getString(R.string.alert_disable_storage));

            handler.removeCallbacks(permissionCheck);
            handler.postDelayed(permissionCheck, 2000);
        }

        return storageGranted;
    }

    /**
     * Grants the flag when write access is already held; otherwise asks for it with request code
     * 10. Systems without runtime permissions hold it from the install, so the flag is granted.
     */
    public Runnable permissionCheck = new Runnable()
    {
        @Override
        public void run() {
            if (AppUtils.shouldCheckPermissions()) {
                if (ContextCompat.checkSelfPermission(MessagesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    storageGranted = true;
                } else {
                    // The request does not change the flag. storageGranted becomes true only on a
                    // later run, once checkSelfPermission reports the grant.
                    ActivityCompat.requestPermissions(MessagesActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                }
            } else {
                storageGranted = true;
            }
        }
    };

    public void createMessage(Map<String, String> params) {
        try {
            if (AppUtils.isDebugFlag) {
                Log.i("createMessage params", params + "");
            }

            // Validation and creation of the message.
            if (attachmentPath != null) {
                // The limit is 11 * 1048576 = 11534336 bytes, so a file of 11534337 bytes is
                // refused, as is a path whose file no longer exists. On refusal the method returns
                // before sending and keeps attachmentPath.
                File attachmentFile = new File(attachmentPath);

                // A file larger than 11 MiB is refused.
                if (!attachmentFile.exists() || attachmentFile.length() > 11 * 1048576L) {
                    AppUtils.showErrorSnackbar(this, fab, getResources().getString(R.string.alert_error_file_size));
                    return;
                }
            }

            // The path is cleared only after sendMessage returns. If it throws, the catch below
            // keeps the path for the next attempt.
            new MessageRequest(this, fab, retrofit, serial).sendMessage(params, attachmentPath);
            attachmentPath = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty params map loads without a filter. onContextItemSelected adds "params[status]" to
     * narrow the list. Each load hands a new list to MessageRequest together with this activity.
     */
    public void loadMessages(Map<String, String> params) {
        try {
            if (shouldLoad) {
                messages = new ArrayList<Map<String, String>>();

                new MessageRequest(this, fab, retrofit, serial).loadMessages(this, params, messages);
            }
            // A skipped reload is skipped once; later resumes and filters load again.
            shouldLoad = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both are inflated from the same header layout on the first refresh that has messages. They
     * are then reused, removed and added again on later refreshes.
     */
    public View headerView;
    public View footerView;

    /**
     * Shows the current messages, or an empty list with no header or footer. Each view id in the
     * int array receives the value of the key at the same index in the String array.
     */
    public void refreshList() {
        if (!messages.isEmpty()) {
            SimpleAdapter adapter = new SimpleAdapter(
                this,
                messages,
                R.layout.list_messages_item,
                new String[]{"id", "for_is_read", "user_id", "date", "message"},
                new int[]{R.id.layout_messages_item, R.id.image_messages_item_is_read, R.id.text_messages_item_title, R.id.text_messages_item_date, R.id.text_messages_item_message}
            );
            // SimpleAdapter binds a row's views in the order of the view id array: layout, icon,
            // title, date, then message. The icon case therefore sets closed before the three text
            // cases of the same row read it.
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

                // Shared by all rows. Each row's icon step overwrites it before that row's text
                // views use it.
                public boolean closed;

                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    try {
                        switch (view.getId()) {
                            case R.id.layout_messages_item:
                                LinearLayout layout = (LinearLayout) view;
                                // The row's tag holds the message id, which onItemClick parses to
                                // open the thread.
                                layout.setTag(data);
                                return true;
                            case R.id.image_messages_item_is_read:
                                ImageView imageView = (ImageView) view;
                                // The value must hold two words separated by a space. For "0
                                // closed", closed is true and the green lock icon is shown. For "1
                                // open", the plain icon is shown. A value with no space throws
                                // here, and the method then returns false.
                                String[] arrayData = data.toString().split(" ");
                                closed = arrayData[1].equals("closed");

                                if (arrayData[0].equals("0")) {
                                    imageView.setImageResource(closed ? R.drawable.ic_messages_email_lock_green : R.drawable.ic_messages_email_green);
                                } else {
                                    imageView.setImageResource(closed ? R.drawable.ic_messages_email_lock : R.drawable.ic_messages_email);
                                }
                                return true;
                            case R.id.text_messages_item_date:
                                TextView textViewDate = (TextView) view;
                                textViewDate.setTextColor(ContextCompat.getColor(MessagesActivity.this, closed ? R.color.messages_closed_date : R.color.white));
                                textViewDate.setText(data.toString());
                                return true;
                            case R.id.text_messages_item_message:
                                TextView textViewMessage = (TextView) view;
                                textViewMessage.setTextColor(ContextCompat.getColor(MessagesActivity.this, closed ? R.color.messages_closed_isread : R.color.white));
                                textViewMessage.setText(data.toString());
                                return true;
                            case R.id.text_messages_item_title:
                                TextView textViewTitle = (TextView) view;
                                textViewTitle.setTextColor(ContextCompat.getColor(MessagesActivity.this, closed ? R.color.messages_closed_title : R.color.white));

                                // Rows whose user_id matches the stored one show the stored
                                // user_name, or the nav header title if none is stored. Every
                                // other row shows the department label.
                                if (data.equals(preferences.getString("user_id", ""))) {
                                    textViewTitle.setText(preferences.getString("user_name", getResources().getString(R.string.nav_header_title)));
                                } else{
                                    textViewTitle.setText(getResources().getString(R.string.text_messages_departament_client));
                                }

                                return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Returning false for views that no case handles, or after an exception,
                    // leaves the binding to SimpleAdapter's own rules.
                    return false;
                }
            });

            // Insert head.
            if (listView.getHeaderViewsCount() > 0) {
                listView.removeHeaderView(headerView);
                listView.removeFooterView(footerView);
            } else {
                headerView = getLayoutInflater().inflate(R.layout.list_messages_header, null);
                footerView = getLayoutInflater().inflate(R.layout.list_messages_header, null);
            }

            // Passing false makes the header and footer unselectable. Clicks on them then do not
            // reach onItemClick, which expects a tagged row layout.
            listView.addHeaderView(headerView, null, false);
            listView.addFooterView(footerView, null, false);

            // Refresh list of messages.
            listView.setAdapter(adapter);
        } else {
            // Set on message empty.
            listView.removeHeaderView(headerView);
            listView.removeFooterView(footerView);
            listView.setAdapter(null);
        }
    }

    /**
     * Opens a chooser limited to the listed MIME types, and the result comes back to
     * onActivityResult with request code 14. Because setType allows every type, EXTRA_MIME_TYPES
     * is what narrows the choice.
     */
    public void openFilePicker() {
        progressDialog = AppUtils.showLoadingDialog(this);

        // File picker.
        Intent attachment = new Intent(Intent.ACTION_GET_CONTENT);

        attachment.addCategory(Intent.CATEGORY_OPENABLE);
        attachment.setType("*/*");
        String[] mimeTypes = {
                "image/*",
                "application/zip",
                "application/pdf",
                "application/rar",
                "application/gzip",
                "text/plain",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        };

        attachment.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        startActivityForResult(Intent.createChooser(attachment, getResources().getString(R.string.dialog_select_image_choose)), 14);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu. This adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Request code 28 falls into the default case of onActivityResult, where result code
            // 100 closes this activity too.
            AppUtils.startActivityForResultWithAnim(this, new Intent(this, SettingsActivity.class), 28);
            return true;
        }

        if (id == R.id.action_exit) {
            // Exit from the application.
            AppUtils.showDialogFragment(this, 1, null);
            return true;
        }

        if (id == android.R.id.home) {
            // There is no return here, so the selection still reaches the superclass, and its
            // result is returned.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.overrideSlideAnimation(this);
    }

    /**
     * Request code 14 copies a picked file into a new local attachment. Codes 48 and 52 with
     * result 102 skip the next reload. Any other code passes result 100 upward and finishes. The
     * progress dialog is dismissed in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            switch (requestCode) {
                case 14:
                    // Proceed with the selected file.
                    if (resultCode == RESULT_OK) {
                        Uri selectedFileUri = data.getData();

                        if (!Uri.EMPTY.equals(selectedFileUri)) {
                            // As a side effect, createAttachmentFile sets attachmentPath, and
                            // copyUriToFile writes into that path. An extension of "pdf" gives a
                            // file whose name ends in ".pdf".
                            File attachmentFile = createAttachmentFile("." + AppUtils.getFileExtension(this, selectedFileUri));

                            if (attachmentFile != null) {
                                // Write file to local disk.
                                AppUtils.copyUriToFile(this, selectedFileUri, attachmentPath);

                                // If the compose dialog is open under the tag "Dialog", its
                                // attachment label shows the new file's name.
                                Fragment fragment = getSupportFragmentManager().findFragmentByTag("Dialog");

                                if (fragment instanceof OpenMessageDialog) {
                                    TextView messageAttachment = (TextView) ((OpenMessageDialog)fragment).getDialogView().findViewById(R.id.text_messages_open_attach);
                                    messageAttachment.setText(getResources().getString(R.string.form_field_file) + " " + attachmentFile.getName());
                                    messageAttachment.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    break;
                case 48:
                case 52:
                    // Skip reloading the list of messages.
                    if (resultCode == 102) {
                        shouldLoad = false;
                    }
                    break;
                default:
                    // Exit from the application with finishing all activities.
                    if (resultCode == 100) {
                        setResult(100);
                        finish();
                    }
                    break;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A file that could not be copied is not sent, and the dialog closes.
            attachmentPath = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The serial is read again on each resume, so requests use the current login.
            serial = AppUtils.getDeviceId(this);
            // An empty map means this reload has no status filter.
            loadMessages(new HashMap<String, String>());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        handler.removeCallbacks(permissionCheck);
        // Replaces any queued check, so only one check is pending, and it runs 100 ms after each
        // start.
        handler.postDelayed(permissionCheck, 100);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        // Show context menu for the filter button.
        getMenuInflater().inflate(R.menu.messages_filter_context, contextMenu);
    }

    /**
     * Each choice sets the button label and reloads, "all" with no status parameter and the others
     * with "closed" or "open". loadMessages resets shouldLoad, so a filter choice always starts a
     * load unless a skip is still pending.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Check selection of the filter parameters.
        Map<String, String> params = new HashMap<String, String>();

        switch (item.getItemId()) {
            case R.id.action_messages_filter_all:
                filterButton.setText(R.string.text_filter_all);
                loadMessages(params);
                break;
            case R.id.action_messages_filter_close:
                filterButton.setText(R.string.text_filter_close);
                params.put("params[status]", "closed");
                loadMessages(params);
                break;
            case R.id.action_messages_filter_open:
                filterButton.setText(R.string.text_filter_open);
                params.put("params[status]", "open");
                loadMessages(params);
                break;
        }

        return super.onContextItemSelected(item);
    }

    public final File createAttachmentFile(String extension) throws IOException {
        // Cleared first, so if creating the file throws, no earlier path is left behind to be
        // sent.
        attachmentPath = null;

        // Create an attachment file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "attach_" + timeStamp;
        // Internal app storage is the default. When storage access is granted, a subfolder named
        // after the app under external storage is used instead.
        File storageDir = getFilesDir();

        if (storageGranted) {
            File rootDir;

            // API 30 and above use the app's own external Pictures directory, and lower versions
            // use the external storage root.
            if (Build.VERSION.SDK_INT > 29) {
                rootDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            } else {
                rootDir = Environment.getExternalStorageDirectory();
            }

            storageDir = new File(rootDir.getAbsolutePath() + "/" + getResources().getString(R.string.app_name));
            // The result of mkdirs is ignored. If the folder is still missing, createTempFile
            // throws an IOException, which onActivityResult catches.
            storageDir.mkdirs();
        }

        // The name has the form attach_yyyyMMdd_HHmmss, followed by digits that createTempFile
        // adds and then the extension, so two files made in the same second get different names.
        File attachmentImage = File.createTempFile(
                imageFileName,
                extension,
                storageDir
        );

        // Remember the path of the created attachment file.
        attachmentPath = attachmentImage.getAbsolutePath();

        return attachmentImage;
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.button_messages_open:
                    AppUtils.showDialogFragment(this, 701, null);
                    break;
                case R.id.button_messages_filter:
                    // Open context menu.
                    openContextMenu(filterButton);
                    break;
                case R.id.button_real_accounts_nontrading:
                    Intent siteNontrading = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_real_accounts_nontrading)));

                    // Starts the intent only when some app can handle it. Without this check,
                    // starting it on a device with no browser would throw.
                    if (siteNontrading.resolveActivity(getPackageManager()) != null) {
                        AppUtils.startActivityWithIntent(this, siteNontrading);
                    }
                    break;
                case R.id.button_real_accounts_phone:
                    // ACTION_DIAL opens the dialer with the number filled in, and the user places
                    // the call.
                    Intent callPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getResources().getString(R.string.text_button_accounts_phone)));

                    if (callPhone.resolveActivity(getPackageManager()) != null) {
                        AppUtils.startActivityWithIntent(this, callPhone);
                    }
                    break;
                case R.id.button_real_accounts_chat:
                    AppUtils.openLiveChat(this, preferences);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tag was set by the view binder from the row's "id" value. A non-numeric id makes
     * parseInt throw here. Request code 65 falls into the default case of onActivityResult.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Open the selected message.
        LinearLayout layout = (LinearLayout) view;
        Intent intent = new Intent(MessagesActivity.this, MessageMessagesActivity.class);
        intent.putExtra("id", Integer.parseInt(layout.getTag().toString()));

        AppUtils.startActivityForResultWithAnim(this, intent, 65);
    }

}
