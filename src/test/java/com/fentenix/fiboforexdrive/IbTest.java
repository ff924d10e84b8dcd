/*
 * Covers the introducing-broker screens for a new user and for a partner built on the test server.
 * Each test sets the phone field first; ib() logs that phone in and waits for IbActivity to
 * settle, and partner() seeds the server profile, an IB account, two clients and three commissions
 * before calling it. Dialogs are read through the fragment tagged "Dialog" and the date picker
 * through "DateDialog", and each change is awaited on the main looper until the screen or the
 * server's copy shows it. Deposit, withdraw and the clients list are followed through the intents
 * IbActivity starts.
 */
package com.fentenix.fiboforexdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.activities.DepositAccountActivity;
import com.fentenix.fiboforexdrive.activities.IbClientsActivity;
import com.fentenix.fiboforexdrive.activities.WithdrawAccountActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The introducing-broker area: becoming a partner, the IB account, its report and its clients. */
@RunWith(RobolectricTestRunner.class)
public class IbTest extends AppTestBase {

    /**
     * Set by each test before ib() or partner(), which use it to log in and to find the user's
     * data on the server.
     */
    private String phone;

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private IbActivity ib() throws Exception {
        mainPage(phone, "secret1");
        IbActivity ib = Robolectric.buildActivity(IbActivity.class).setup().get();
        // Ready once no dialog is shown and the open button has its text.
        waitFor(() -> shownDialogId(ib) == 0 && !text(ib, R.id.button_ib_open).isEmpty());
        return ib;
    }

    /** A partner with a signed agreement, an IB account, two clients and their commissions. */
    private IbActivity partner() throws Exception {
        // newUser registers a plain user; the lines below make it a partner by editing the
        // server's copy of its profile.
        phone = newUser("secret1", "22", "272");
        JsonObject profile = server.users.get(phone).getAsJsonObject("user_profile");
        profile.addProperty("ibAgreement", "1");
        profile.addProperty("userRelationID", "6");
        // "+4470000" is eight characters, so substring(8) is the five-digit counter:
        // "+447000000003" gives ibName "anna00003".
        profile.addProperty("ibName", "anna" + phone.substring(8));
        JsonObject account = new JsonObject();
        account.addProperty("account_num", "3100001");
        account.addProperty("account_type_id", "1");
        account.addProperty("balance", "250");
        account.addProperty("equity", "250");
        account.addProperty("margin_free", "250");
        account.addProperty("account_deposit", "USD");
        account.addProperty("date_create", "2026-01-15 10:00:00");
        // The account carries is_ib; the tests below expect the IB screen to show 3100001.
        account.addProperty("is_ib", "1");
        server.realAccounts.get(phone).add(account);
        // Each row is id, name and is_active; only the first client is active.
        String[][] clients = {{"501", "Bob Stone", "1"}, {"502", "Eve Park", "0"}};
        for (String[] c : clients) {
            JsonObject client = new JsonObject();
            client.addProperty("id", c[0]);
            client.addProperty("name", c[1]);
            // The email's local part is the lowercased name with its space turned to a dot: "Bob
            // Stone" gives "bob.stone".
            client.addProperty("email", c[1].toLowerCase().replace(' ', '.') + "@example.com");
            client.addProperty("date", "2026-02-01");
            client.addProperty("is_active", c[2]);
            server.ibClients.get(phone).add(client);
        }
        // Two commissions fall in the month the report test chooses and the third after it, so the
        // report sums only 100 and 50.5.
        String[][] commissions = {{"2026-03-02", "100"}, {"2026-03-20", "50.5"}, {"2026-04-02", "70"}};
        for (String[] c : commissions) {
            JsonObject commission = new JsonObject();
            commission.addProperty("date", c[0]);
            commission.addProperty("amount", c[1]);
            server.ibCommissions.get(phone).add(commission);
        }
        IbActivity ib = ib();
        // The count includes both clients, active or not.
        waitFor(() -> text(ib, R.id.text_ib_clients).equals("2"));
        return ib;
    }

    @Test
    public void aUserBecomesAPartnerThroughTheFormAndTheAgreement() throws Exception {
        phone = newUser("secret1", "22", "272");
        IbActivity ib = ib();
        // A user with no agreement sees the layout that offers to open an IB account.
        assertEquals(View.VISIBLE, ib.findViewById(R.id.layout_ib_open).getVisibility());

        ib.findViewById(R.id.button_ib_open).performClick();
        Dialog form = shownDialog(ib);
        ((EditText) form.findViewById(R.id.edit_ib_form_site)).setText("https://forex-blog.example");
        ((EditText) form.findViewById(R.id.edit_ib_form_comment)).setText("A trading blog");
        form.findViewById(R.id.button_ib_form_send).performClick();
        // Once the form is sent, the open button turns into the accept-agreement button.
        waitFor(() -> ib.getString(R.string.form_button_accept_agreement).equals(text(ib, R.id.button_ib_open)));

        ib.findViewById(R.id.button_ib_open).performClick();
        // That button then shows the agreement dialog, 603.
        assertEquals(603, shownDialogId(ib));
        Dialog agreement = shownDialog(ib);
        ((CheckBox) agreement.findViewById(R.id.check_ib_agreement_accept)).setChecked(true);
        agreement.findViewById(R.id.button_ib_agreement_accept).performClick();
        // Accepting creates the IB account, whose number fills the info block.
        waitFor(() -> text(ib, R.id.text_ib_account_num).length() > 0);

        JsonObject account = server.realAccounts.get(phone).get(0);
        assertEquals(View.VISIBLE, ib.findViewById(R.id.layout_ib_info).getVisibility());
        assertEquals(ib.getString(R.string.text_ib_account_num) + " " + account.get("account_num").getAsString(), text(ib, R.id.text_ib_account_num));
        String name = server.users.get(phone).getAsJsonObject("user_profile").get("ibName").getAsString();
        assertEquals(name, text(ib, R.id.text_ib_name));
        // The referral link ends with the ibName the server gave.
        assertTrue(text(ib, R.id.text_ib_link).endsWith("?ref=" + name));
        // A new partner is shown on the Standard program with no clients.
        assertEquals("Standard", text(ib, R.id.text_ib_program));
        waitFor(() -> text(ib, R.id.text_ib_clients).equals("0"));
    }

    @Test
    public void sentFormWaitsWithTheNotice() throws Exception {
        phone = newUser("secret1", "22", "272");
        mainPage(phone, "secret1");
        // Written after login and before the screen is built, so IbActivity finds it when it
        // starts.
        prefs().edit().putBoolean("is_ib_form_filled", true).commit();
        IbActivity ib = Robolectric.buildActivity(IbActivity.class).setup().get();
        waitFor(() -> shownDialogId(ib) == 602);
        // A sent form shows dialog 602 and disables the open button.
        assertTrue(!ib.findViewById(R.id.button_ib_open).isEnabled());
    }

    @Test
    public void nameProgramAndSettingsAreChanged() throws Exception {
        IbActivity ib = partner();
        // Equity 250 is shown with two decimals and the dollar sign.
        assertEquals("250.00 $", text(ib, R.id.text_ib_equity));
        assertTrue(ib.findViewById(R.id.button_ib_clients_count).isEnabled());

        ib.findViewById(R.id.button_ib_name).performClick();
        Dialog nameForm = shownDialog(ib);
        ((EditText) nameForm.findViewById(R.id.edit_ib_name)).setText("annatrades");
        nameForm.findViewById(R.id.button_ib_name_save).performClick();
        waitFor(() -> text(ib, R.id.text_ib_name).equals("annatrades"));

        ib.findViewById(R.id.button_ib_program).performClick();
        Dialog programForm = shownDialog(ib);
        // Program position 2 is shown as "VIP".
        choose((Spinner) programForm.findViewById(R.id.spinner_ib_program), 2);
        programForm.findViewById(R.id.button_ib_program_save).performClick();
        waitFor(() -> text(ib, R.id.text_ib_program).equals("VIP"));

        ib.findViewById(R.id.button_ib_settings).performClick();
        // The settings dialog, 605, is awaited rather than read at once.
        waitFor(() -> shownDialogId(ib) == 605);
        Dialog settings = shownDialog(ib);
        ((CheckBox) settings.findViewById(R.id.check_ib_settings_reports)).setChecked(true);
        settings.findViewById(R.id.button_ib_settings_save).performClick();
        JsonObject profile = server.users.get(phone).getAsJsonObject("user_profile");
        waitFor(() -> profile.has("ibSettings"));
        // The checked reports box is stored on the profile as ibSettings.reports "1".
        assertEquals("1", profile.getAsJsonObject("ibSettings").get("reports").getAsString());

        ib.findViewById(R.id.button_ib_settings).performClick();
        waitFor(() -> shownDialogId(ib) == 605);
        // Reopening reads the stored setting back into the dialog.
        assertTrue("the stored setting is shown", ((CheckBox) shownDialog(ib).findViewById(R.id.check_ib_settings_reports)).isChecked());
    }

    /**
     * Opens the date field's picker, sets a date and confirms it, idling before and after so the
     * dialog exists and the field is updated.
     */
    private void pickDate(IbActivity ib, int field, int year, int month, int day) {
        ib.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((android.app.DialogFragment) ib.getFragmentManager().findFragmentByTag("DateDialog")).getDialog();
        // DatePicker months count from zero, so month 2 is shown as "03".
        picker.updateDate(year, month, day);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commissionIsReportedForTheChosenDates() throws Exception {
        IbActivity ib = partner();
        // A date before the account's creation date is replaced by that creation date.
        pickDate(ib, R.id.edit_ib_report_date_from, 2025, 9, 1);
        assertEquals("no earlier than the account", "2026-01-15", text(ib, R.id.edit_ib_report_date_from));
        pickDate(ib, R.id.edit_ib_report_date_from, 2026, 2, 1);
        pickDate(ib, R.id.edit_ib_report_date_to, 2026, 2, 31);
        assertEquals("2026-03-01", text(ib, R.id.edit_ib_report_date_from));
        assertEquals("2026-03-31", text(ib, R.id.edit_ib_report_date_to));
        ib.findViewById(R.id.button_ib_report).performClick();
        // Only commissions inside the chosen range are summed: 100 + 50.5 = 150.50, shown with two
        // decimals and "$".
        waitFor(() -> text(ib, R.id.text_ib_commission).equals("150.50 $"));
    }

    @Test
    public void clientsAreListedSearchedAndOpened() throws Exception {
        IbActivity ib = partner();
        ib.findViewById(R.id.button_ib_clients_count).performClick();
        Intent intent = shadowOf(ib).getNextStartedActivity();
        IbClientsActivity clients = Robolectric.buildActivity(IbClientsActivity.class, intent).setup().get();
        ListView list = (ListView) clients.findViewById(R.id.list_ib_clients);
        // The list has a header, so its adapter is a HeaderViewListAdapter and rows are counted on
        // the wrapped one.
        waitFor(() -> list.getAdapter() != null && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);
        assertEquals(clients.getString(R.string.text_ib_account_num) + " 3100001", text(clients, R.id.text_ib_clients_account_num));

        ((CheckBox) clients.findViewById(R.id.check_ib_clients_only_active)).setChecked(true);
        // Searching with only-active checked leaves the one active client.
        clients.findViewById(R.id.button_ib_clients_search).performClick();
        waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);

        shadowOf(list).populateItems();
        // Child 0 is the header, so child 1 is the first client row; its details dialog shows Bob
        // Stone.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Dialog details = shownDialog(clients);
        assertEquals("Bob Stone", ((TextView) details.findViewById(R.id.text_ib_client_name)).getText().toString());
        assertEquals("bob.stone@example.com", ((TextView) details.findViewById(R.id.text_ib_client_email)).getText().toString());
    }

    @Test
    public void depositAndWithdrawOpenForTheIbAccount() throws Exception {
        IbActivity ib = partner();
        ib.findViewById(R.id.button_ib_deposit).performClick();
        Intent deposit = shadowOf(ib).getNextStartedActivity();
        assertEquals(DepositAccountActivity.class.getName(), deposit.getComponent().getClassName());
        // for_deposit carries the IB account number first, then its currency.
        assertEquals("3100001 USD 1 0", deposit.getStringExtra("for_deposit"));
        assertTrue(((Button) ib.findViewById(R.id.button_ib_withdraw)).isEnabled());
        ib.findViewById(R.id.button_ib_withdraw).performClick();
        Intent withdraw = shadowOf(ib).getNextStartedActivity();
        assertEquals(WithdrawAccountActivity.class.getName(), withdraw.getComponent().getClassName());
        // for_withdraw is the for_deposit string followed by two more values, both 250 as seeded.
        assertEquals("3100001 USD 1 0 250 250", withdraw.getStringExtra("for_withdraw"));
    }
}
