/*
 * Builds every pop-up dialog of the app from one fragment, choosing layout, text and button
 * actions by an integer dialog id passed to newInstance together with an optional list of
 * parameters. The host activity is captured in onAttach; onCreateDialog then loads preferences,
 * the Retrofit instance and the arguments into fields, which the button listeners, onClick and
 * openVideo read later. Most dialogs inflate their own layout and wire their own button listeners,
 * which start other screens for a result or close the dialog. Only dialog 1 uses the standard
 * positive/negative buttons routed to onClick, and dialogs 15–18 return a customised dialog with a
 * transparent window.
 */
package com.fentenix.fiboforexdrive.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import retrofit2.Retrofit;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.MainActivity;
import com.fentenix.fiboforexdrive.ProfileActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.RealAccountsActivity;
import com.fentenix.fiboforexdrive.account.AccountPresenter;
import com.fentenix.fiboforexdrive.accounts.PaymentWebViewClient;
import com.fentenix.fiboforexdrive.activities.ProfilePersonalActivity;
import com.fentenix.fiboforexdrive.activities.ProfilePersonalityActivity;
import com.fentenix.fiboforexdrive.activities.ProfileQuestionaryActivity;
import com.fentenix.fiboforexdrive.activities.YouTubeActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Диалоги приложения
 */
public class AppDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {
    // Параметры диалога
    private Activity activity;
    /**
     * Loaded in onCreateDialog and used by the profile check of dialog 8 and the exit logic of
     * dialog 1.
     */
    private SharedPreferences preferences;
    /**
     * Copied from the arguments in onCreateDialog; listeners and onClick read this field when
     * clicked, so it must stay fixed for the fragment's lifetime.
     */
    private int dialogId;
    /**
     * Meaning of each element depends on the dialog: for 1, element 0 equal to 666 selects
     * finish(); for 3, element 0 above zero means success; for 15–18, elements 0, 1 and 2 are a
     * background drawable id, a title string id and a URL.
     */
    private ArrayList params;
    /**
     * Taken from the application object; passed to AccountPresenter only when dialog 1 logs out a
     * signed-in user.
     */
    private Retrofit retrofit;

    /**
     * Title string per dialog id, indexed directly by dialogId, so index 0 is a placeholder and
     * entries run up to id 14; ids 15–18 set their title from params and never read this array.
     */
    private int[] titleResIds = {
            0,
            R.string.menu_top_exit,
            R.string.app_name,
            R.string.title_activity_registration,
            R.string.title_activity_recovery,
            R.string.title_activity_change_email,
            R.string.title_activity_change_phone,
            R.string.title_activity_change_profile,
            R.string.dialog_profile_open_title,
            R.string.dialog_profile_open_title,
            R.string.dialog_profile_open_title,
            R.string.dialog_profile_open_title,
            R.string.dialog_profile_open_title,
            R.string.dialog_profile_open_title,
            R.string.dialog_real_accounts_open,
    };

    // Создание экземпляра диалога
    public static AppDialogFragment newInstance(int dialogId, ArrayList params) {
        // Arguments go into the Bundle rather than fields so they survive the fragment being
        // recreated by the system.
        AppDialogFragment frag = new AppDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        // Stored as Serializable, so every element placed in params must itself be serializable
        // for the Bundle to be saved.
        args.putSerializable("params", params);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Any exception thrown while building is caught and printed, and the builder is still turned
     * into a dialog, possibly with no content; an unknown id or null params also ends in that
     * plain dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        try {
            // activity is already set here because onAttach always runs before onCreateDialog in
            // the fragment lifecycle.
            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            retrofit = ((AppApplication)activity.getApplication()).getRetrofit();

            // Получение параметров диалога
            dialogId = getArguments().getInt("dialog_id");
            // May be null; dialogs 3 and 15–18 check for that, and dialog 1 checks it before
            // reading element 0.
            params = (ArrayList)getArguments().getSerializable("params");
            if(AppUtils.isDebugFlag){Log.i("Dialog mParams", "" + params);}

            // Each case configures the shared builder and breaks to the common create at the end,
            // except 15–18, which create and return their own dialog.
            switch (dialogId) {
                // The only dialog with standard buttons; both use this fragment as listener, and
                // only the positive one is acted on in onClick.
                case 1: // Выход из приложения
                    {
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle(titleResIds[dialogId]);
                        builder.setMessage(R.string.dialog_main_exit);
                        builder.setPositiveButton(R.string.text_yes, this);
                        builder.setNegativeButton(R.string.text_no, this);
                    }
                    break;

                // Shown when the installed version must be updated; its only way forward is the
                // button that opens the store page.
                case 2: // Проверка версии приложения
                    {
                        LayoutInflater inflater = activity.getLayoutInflater();
                        @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.dialog_help, null);
                        Button helpOkButton = (Button)dialogLayout.findViewById(R.id.button_help_ok);
                        TextView textHelp = (TextView) dialogLayout.findViewById(R.id.text_help);
                        textHelp.setMovementMethod(LinkMovementMethod.getInstance());
                        // The string is parsed as HTML, and LinkMovementMethod makes any links
                        // inside it clickable.
                        textHelp.setText(Html.fromHtml(getResources().getString(R.string.alert_error_must_update_app)));

                        // Настройки диалога
                        builder.setIcon(R.mipmap.ic_launcher);
                        // Title is the app name followed by a fixed version string, e.g. the app
                        // name plus " 1.8.4".
                        builder.setTitle(String.format("%s %s", getResources().getString(titleResIds[dialogId]), "1.8.4"));
                        builder.setView(dialogLayout);

                        // Обработчик нажатия кнопки
                        helpOkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The activity is started only when resolveActivity finds a
                                // handler, so a device without a store app or browser does nothing
                                // instead of throwing.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fentenix.fiboforexdrive"));
                                if(intent.resolveActivity(activity.getPackageManager()) != null) {AppUtils.startActivityWithAnim(activity, intent);}

                                // Закрыть диалог
                                dismiss();
                            }
                        });
                    }
                    break;

                // Without params nothing is inflated and the dialog falls through to an empty
                // builder.
                case 3: // Завершение регистрации
                    {
                        if (params != null) {
                            LayoutInflater inflater = activity.getLayoutInflater();
                            @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.dialog_help, null);
                            Button helpOkButton = (Button)dialogLayout.findViewById(R.id.button_help_ok);
                            TextView textHelp = (TextView) dialogLayout.findViewById(R.id.text_help);
                            textHelp.setMovementMethod(LinkMovementMethod.getInstance());
                            // Element 0 is cast to int and chooses the text: 1 gives the success
                            // message, 0 or a negative number the failure message.
                            textHelp.setText(Html.fromHtml(getResources().getString((int) params.get(0) > 0 ? R.string.dialog_registration_finish_true : R.string.dialog_registration_finish_false)));

                            // Настройки диалога
                            builder.setIcon(R.mipmap.ic_launcher);
                            builder.setTitle(titleResIds[dialogId]);
                            builder.setView(dialogLayout);

                            // Обработчик нажатия кнопки
                            helpOkButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // On success the main screen is started with request code 14;
                                    // in both cases the host activity is then closed or navigated
                                    // back.
                                    if (params != null && (int) params.get(0) > 0) {startActivityForResult(new Intent(activity, MainActivity.class), 14);}
                                    activity.onBackPressed();
                                }
                            });
                        }
                    }
                    break;

                // These six ids share one layout and differ only in message text, button label and
                // click action.
                case 4: // Восстановление пароля
                case 5: // Смена email
                case 6: // Смена телефона
                case 7: // Смена профиля
                case 12: // Отчетность анкеты
                case 14: // Диалог перехода на форму создания счетов
                    {
                        LayoutInflater inflater = activity.getLayoutInflater();
                        @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.dialog_help, null);
                        Button helpOkButton = (Button)dialogLayout.findViewById(R.id.button_help_ok);

                        // Вывод сообщения диалога по идентификатору
                        int viewMsgResId = R.string.dialog_recovery_finish;
                        // Default message is the password-recovery text, kept for id 4; ids 5, 6
                        // and 7 share the change-email text, 12 and 14 get their own, and 14 also
                        // relabels the button.
                        if (dialogId == 5 || dialogId == 6 || dialogId == 7) {viewMsgResId = R.string.dialog_change_email_finish;}
                        else if (dialogId == 12) {viewMsgResId = R.string.dialog_profile_questionary_reportable;}
                        else if (dialogId == 14) {viewMsgResId = R.string.dialog_real_accounts_first_popup;helpOkButton.setText(R.string.form_button_open);}
                        TextView textHelp = (TextView) dialogLayout.findViewById(R.id.text_help);
                        textHelp.setMovementMethod(LinkMovementMethod.getInstance());
                        // From API 24 the two-argument fromHtml is used with flag 0, the legacy
                        // mode; older devices only have the one-argument form.
                        textHelp.setText(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(getResources().getString(viewMsgResId), 0) : Html.fromHtml(getResources().getString(viewMsgResId)));

                        // Настройки диалога
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle(titleResIds[dialogId]);
                        builder.setView(dialogLayout);

                        // Обработчик нажатия кнопки
                        helpOkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Id 12 only closes the dialog; 14 opens the real-accounts screen
                                // with request code 46; 4–7 also send a back press to the host
                                // activity before closing.
                                if (dialogId != 12) {
                                    if (dialogId == 14) {
                                        AppUtils.startActivityForResultWithAnim(activity, new Intent(activity, RealAccountsActivity.class), 46);
                                    }
                                    else {activity.onBackPressed();}
                                }
                                dismiss();
                            }
                        });
                    }
                    break;

                // Asks whether to open the trader profile; the "no" button just closes.
                case 8: // Открытие профиля трейдера
                    {
                        LayoutInflater inflater = activity.getLayoutInflater();
                        @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.dialog_profile_open, null);
                        Button profileOkButton = (Button)dialogLayout.findViewById(R.id.button_profile_open_ok);
                        Button profileNoButton = (Button)dialogLayout.findViewById(R.id.button_profile_open_no);

                        // Настройки диалога
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle(titleResIds[dialogId]);
                        builder.setView(dialogLayout);

                        // Обработчик нажатия кнопки
                        profileOkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Проверка анкеты
                                try {
                                    // Login data is JSON saved in preferences; its "data" object
                                    // decides whether the user is already a client.
                                    String userLoginData = preferences.getString("user_login_data", null);
                                    // A client goes to the personality form with request code 44;
                                    // anyone else, including a user with no saved login data, goes
                                    // to the personal-data form with code 32. If the JSON cannot
                                    // be parsed, the catch skips both and the dialog still closes.
                                    if (userLoginData != null && AppUtils.checkStatusFlag(new JSONObject(userLoginData).getJSONObject("data"), "is_client")) {
                                        // Переход на страницу анкеты
                                        AppUtils.startActivityForResultWithAnim(activity, new Intent(activity, ProfilePersonalityActivity.class), 44);
                                    } else {
                                        // Переход на страницу профиля трейдера
                                        AppUtils.startActivityForResultWithAnim(activity, new Intent(activity, ProfilePersonalActivity.class), 32);
                                    }
                                } catch (Exception exception) {exception.printStackTrace();}

                                // Закрыть диалог
                                dismiss();
                            }
                        });

                        // Добавление подчеркивания для кнопки
                        profileNoButton.setPaintFlags(profileNoButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        // Underlining via the paint flags makes this button look like a text link
                        // next to the main button.
                        profileNoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss();
                            }
                        });
                    }
                    break;

                // Confirmation after saving profile data; the message and next screen depend on
                // the id.
                case 9: // Сохранение профиля и анкеты
                case 10:
                case 11:
                case 13:
                    {
                        LayoutInflater inflater = activity.getLayoutInflater();
                        @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.dialog_profile_final, null);
                        Button profileOkButton = (Button)dialogLayout.findViewById(R.id.button_profile_final_ok);

                        // Вывод сообщения диалога по идентификатору
                        int viewMsgResId = R.string.dialog_profile_final_update;
                        // Default text is the update message, used by id 10; 9 and 11 show the
                        // save message, 13 the personality-save message.
                        if (dialogId == 9 || dialogId == 11) {viewMsgResId = R.string.dialog_profile_final_save;}
                        else if (dialogId == 13) {viewMsgResId = R.string.dialog_profile_personality_save;}
                        TextView textMsg = (TextView) dialogLayout.findViewById(R.id.text_profile_final_msg);
                        textMsg.setText(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(getResources().getString(viewMsgResId), 0) : Html.fromHtml(getResources().getString(viewMsgResId)));

                        // Настройки диалога
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle(titleResIds[dialogId]);
                        builder.setView(dialogLayout);

                        // Обработчик нажатия кнопки
                        profileOkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 9 continues to the questionnaire with request code 42, 13
                                // refreshes the host screen in place, and 10 and 11 return to the
                                // profile with request code 16.
                                if (dialogId == 9) {
                                    AppUtils.startActivityForResultWithAnim(activity, new Intent(activity, ProfileQuestionaryActivity.class), 42);
                                } else if (dialogId == 13) {
                                    ((ProfilePersonalityActivity) activity).refreshStatus();
                                } else {
                                    AppUtils.startActivityForResultWithAnim(activity, new Intent(activity, ProfileActivity.class), 16);
                                }

                                // Закрыть диалог
                                dismiss();
                            }
                        });
                    }
                    break;

                // Start pages: 15 and 17 show a clickable preview that opens a video, 16 and 18
                // show a web page; all four take background, title and URL from params.
                case 15: // Стартовые страницы с видео или веб-страницей
                case 16:
                case 17:
                case 18:
                {
                    if (params != null) {
                        LayoutInflater inflater = activity.getLayoutInflater();
                        @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.dialog_first_page, null);
                        ImageButton cancelButton = (ImageButton) dialogLayout.findViewById(R.id.button_first_page_cancel);

                        // Установка заголовка
                        TextView textTitle = (TextView) dialogLayout.findViewById(R.id.text_first_page_title);
                        // Element 1 is a string resource id, so the int overload of setText is
                        // used.
                        textTitle.setText(((int) params.get(1)));

                        // Установка WebView для страницы
                        final WebView pageWebView = (WebView) dialogLayout.findViewById(R.id.web_view_first_page);
                        FrameLayout previewLayout = (FrameLayout) dialogLayout.findViewById(R.id.layout_first_page_preview);
                        // Used either as the video address handed to openVideo or as the page
                        // loaded into the WebView.
                        final String openUrl = (String) params.get(2);
                        if (dialogId == 15 || dialogId == 17) {
                            // Установка эмблемы
                            ImageView previewImage = (ImageView) dialogLayout.findViewById(R.id.image_first_page_preview);
                            ImageView previewImagePortrait = (ImageView) dialogLayout.findViewById(R.id.image_first_page_previewp);

                            // Установка предпросмотра
                            if (dialogId == 17) {
                                // Russian locale gets the Russian preview image, any other
                                // language the English one; dialog 15 keeps the image defined in
                                // the layout.
                                previewImage.setImageDrawable(ContextCompat.getDrawable(activity,
                                        Locale.getDefault().getLanguage().equals("ru") ? R.drawable.first_preview1 : R.drawable.first_preview1_en));
                            }

                            // Настройка обработчика для эмблемы
                            previewImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {openVideo(openUrl);}
                            });
                            // Both images get the same handler, so the preview responds whichever
                            // one the layout shows.
                            previewImagePortrait.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {openVideo(openUrl);}
                            });
                            previewLayout.setVisibility(View.VISIBLE);
                        }
                        else if (dialogId == 16 || dialogId == 18) {
                            // JavaScript is turned on for both web pages; only 16 gets the payment
                            // client, while 18 keeps the default WebView behaviour.
                            pageWebView.getSettings().setJavaScriptEnabled(true);
                            if (dialogId == 16) {pageWebView.setWebViewClient(new PaymentWebViewClient());}

                            if(dialogId == 18){}

                            // Установка страницы ссылки
                            pageWebView.setVisibility(View.VISIBLE);
                            // The WebView is only made visible and loaded on this branch, so for
                            // 15 and 17 it stays in its layout default state.
                            pageWebView.loadUrl(openUrl);
                        }

                        // Установка фона диалога
                        if (Build.VERSION.SDK_INT < 16) {
                            // Element 0 is a drawable id used as the dialog background;
                            // setBackground needs API 16, so older versions use the deprecated
                            // setter.
                            dialogLayout.setBackgroundDrawable(ContextCompat.getDrawable(activity, (int) params.get(0)));
                        }
                        else {dialogLayout.setBackground(ContextCompat.getDrawable(activity, (int) params.get(0)));}
                        builder.setView(dialogLayout);

                        // Настройки диалога
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {dismiss();}
                        });
                        Dialog dialog = builder.create();
                        // A transparent window background lets the custom layout's own background
                        // and shape show without the default dialog frame.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        // Returned here, so the window change is not lost to the second create at
                        // the end of the method.
                        return dialog;
                    }
                }
                break;
            }
        }
        catch (Exception exception) {exception.printStackTrace();}
        return builder.create();
    }

    /**
     * Stores the host so onCreateDialog and every listener can start activities and read
     * preferences through it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Получение Activity и сохранение
        this.activity = (Activity)context;
    } //onAttach

    //Вызывается перед самим показом диалога
    @Override
    public void onStart() {
        // Runs each time the dialog becomes visible; the positive button and current id are read
        // here, but neither value is used further.
        super.onStart();
        try {
            // Получение кнопки подтверждения диалога
            final AlertDialog alertDialog = (AlertDialog) getDialog();
            alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            int currentDialogId = dialogId;
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Receives clicks from the standard buttons of dialog 1; AlertDialog closes itself after the
     * click, so the negative button needs no handling.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            if(which == Dialog.BUTTON_POSITIVE) { //Положительный ответ
                switch (dialogId) {
                    case 1: {
                        // Выход из профиля
                        if (preferences.getString("user_id", "").isEmpty()) {
                            // With no saved user id, the preferences are wiped locally while the
                            // notification topic is read first and written back, so that one value
                            // survives the clear.
                            String userTopic = preferences.getString("notifications_topic", "");
                            SharedPreferences.Editor editor = preferences.edit();
                            preferences.edit().clear().apply();
                            editor.putString("notifications_topic", userTopic);
                            editor.commit();
                            activity.setResult(100);
                            // Marker value 666 in element 0 makes the host finish outright; any
                            // other value, or no params, sends a back press instead.
                            if (params != null && (int) params.get(0) == 666) {
                                activity.finish();
                            } else {
                                activity.onBackPressed();
                            }
                        }
                        else {new AccountPresenter(activity, null, retrofit, AppUtils.getDeviceId(activity)).logout(activity);}

                        // Очистка полей и свертывание приложения
                        AppUtils.sessionKey = "";
                        // In both branches the session key is emptied and the task is sent to the
                        // background rather than destroyed.
                        activity.moveTaskToBack(true);
                    }
                    break;
                }
            }
        } catch (Exception exception) {exception.printStackTrace();};
    }

    //Выбор итема
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Reads the selected spinner item and view id; nothing else happens on selection.
        String itemName = parent.getSelectedItem().toString();
        int editId = parent.getId();
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    //Завершение ввода
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Returning false lets the editor's default handling of the action continue.
        try {
            int editId = textView.getId();
        }
        catch (Exception exception) {exception.printStackTrace();};
        return false;
    }

    // Отмена диалога
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel and dismiss only defer to the base class, which takes care of removing the
        // fragment.
        super.onCancel(dialog);
    }

    // Событие закрытие диалога
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    // Открытие видео
    private void openVideo(String videoUrl) {
        // Exceptions, for example when no activity can be started, are caught so a tap on the
        // preview never crashes the dialog.
        try {
            Intent youTubeIntent = new Intent(activity, YouTubeActivity.class);
            // For the Persian locale the start-page videos 15 and 17 open an external page chosen
            // by dialog id, and only if an app can handle it; every other case plays videoUrl in
            // YouTubeActivity under the "video" extra.
            if (Locale.getDefault().getLanguage().equals("fa") && (dialogId == 15 || dialogId == 17)) {
                Intent faPreviewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dialogId == 15 ? "https://www.aparat.com/v/5yP1a?playlist=166399" : "https://www.aparat.com/v/8nrIi?playlist=333032"));
                if(faPreviewIntent.resolveActivity(activity.getPackageManager()) != null) {AppUtils.startActivityWithAnim(activity, faPreviewIntent);}
            }
            else {
                youTubeIntent.putExtra("video", videoUrl);
                AppUtils.startActivityWithAnim(activity, youTubeIntent);
            }
        } catch (Exception exception) {exception.printStackTrace();}
    }
}
