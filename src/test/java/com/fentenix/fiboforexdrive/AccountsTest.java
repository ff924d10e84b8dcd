/*
 * Drives the demo and real account screens the way a user does, starting from a login through the
 * base class and following each started intent into a Robolectric-built activity. Forms are found
 * through the dialog fragment tagged "Dialog", and each step waits on the main looper until the
 * screen reflects CabinetServer's answer. What the screens show is compared with what the server
 * recorded, so the checks cover both the request the app sent and how it renders the reply. One
 * test changes the static AccountTypeInfo.enabled flag and sets it back to false at its end, since
 * static state outlives the test.
 */
package com.fentenix.fiboforexdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.accounts.AccountTypeInfo;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Demo and real accounts: the lists and the forms that open new ones. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppTestBase {

    /**
     * Asks the adapter for a fresh row view, with no view to recycle, and reads one TextView of
     * it, so rows can be checked without the ListView being laid out.
     */
    private static String row(ListView list, int position, int field) {
        View item = list.getAdapter().getView(position, null, list);
        return ((TextView) item.findViewById(field)).getText().toString();
    }

    @Test
    public void demoAccountIsOpenedShownAndListed() throws Exception {
        // newUser returns the phone that logs in; mainPage drives LoginActivity and builds
        // MainActivity from the intent it started.
        MainActivity main = mainPage(newUser("secret1", "22", "272"), "secret1");
        main.findViewById(R.id.button_main_demo).performClick();
        // The intent MainActivity started is reused, so the demo screen gets whatever extras the
        // main page put on it.
        DemoAccountsActivity demo = Robolectric.buildActivity(DemoAccountsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) demo.findViewById(R.id.list_demo_accounts);
        // shownDialogId is 0 when no fragment is tagged "Dialog"; the list is only counted once
        // nothing is shown.
        waitFor(() -> shownDialogId(demo) == 0);
        assertEquals(0, list.getAdapter().getCount());

        demo.findViewById(R.id.button_demo_accounts_open_form).performClick();
        Dialog form = shownDialog(demo);
        // The dialog shown after the open-form button is the form, under id 101.
        assertEquals(101, shownDialogId(demo));
        form.findViewById(R.id.button_demo_accounts_open).performClick();
        // A click with no type, amount or leverage leaves the form (101) up, which shows no
        // request went out.
        assertEquals("nothing is sent while the form is empty", 101, shownDialogId(demo));

        // choose also calls the spinner's listener, since setSelection alone would not report the
        // pick here.
        choose((Spinner) form.findViewById(R.id.spinner_demo_accounts_type), 2);
        ((EditText) form.findViewById(R.id.edit_demo_accounts_amount)).setText("25000");
        choose((Spinner) form.findViewById(R.id.spinner_demo_accounts_leverage), 3);
        form.findViewById(R.id.button_demo_accounts_open).performClick();
        // Id 102 is the dialog the screen shows once the server has answered with the new account.
        waitFor(() -> shownDialogId(demo) == 102);

        Dialog opened = shownDialog(demo);
        String number = ((TextView) opened.findViewById(R.id.text_demo_accounts_number)).getText().toString();
        // Demo accounts are keyed on the server by the user_login the app stored in preferences,
        // not by the phone that real accounts use.
        JsonObject account = server.demoAccounts.get(prefs().getString("user_login", "")).get(0);
        assertEquals(account.get("password").getAsString(), ((TextView) opened.findViewById(R.id.text_demo_accounts_password)).getText().toString());
        // The screen shows the account number less 20000000: an account_num of 20012345 would show
        // as 12345.
        assertEquals(String.valueOf(Integer.parseInt(account.get("account_num").getAsString()) - 20000000), number);

        opened.findViewById(R.id.button_demo_accounts_ok).performClick();
        // Advances the main looper clock by a second so work the app posted with a delay runs
        // before the list is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(number, row(list, 0, R.id.text_demo_accounts_item_number));
        // Spinner position 2 of the types comes back as "MT4 NDD", and leverage position 3 as
        // "1:100".
        assertEquals("MT4 NDD", row(list, 0, R.id.text_demo_accounts_item_type));
        // The 25000 typed into the form is shown grouped with a space, with two decimals and the
        // dollar sign.
        assertEquals("25 000.00 $", row(list, 0, R.id.text_demo_accounts_item_balance));
        assertEquals("1:100", row(list, 0, R.id.text_demo_accounts_item_leverage));
    }

    /**
     * Logs the given phone in and follows the profile button from the main page into
     * RealAccountsActivity.
     */
    private RealAccountsActivity realAccounts(String phone) throws Exception {
        MainActivity main = mainPage(phone, "secret1");
        main.findViewById(R.id.button_main_profile).performClick();
        RealAccountsActivity real = Robolectric.buildActivity(RealAccountsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return real;
    }

    /**
     * Opens the real account form and picks a type at the given spinner position.
     */
    private Dialog openForm(RealAccountsActivity real, int type) {
        real.findViewById(R.id.button_real_accounts_open_form).performClick();
        Dialog form = shownDialog(real);
        choose((Spinner) form.findViewById(R.id.spinner_real_accounts_type), type);
        return form;
    }

    @Test
    public void realAccountIsOpenedWithItsPasswordsAndListed() throws Exception {
        String phone = newUser("secret1", "22", "272");
        RealAccountsActivity real = realAccounts(phone);
        Dialog form = openForm(real, 1);
        ((CheckBox) form.findViewById(R.id.check_real_accounts_send_reports)).setChecked(true);
        form.findViewById(R.id.button_real_accounts_open).performClick();
        waitFor(() -> shownDialogId(real) == 104);

        JsonObject account = server.realAccounts.get(phone).get(0);
        // The checked reports box is sent as "1".
        assertEquals("1", account.get("send_reports").getAsString());
        Dialog opened = shownDialog(real);
        // The phone password the server generated is what the opened dialog shows.
        assertEquals(account.get("phone_password").getAsString(),
                ((TextView) opened.findViewById(R.id.text_real_accounts_phone_password)).getText().toString());
        opened.findViewById(R.id.button_real_accounts_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // real.accounts is the list of row maps behind the screen, read directly rather than
        // through views.
        waitFor(() -> real.accounts.size() == 1);

        Map<String, String> row = real.accounts.get(0);
        assertEquals(account.get("account_num").getAsString(), row.get("number"));
        assertEquals("MT4 Fixed", row.get("type"));
        // for_deposit starts with the account number and then the currency the server holds for
        // it.
        assertEquals(account.get("account_num").getAsString() + " USD 1 0", row.get("for_deposit"));

        // Changing the server's copy and reloading shows that a bonus account gets " B" after its
        // number.
        account.addProperty("is_bonus_account", "1");
        real.loadAccounts();
        waitFor(() -> real.accounts.size() == 1);
        assertEquals(account.get("account_num").getAsString() + " B", real.accounts.get(0).get("number"));
    }

    @Test
    public void reportsAreLockedForTypesThreeAndSevenAndMt5LeavesTheList() throws Exception {
        // The flag is static, so it is set to false first to start from a known state whatever
        // earlier tests left.
        AccountTypeInfo.enabled = false;
        String phone = newUser("secret1", "22", "272");
        RealAccountsActivity real = realAccounts(phone);
        Dialog form = openForm(real, 3);
        // With type position 3 the reports box is disabled; choosing 6 enables it again.
        assertFalse(form.findViewById(R.id.check_real_accounts_send_reports).isEnabled());
        choose((Spinner) form.findViewById(R.id.spinner_real_accounts_type), 6);
        assertTrue(form.findViewById(R.id.check_real_accounts_send_reports).isEnabled());
        form.findViewById(R.id.button_real_accounts_open).performClick();
        waitFor(() -> shownDialogId(real) == 104);
        // Spinner position 6 is sent as account_type_id "6".
        assertEquals("6", server.realAccounts.get(phone).get(0).get("account_type_id").getAsString());

        real.loadAccounts();
        waitFor(() -> real.accounts.size() == 1);
        // After the reload AccountTypeInfo.enabled is true, and the form's types then number as
        // many as the real_accounts_types_no_MT5 array.
        assertTrue(AccountTypeInfo.enabled);
        Spinner types = (Spinner) openForm(real, 0).findViewById(R.id.spinner_real_accounts_type);
        assertEquals(real.getResources().getStringArray(R.array.real_accounts_types_no_MT5).length, types.getAdapter().getCount());
        // Set back to false so the static flag does not carry into later tests.
        AccountTypeInfo.enabled = false;
    }
}
