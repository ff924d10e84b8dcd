/*
 * Tests leaving the app, the settings screen and push messages, using the base class's test server
 * and preferences. confirmExit opens the exit menu item and accepts its confirmation dialog. The
 * exit tests then check which preferences are cleared and which are kept. The language tests put
 * Locale.US back in finally, because a language change sets the JVM default locale, which would
 * otherwise carry over into later tests. The push tests build the messaging service directly and
 * read the posted notifications from the shadow NotificationManager.
 */
package com.fentenix.fiboforexdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.fentenix.fiboforexdrive.services.FirebaseService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings, exit and logout, and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestBase {

    private static void confirmExit(android.app.Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        // Idling the main looper lets the dialog be shown, so getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the message makes sure the dialog found is the exit confirmation and not some
        // other dialog.
        assertEquals(activity.getString(R.string.dialog_main_exit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void exitWhenLoggedInLogsOutKeepsTheKeptKeysAndClosesTheChain() throws Exception {
        MainActivity main = mainPage(newUser("secret1", "22", "272"), "secret1");
        prefs().edit().putBoolean("is_notifications", false).putString("notifications_topic", "news_ru").commit();

        confirmExit(main);
        // Logging out is asynchronous, so the test waits until the activity is finishing.
        waitFor(main::isFinishing);

        // Result code 100 is what both exit paths return to the activity that started this one.
        assertEquals(100, shadowOf(main).getResultCode());
        assertNull(prefs().getString("user_login_data", null));
        assertFalse("the server ends this device's session", server.devices.containsKey(serial));
        assertNull(prefs().getString("user_name", null));
        assertFalse(prefs().getBoolean("is_notifications", true));
        // The login data, the server session and the user name are gone, but the notification
        // switch and the topic are kept.
        assertEquals("news_ru", prefs().getString("notifications_topic", null));
    }

    @Test
    public void exitWhenNotLoggedInClearsAndCloses() throws Exception {
        prefs().edit().putString("lang", "ru").putString("notifications_topic", "news_en").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        confirmExit(login);
        // Runs any work still queued on the main looper before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(login.isFinishing());
        assertEquals(100, shadowOf(login).getResultCode());
        // Without a login the stored language is cleared too, while the news topic is kept.
        assertNull(prefs().getString("lang", null));
        assertEquals("news_en", prefs().getString("notifications_topic", null));
    }

    @Test
    public void languageSettingChangesTheLocale() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        try {
            ((ListPreference) settings.findPreference("lang")).setValue("ru");
            // Setting the list value is enough to trigger the change, which updates both the
            // default locale and the app's configuration.
            assertEquals("ru", Locale.getDefault().getLanguage());
            assertEquals("ru", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals("news_ru", prefs().getString("notifications_topic", null));
            // The topic set holds only news_ru, so no other news topic remains subscribed.
            assertEquals(Collections.singleton("news_ru"), FirebaseMessaging.getInstance().getTopics());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void theNextStartAppliesTheStoredLanguageAndItsNewsTopic() {
        prefs().edit().putString("lang", "ru").commit();
        try {
            // Calling onCreate again repeats what happens at start-up, so the stored "ru" is
            // applied before the first screen is built.
            app.onCreate();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertEquals("ru", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals("news_ru", prefs().getString("notifications_topic", null));
            assertEquals(Collections.singleton("news_ru"), FirebaseMessaging.getInstance().getTopics());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    private Notification push(Map<String, String> data) {
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("Bonus", "A new bonus")));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Returns the first notification posted, or null when nothing was posted.
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushIsPostedAndOpensPromoOrItsLink() {
        // A push with no data opens PromoActivity.
        Notification notification = push(null);
        assertEquals("Bonus", shadowOf(notification).getContentTitle().toString());
        assertEquals("A new bonus", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PromoActivity.class.getName(), open.getComponent().getClassName());

        Map<String, String> data = new HashMap<>();
        // An fc_link entry makes the notification open that address with ACTION_VIEW instead of
        // the promo screen.
        data.put("fc_link", "https://example.com/promo");
        Intent link = shadowOf(push(data).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/promo", link.getDataString());
    }

    @Test
    public void notificationsSettingOffStopsPushes() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("is_notifications")).setChecked(false);
        // With the setting off, receiving a message posts no notification at all.
        assertNull(push(null));
    }

    @Test
    public void switchNewsTopicKeepsOnlyTheChosenTopic() {
        FirebaseService.subscribeToTopic("news_en");
        FirebaseService.subscribeToTopic("news_fa");
        // Switching removes both earlier subscriptions, leaving only the chosen topic.
        FirebaseService.switchNewsTopic("news_ru");
        assertEquals(Collections.singleton("news_ru"), FirebaseMessaging.getInstance().getTopics());
    }
}
