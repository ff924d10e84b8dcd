/*
 * Calls the account and SMS presenters directly from a bare LoginActivity to check server calls
 * that have no screen of their own. Each test waits on the main looper for the presenter's effect:
 * a dialog id, a snackbar, a toast, a stored preference or a filled map. The server is shared by
 * every test in the class, so the update notice one test sets is cleared in a finally block.
 */
package com.fentenix.fiboforexdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.FloatingActionButton;
import android.os.Looper;

import com.fentenix.fiboforexdrive.account.AccountPresenter;
import com.fentenix.fiboforexdrive.account.SmsPresenter;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The public calls with no screen of their own: password recovery, SMS codes, constants, update notices. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest extends AppTestBase {

    /**
     * A fresh login screen gives each check its own fragment manager and content view.
     */
    private LoginActivity screen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Builds the presenter by hand from the screen's fab, the app's Retrofit and the serial the
     * base class set on the device.
     */
    private AccountPresenter presenter(LoginActivity activity) {
        return new AccountPresenter(activity, (FloatingActionButton) activity.findViewById(R.id.fab),
                ((AppApplication) app).getRetrofit(), serial);
    }

    @Test
    public void recoveryOfAKnownEmailShowsDialog4AndOfAnUnknownOneTheSnackbar() throws Exception {
        String phone = newUser("secret1", "22", "272");
        LoginActivity activity = screen();
        // newUser gives the user the phone without its plus sign as the email's local part, so
        // "+447000000003" gives "447000000003".
        presenter(activity).recoverPassword(phone.substring(1) + "@example.com");
        waitFor(() -> shownDialogId(activity) != 0);
        assertEquals(4, shownDialogId(activity));

        // A second screen keeps the dialog left on the first apart from the snackbar check.
        LoginActivity other = screen();
        presenter(other).recoverPassword("nobody@example.com");
        waitFor(() -> snackbarText(other) != null);
        assertEquals(other.getString(R.string.alert_error_email_not_exist), snackbarText(other));
    }

    @Test
    public void constantsAndKeyAreStored() throws Exception {
        LoginActivity activity = screen();
        SmsPresenter presenter = new SmsPresenter(activity, null, ((AppApplication) app).getRetrofit(), serial);
        // Cleared first so the wait below can tell when fetchYk has filled it.
        AppUtils.emptyText = "";
        presenter.fetchYk();
        waitFor(() -> !AppUtils.emptyText.isEmpty());
        String key = AppUtils.emptyText;

        // loadConstants stores entries under "const_" plus the given name in the default
        // preferences, and must leave the value fetchYk stored unchanged.
        presenter.loadConstants("first", "en");
        waitFor(() -> prefs().getString("const_first_video1", null) != null);
        assertEquals("https://www.youtube.com/embed/first_en_2", prefs().getString("const_first_video2", null));
        assertEquals(key, AppUtils.emptyText);
    }

    @Test
    public void smsCodeIdIsStoredAndTheSixthTryIsRefused() throws Exception {
        String phone = newUser("secret1", "22", "272");
        LoginActivity activity = screen();
        SmsPresenter presenter = new SmsPresenter(activity, null, ((AppApplication) app).getRetrofit(), serial);
        Map<String, Integer> codes = new HashMap<>();
        presenter.sendSms(1, phone, codes);
        waitFor(() -> codes.containsKey("sms_id"));
        // The map passed in is filled with the sms_id the server returned.
        assertTrue(codes.get("sms_id") > 0);
        assertNotNull(server.lastSmsCode(phone));

        codes.clear();
        // Try number 6 is checked right after one idle with no waitFor: the limit toast is shown
        // and the map gets no sms_id.
        presenter.sendSms(6, phone, codes);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.alert_error_sms_limit_try2), ShadowToast.getTextOfLatestToast());
        assertNull(codes.get("sms_id"));
    }

    @Test
    public void updateNoticesShowDialog2OrTheToast() throws Exception {
        LoginActivity activity = screen();
        SmsPresenter presenter = new SmsPresenter(activity, null, ((AppApplication) app).getRetrofit(), serial);
        try {
            // The server is shared by the whole class, hence the finally that clears the notice.
            server.updateNotice = "error_must_update_app";
            presenter.fetchYk();
            waitFor(() -> shownDialogId(activity) != 0);
            // The must-update notice shows dialog 2, while the need-update notice only shows a
            // toast.
            assertEquals(2, shownDialogId(activity));

            server.updateNotice = "error_need_update_app";
            presenter.loadConstants("first", "en");
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.alert_error_need_update_app), ShadowToast.getTextOfLatestToast());
        } finally {
            server.updateNotice = null;
        }
    }
}
