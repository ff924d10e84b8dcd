package com.fentenix.fiboforexdrive;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.CabinetServer;

/** Starts the server stand-in on the port of url_api and gives the device its serial. */
public abstract class AppTestBase {
    protected static CabinetServer server;
    /**
     * One counter feeds both serials and phones, so neither repeats within a run.
     */
    private static final AtomicInteger users = new AtomicInteger();

    protected Application app;
    protected String serial;

    @Before
    public void startServerAndDevice() throws Exception {
        // Guards the lazy start so only one server binds the port.
        synchronized (AppTestBase.class) {
            if (server == null) {
                app = RuntimeEnvironment.getApplication();
                // The port comes from url_api so that the app's own requests reach this server.
                server = new CabinetServer(Uri.parse(app.getString(R.string.url_api)).getPort());
                server.start();
            }
        }
        // Set on every test, because the branch above runs only for the first.
        app = RuntimeEnvironment.getApplication();
        // Granted so that the device id set below can be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        serial = "serial-" + users.incrementAndGet();
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(serial);
    }

    /** Each test class runs in a sandbox of its own, so each starts and stops its server. */
    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** A new user of the server stand-in; returns the phone that logs in. */
    protected String newUser(String password, String groupId, String country) {
        String phone = "+4470000" + String.format("%05d", users.incrementAndGet());
        server.addUser(phone, password, "Anna", "Smith", phone.substring(1) + "@example.com", groupId, country);
        return phone;
    }

    /** Idles the main looper until the condition holds (server calls run on worker threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 seconds, idling first so replies posted back by worker threads are
        // delivered before each check.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Logs in through the real LoginActivity; returns it once the server has answered. */
    protected LoginActivity login(String phone, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_login_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.edit_login_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        // The click only starts the login; callers wait on their own, as mainPage does.
        return activity;
    }

    /** A logged-in user on the main page, as the app's start leaves them. */
    protected MainActivity mainPage(String phone, String password) throws InterruptedException {
        LoginActivity activity = login(phone, password);
        // peek leaves the intent in place for getNextStartedActivity below.
        waitFor(() -> nextStarted(activity) != null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** The dialog the app shows under the tag "Dialog", or null. */
    protected static android.app.Dialog shownDialog(Activity activity) {
        // Idling first commits pending fragment transactions, so a dialog just asked for can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DialogFragment fragment = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("Dialog");
        return fragment == null ? null : fragment.getDialog();
    }

    protected static int shownDialogId(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Fragment fragment = activity.getFragmentManager().findFragmentByTag("Dialog");
        // 0 stands for no dialog; shown dialogs carry their id in the "dialog_id" argument.
        return fragment == null ? 0 : fragment.getArguments().getInt("dialog_id");
    }

    /** Chooses an item of a spinner the way a tap on it does. */
    protected static void choose(android.widget.Spinner spinner, int position) {
        // setSelection alone does not deliver onItemSelected before the next assertion, so the
        // listener is called directly, with no view and the position as id.
        spinner.setSelection(position);
        if (spinner.getOnItemSelectedListener() != null) {
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        }
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The text of the newest snackbar on the screen, or null. */
    protected static String snackbarText(Activity activity) {
        android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        // Walks the children from the last one, so the newest snackbar is found first.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View view = content.getChildAt(i).findViewById(R.id.snackbar_text);
            if (view != null) {
                return ((TextView) view).getText().toString();
            }
        }
        return null;
    }

    protected static Intent nextStarted(Activity activity) {
        // Unlike getNextStartedActivity, peek does not consume the intent.
        return shadowOf(activity).peekNextStartedActivity();
    }
}
