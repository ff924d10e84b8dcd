/*
 * Shows one message thread and lets the user reply with an optional file attachment. onCreate
 * binds the views and reads the "id" extra into messageId. Each onResume refreshes serial and
 * calls loadMessages, which hands a fresh list to a MessageRequest; setupMessageAdapter and
 * showMessage then render the list and the header. Replies go from the send button through
 * sendMessage to MessageRequest. Attachments go from checkStorage to openFilePicker to
 * onActivityResult, which copies the picked content into a temp file whose path the next send
 * uploads. A handler-posted runnable keeps externalStorage in step with the storage permission,
 * and shouldLoad lets one result skip the next reload.
 */
package com.fentenix.fiboforexdrive.activities;

import com.fentenix.fiboforexdrive.helpers.AppUtils;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;

import android.support.v4.content.ContextCompat;

import com.fentenix.fiboforexdrive.account.MessageRequest;

/**
 * One instance serves as the click, key and editor listener for the attach button, the send button
 * and the reply field, and each handler branches on the view id.
 */
public class MessageMessagesActivity extends AppCompatActivity
    implements
        View.OnClickListener,
        View.OnKeyListener,
        TextView.OnEditorActionListener
{
	/**
	 * Assigned in onCreate. It is read only later: in the fab click to open the live chat, and in
	 * the view binder for the stored "user_id".
	 */
	public SharedPreferences   preferences;
	public TelephonyManager    telephonyManager;
	/**
	 * Refreshed from AppUtils.getDeviceId on every onResume before loadMessages, then passed to
	 * each new MessageRequest.
	 */
	public String              serial;
	public Bundle              extras;
	/**
	 * Shown when the file picker opens. It is dismissed in onActivityResult on both the normal
	 * path and the exception path.
	 */
	public ProgressDialog      progressDialog;

	/*
	 * 
	 * Глобальные переменные активити
	 * 
	 */
    public boolean              shouldLoad     = true;
    /**
     * Stays false until storagePermissionRequest sees the permission granted. It decides whether
     * attach opens the picker and where createAttachmentFile puts the temp file.
     */
    public boolean              externalStorage = false;
	/**
	 * Null means no attachment. createAttachmentFile sets it, and it is cleared after a send or
	 * after a failed copy.
	 */
	public String               attachmentPath;
	public FloatingActionButton fab;
    public EditText             messageInput;
    public Button               attachButton;
    public Button               sendButton;
    public TextView             titleView;
    public TextView             dateView;
    public TextView             messageView;
    public TextView             attachView;
    public ListView             messagesList;
	/**
	 * Replaced by a new empty list on each load. setupMessageAdapter reads it, so it must be
	 * non-null, which means loadMessages has to have run first.
	 */
	public ArrayList<Map<String, String>> messages;
	/**
	 * Taken from the application object in onCreate and shared by every MessageRequest this
	 * activity builds.
	 */
	public Retrofit           retrofit;

	/*
	 * 
	 * Параметры запуска
	 * 
	 */
	public int                  messageId;




	/*
	 * 
	 * Проверка наличия разрешений на доступ к внешней памяти
	 * 
	 */
	public boolean checkStorage() {
		// With no permission yet, the user sees an error and a recheck is scheduled. The result
		// request does not set the flag. So after granting, the next tap still fails but posts a
		// recheck, and a tap more than 2000 ms later succeeds.
		if (!externalStorage) {
            AppUtils.showErrorSnackbar(this,
                    fab,
                    getResources().getString(R.string.alert_disable_storage));
            // Removing first keeps only one pending recheck, however often the button is tapped.
            handler.removeCallbacks(storagePermissionRequest);
            handler.postDelayed(   storagePermissionRequest, 2000);
		}
		return externalStorage;
	}




	/*
	 * 
	 * Отправка сообщения на сервер
	 * 
	 */
    public void sendMessage(Map<String, String> values) {
        // Any exception, including one from building or calling MessageRequest, is printed. The
        // reset lines below are then skipped, so the typed text and the attachment stay in place.
        try {
            if (AppUtils.isDebugFlag) {
                Log.i("createMessage params", "" + values);
            }
            if (attachmentPath != null) {
            	File file = new File(attachmentPath);
            	//  Файл должен существовать и быть не больше 11 МБ
            	if (!file.exists() || file.length() > 11L * 1048576L) {
                    AppUtils.showErrorSnackbar(MessageMessagesActivity.this,
                            fab,
                            getResources().getString(R.string.alert_error_file_size));
            		return;
            	}
            }

            // A new request object is built for each send with the current serial and retrofit.
            MessageRequest myRequest = new MessageRequest(this, fab, retrofit, serial);
            myRequest.sendMessage(
            		values,
            		attachmentPath);

            //  Сброс полей после отправки

            attachmentPath          = null;
            // The fields are cleared as soon as MessageRequest.sendMessage returns, without
            // waiting on any outcome it may report.
            attachView.setVisibility(View.GONE);
            messageInput.setText("");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }




	/*
	 * 
	 * Создание временного файла для получения документа
	 * 
	 */
    public final File createAttachmentFile(String extension) throws IOException {
    	// Cleared first, so if createTempFile throws, no stale path from an earlier pick survives.
    	attachmentPath = null;
        // The stamp is down to the second. createTempFile adds its own unique part, so two picks
        // in the same second still get distinct files.
        String  timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String  imageFileName = "attach_" + timeStamp;
        // Internal app storage is the fallback when the external storage permission has not been
        // seen.
        File    storageDir = getFilesDir();

        // With the permission, files go to a folder named after app_name under the external
        // storage root. mkdirs returns false if the folder already exists, and that result is
        // ignored.
        if (externalStorage) {
            File extPath = Environment.getExternalStorageDirectory();
            storageDir = new File(  extPath.getAbsolutePath() +
                    "/" +
                    getResources().getString(R.string.app_name));

            storageDir.mkdirs();
        }

        // The extension becomes the suffix, so a picked PDF gives a name like
        // attach_<stamp><random>.pdf.
        File image = File.createTempFile(imageFileName,
                extension,
                storageDir);

        attachmentPath = image.getAbsolutePath();
        return image;
    }




	/*
	 * 
	 * Выбор документа для прикрепления к сообщению
	 * 
	 */
	public void openFilePicker() {
		// The loading dialog stays up while the chooser is open and is closed in onActivityResult.
		progressDialog = AppUtils.showLoadingDialog(this);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(
        		Intent.EXTRA_MIME_TYPES,
        		new String[] {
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
        				}
        		);
        // Request code 14 is the case onActivityResult matches to copy the picked file.
        startActivityForResult(Intent.createChooser(
                intent,
                getResources().getString(R.string.dialog_select_image_choose)),
                14);
	}




	/*
	 * 
	 * Загрузка сообщений
	 * 
	 */
    public void loadMessages() {
    	try {
            // A messageId of 0, which is the getInt default when the "id" extra is missing, never
            // loads. A false shouldLoad skips exactly this one call.
            if (shouldLoad && messageId>0) {

                //  Запрос сообщений

                messages = new ArrayList<>();

                MessageRequest  myRequest = new MessageRequest(this, fab, retrofit, serial);
                // The activity and the new empty list are handed over together, so the request
                // works on the same list object that setupMessageAdapter later reads.
                myRequest.loadMessages(MessageMessagesActivity.this, messageId, messages);
            }
            // A skipped reload is skipped once; later resumes load again.
            shouldLoad = true;
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }




	/*
	 * 
	 * Заполнение строки сообщения
	 * 
	 */
    public void showMessage(String  title,
                               String date,
                               String message,
                               String status)
    {
    	// An empty title leaves the header and the input controls unchanged.
    	if (!title.isEmpty()) {
    		//  Иконка сообщения
    		int     res = R.drawable.ic_messages_email;
    		// A "closed" status disables the reply field, send and attach. No line here enables
    		// them again, so they stay disabled for the activity's life.
    		if (status.equals("closed")) {
    			res = R.drawable.ic_messages_email_lock;
    		    messageInput.setEnabled(false);
    		    sendButton.setEnabled(false);
    		    attachButton.setEnabled(false);
    		}
    		// The read-state icon is looked up in the activity layout on each call, not cached in
    		// a field.
    		ImageView   icon = (ImageView) findViewById(R.id.image_messages_item_is_read);
    		icon.setImageResource(res);

    		//  Тема сообщения
            titleView.setText(title);

            //  Дата и время сообщения
            dateView.setText(date);

            //  Текст сообщения
            messageView.setText(message);
    	}
    }
	/*
	 * 
	 * Обработчик выбора файла для прикрепления
	 * 
	 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

        try {
            // Every branch falls through to the dialog dismissal below the switch.
            switch (requestCode) {
                case    14:
                        // A cancelled pick only closes the loading dialog, and any earlier
                        // attachment stays as it was.
                        if (resultCode == RESULT_OK) {
                            Uri extra = data.getData();
                            if (!Uri.EMPTY.equals(extra)) {
                                // createAttachmentFile sets attachmentPath as a side effect, and
                                // that path is the copy target on the next call.
                                File    attachmentFile =
                                        createAttachmentFile(   "." +
                                                AppUtils.getFileExtension(
                                                        this,
                                                        extra));
                                if (attachmentFile != null) {
                                    // If the copy throws, the catch block clears attachmentPath,
                                    // so a half-copied file is never offered for sending.
                                    AppUtils.copyUriToFile(
                                            this,
                                            extra,
                                            attachmentPath);
                                    // The label shows the temp file name, not the name the file
                                    // had at its source.
                                    attachView.setText(
                                            getResources().getString(R.string.form_field_file) +
                                                    " " +
                                                    attachmentFile.getName());
                                    attachView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;


                // Result 102 from either of these request codes sets shouldLoad to false. The
                // onResume that follows then skips one reload, and loadMessages sets the flag back
                // to true.
                case    48:
                case    52:
                        if (resultCode == 102) {
                            shouldLoad = false;
                        }
                        break;

                // Result 100 from any other request, including the settings screen started with
                // 28, is passed on to this activity's caller before it finishes. That lets a chain
                // of screens close back to the main window.
                default :
                        //  Возврат в основное окно
                        if (resultCode == 100) {
                            setResult(100);
                            finish();
                        }
			}

            // The dialog is dismissed after any request code.
            Dialog dialog = progressDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        catch (Exception e) {
			e.printStackTrace();
            // A file that could not be copied is not sent, and the dialog closes.
            attachmentPath = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
		}
    }




	/*
	 * 
	 * Обработчик возврата к списку сообщений со страницы чтения письма 
	 * 
	 */
	@Override
	public void onBackPressed() {
        // The slide animation is applied after super, which has already started the finish.
        super.onBackPressed();
        AppUtils.overrideSlideAnimation(this);
	}




	/*
	 * 
	 * Обработчик нажатий на все кнопки
	 * 
	 */
	@Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case    R.id.button_message_messages_attach :
                        // The picker opens only when the permission flag is already set. Otherwise
                        // checkStorage shows an error and schedules a recheck.
                        if (checkStorage()) {
                            openFilePicker();
                        }
                        break;

                case    R.id.button_message_messages_send :
                    int validateCount = 0;
                    // The message is built only when highlightEditText returns exactly 1 for the
                    // reply field.
                    validateCount += AppUtils.highlightEditText(this, messageInput, true);

                    if (validateCount == 1) {
                        Map<String, String>   msgData = new HashMap<>();
                        // The reply carries the thread id and the subject currently shown in
                        // titleView. If showMessage never set a title, that subject is the
                        // layout's default text.
                        msgData.put("params[messagePID]", String.valueOf(messageId));
                        msgData.put("params[header]", titleView.getText().toString());
                        msgData.put("params[message]", messageInput.getText().toString());
                        sendMessage(msgData);
                    }
                    break;

                default :
			}
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }




	/*
	 * 
	 * Создание активити
	 * 
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_message_messages);

        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle( R.string.title_activity_message_messages);

            // The live-chat click reads preferences when tapped, so it does not matter that
            // preferences is assigned later in this method.
            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(
            		new View.OnClickListener() {
						@Override
	                    public void onClick(View view) {
				            AppUtils.openLiveChat(MessageMessagesActivity.this, preferences);
		                    }
						}
            		);

            //  Сообщение
    		titleView       =   (TextView)  findViewById(R.id.text_messages_item_title);
            dateView        =   (TextView)  findViewById(R.id.text_messages_item_date);
            messageView     =   (TextView)  findViewById(R.id.text_messages_item_message);

            //  Окно ввода ответа
            attachView      =   (TextView)  findViewById(R.id.text_message_messages_attach);
            messagesList    =   (ListView)  findViewById(R.id.list_message_messages);
            messageInput    =   (EditText)  findViewById(R.id.edit_message_messages_message);
            attachButton    =   (Button)    findViewById(R.id.button_message_messages_attach);
            sendButton      =   (Button)    findViewById(R.id.button_message_messages_send);
            // The reply field gets both listeners, so hardware keys and IME actions both re-run
            // the highlight check.
            messageInput.setOnKeyListener(this);
            messageInput.setOnEditorActionListener(this);
            attachButton.setOnClickListener(this);
            sendButton.setOnClickListener(this);

    		// If the intent has no extras, getInt below throws and the catch swallows it.
    		// messageId then stays 0 and loadMessages never requests anything.
    		extras              = getIntent().getExtras();
            preferences         = PreferenceManager.getDefaultSharedPreferences(this);
            telephonyManager    = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            retrofit = ((AppApplication) getApplication()).getRetrofit();
            messageId = extras.getInt("id", 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        try {
        	switch (view.getId()) {
        		case	R.id.edit_message_messages_message:
                                // Only DONE and NEXT re-check the field; other IME actions pass
                                // through untouched.
                                if (actionId == EditorInfo.IME_ACTION_DONE ||
                                    actionId == EditorInfo.IME_ACTION_NEXT ) {
                                    AppUtils.highlightEditText(this, messageInput, true);
                                }
						break;
			}
        }
        catch (Exception e) {
			e.printStackTrace();
		}
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        try {
        	switch (v.getId()) {
        		case	R.id.edit_message_messages_message:
                        if ((keyCode == KeyEvent.KEYCODE_ENTER) ||
                            (event.getAction() == KeyEvent.KEYCODE_DEL)  ||
                            (event.getAction() == KeyEvent.ACTION_UP)) {
                            AppUtils.highlightEditText(this, messageInput, true);
                        }
						break;
			}
        }
        catch (Exception e) {
			e.printStackTrace();
		}
        return false;
    }




	/*
	 * 
	 * Обработчик меню настроек
	 * 
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Code 28 has no case of its own in onActivityResult, so result 100 from settings goes
            // through the default branch and closes this screen.
            AppUtils.startActivityForResultWithAnim(
                    this,
                    new Intent(
                            this,
                            SettingsActivity.class),
                    28
            );
            return true;
        }
        else if (id == R.id.action_exit) {
            // The exit option opens AppUtils dialog 1 with no arguments.
            AppUtils.showDialogFragment(this, 1, null);
            return true;
        }
        else if (id == android.R.id.home)  {
            // Home falls through to super after the back handling, so the menu item is also passed
            // to the default handler.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }




	/*
	 * 
	 * Обработчик возврата на активити
	 * 
	 */
	@Override
    public void onResume() {
        super.onResume();

        try {
            // serial is fetched before loading, so the load request always carries the current
            // device id.
            serial = AppUtils.getDeviceId(this);
            loadMessages();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }




	/*
	 * 
	 * Открытие активити
	 * 
	 */
	@Override
    public void onStart() {
        super.onStart();

        // Each start schedules a permission check 100 ms later, removing any pending one so that
        // check and a checkStorage recheck do not stack.
        handler.removeCallbacks( storagePermissionRequest);
        handler.postDelayed( storagePermissionRequest, 100);
    }




	/*
	 *
	 * Закрытие активити
	 * 
	 */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending checks are dropped so the runnable cannot request permissions for a destroyed
        // activity.
        handler.removeCallbacks(storagePermissionRequest);
    }




    /*
     * 
     * Приостановка активити
     * 
     */
    @Override
    public void onPause() {
        super.onPause();
    }









	/*
	 * 
	 * Создание системного меню
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        /*
         * Inflate the menu; this adds items to the action bar if it is present.
         */
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated main menu visible.
		return true;
	}









    /*
     * 
     * Обработчик запроса разрешения на доступ к внешней памяти
     * 
     */
    public Handler   handler = new Handler();
    /**
     * On systems without runtime permissions the access is held from the install, so
     * externalStorage is set; the request code 10 has no result handler in this class.
     */
    public Runnable  storagePermissionRequest = new Runnable() {
        @Override
        public void run() {
                // When a check is needed, a granted permission sets the flag. Otherwise a request
                // is shown, and only a later run from onStart or checkStorage sets the flag once
                // the user has granted it.
                if (AppUtils.shouldCheckPermissions()) {
                    if (ContextCompat.checkSelfPermission(
                                    MessageMessagesActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        externalStorage = true;
                    }
                    else {
                        ActivityCompat.requestPermissions(MessageMessagesActivity.this,
                                new String[]{   Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                10);
                    }
                }
                else {
                    // When no runtime check is needed, access is assumed and attachments may use
                    // external storage at once.
                    externalStorage = true;
                }
            }
    };











    //  Настройка адаптера для отображения сообщений
    public void setupMessageAdapter() {
        // An empty list leaves whatever adapter the ListView already had.
        if (!messages.isEmpty()) {
            String[] from = {   "user_id",
                                "attachments",
                                "message",
                                "time"};
            // Keys and view ids pair by position: user_id to the bubble layout, attachments to the
            // clip icon, message to the text and time to the time label.
            int[] to = {    R.id.layout_message_messages_item_child,
                            R.id.image_message_messages_item_attach,
                            R.id.text_message_messages_item_message,
                            R.id.text_message_messages_item_time};

            SimpleAdapter   adapter =
                            new SimpleAdapter(  this,
                                                messages,
                                                R.layout.list_message_messages_item,
                                                from,
                                                to);

            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Any exception makes the binder return false, so SimpleAdapter then applies its
                // own default binding to that view.
                try {
                    switch (view.getId()) {
                        case  R.id.layout_message_messages_item_child:
                                // With no stored id the default is "", so every non-empty sender
                                // id counts as someone else's message.
                                String  userId = preferences.getString("user_id","");
                                LinearLayout  layout = (LinearLayout) view;
                                // A fresh WRAP_CONTENT params object is made on each bind, and its
                                // gravity pushes the bubble left or right.
                                LinearLayout.LayoutParams layoutParams =
                                            new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                TextView    fibo =
                                            (TextView)layout.findViewById(R.id.text_message_messages_item_fibo);
                                TextView    message =
                                            (TextView)layout.findViewById(R.id.text_message_messages_item_message);
                                TextView    time =
                                            (TextView)layout.findViewById(R.id.text_message_messages_item_time);

                                //  Чужие сообщения слева, свои справа
                                if (!data.equals(userId)) {
                                    // Other senders get a gray bubble on the left with the fibo
                                    // label shown. The else branch puts your own messages in a
                                    // green bubble on the right with the label hidden. Text styles
                                    // are the same on both sides.
                                    layoutParams.gravity = Gravity.LEFT;
                                    layout.setBackgroundResource(R.drawable.main_back_gray2);
                                    layout.setLayoutParams(layoutParams);
                                    fibo.setVisibility(View.VISIBLE);
                                    message.setTextAppearance(
                                            MessageMessagesActivity.this, R.style.text_small_main_edit);
                                    time.setTextAppearance(
                                            MessageMessagesActivity.this, R.style.table_text_edit);
                                }
                                else {
                                    layoutParams.gravity = Gravity.RIGHT;
                                    layout.setBackgroundResource(R.drawable.main_back_green2);
                                    layout.setLayoutParams(layoutParams);
                                    fibo.setVisibility(View.GONE);
                                    message.setTextAppearance(
                                            MessageMessagesActivity.this, R.style.text_small_main_edit);
                                    time.setTextAppearance(
                                            MessageMessagesActivity.this, R.style.table_text_edit);
                                }
                                // Returning true tells SimpleAdapter the view is fully bound, so
                                // it skips its default handling.
                                return true;

                        case    R.id.text_message_messages_item_message:
                                ((TextView) view).setText(data.toString());
                                return true;

                        case    R.id.text_message_messages_item_time:
                                ((TextView) view).setText(data.toString());
                                return true;

                        case    R.id.image_message_messages_item_attach:
                                ImageView   imageView = (ImageView) view;
                                // SimpleAdapter passes null when a row has no "attachments" key,
                                // so rows without that key hide the clip icon.
                                if (data != null) {
                                    imageView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    imageView.setVisibility(View.GONE);
                                }
                                return true;

                        default:
                                // Views not listed above are left to SimpleAdapter's default
                                // binding.
                                return false;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
                }
            });

            // A new adapter is built and set on each call, so the list redraws from the current
            // messages list.
            messagesList.setAdapter(adapter);
        }
    }
}
