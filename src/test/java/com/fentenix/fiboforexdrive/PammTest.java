/*
 * Tests the PAMM entry screen and the manager screen against the fake server. pamm() makes a fresh
 * user with a chosen confirm_personality value plus one plain real account, then logs in.
 * account() and closedAccount() add rows straight into server.realAccounts and
 * server.pammOldAccounts for that user. A PammManagerActivity is built from the intent the entry
 * screen's manager button starts. It loads on creation, so tests that add data afterwards build a
 * new one from the same intent. Both manager lists are header-wrapped, so rows() counts the
 * wrapped adapter and row data is read at position 1.
 */
package com.fentenix.fiboforexdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.fentenix.fiboforexdrive.activities.PammManagerActivity;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** PAMM: who may enter, the manager's current and closed accounts, and opening a PAMM account. */
@RunWith(RobolectricTestRunner.class)
public class PammTest extends AppTestBase {

    /**
     * Phone of the most recent pamm() user; every helper keys the fake server's maps with it.
     */
    private String phone;

    /**
     * Appends a real account with fixed balances to the current user's server list and returns
     * that same object. pamm_name is set only when given, so a null name makes a plain account.
     */
    private JsonObject account(String number, String pammName) {
        JsonObject account = new JsonObject();
        account.addProperty("account_num", number);
        account.addProperty("account_type_id", "1");
        account.addProperty("balance", "1000");
        account.addProperty("equity", "1000");
        account.addProperty("margin_free", "1000");
        account.addProperty("account_deposit", "USD");
        account.addProperty("date_create", "2026-05-04 09:30:00");
        if (pammName != null) {
            account.addProperty("pamm_name", pammName);
        }
        server.realAccounts.get(phone).add(account);
        return account;
    }

    /**
     * Each call makes a new user, so one test can try several cases. The plain account is numbered
     * from the phone's characters from index 9 on, and it is added before login so the first load
     * sees it.
     */
    private PammActivity pamm(String personality) throws Exception {
        phone = newUser("secret1", "22", "272");
        server.users.get(phone).addProperty("confirm_personality", personality);
        account("100" + phone.substring(9), null);
        mainPage(phone, "secret1");
        return Robolectric.buildActivity(PammActivity.class).setup().get();
    }

    @Test
    public void accessNeedsLoginAndBothConfirmations() throws Exception {
        // With no one logged in, the screen must finish at once with the HTTP auth toast.
        PammActivity anonymous = Robolectric.buildActivity(PammActivity.class).setup().get();
        assertTrue(anonymous.isFinishing());
        assertEquals(anonymous.getString(R.string.alert_error_http_auth), ShadowToast.getTextOfLatestToast());

        // A confirm_personality of "1" is refused with the access alert, while "3" is let in
        // below.
        PammActivity unconfirmed = pamm("1");
        assertTrue(unconfirmed.isFinishing());
        assertEquals(unconfirmed.getString(R.string.alert_error_access), ShadowToast.getTextOfLatestToast());

        // Blacklists the same value the user is created with; clearing in finally keeps the list
        // empty for the last case even if an assertion here fails.
        server.blacklistCountries.add("272");
        try {
            PammActivity blacklisted = pamm("3");
            assertTrue(blacklisted.isFinishing());
            assertEquals(blacklisted.getString(R.string.alert_error_access), ShadowToast.getTextOfLatestToast());
        } finally {
            server.blacklistCountries.clear();
        }

        PammActivity confirmed = pamm("3");
        assertFalse(confirmed.isFinishing());
        // Both buttons are enabled only once the screen has loaded, so the wait comes before the
        // checks.
        waitFor(() -> confirmed.findViewById(R.id.button_pamm_manager).isEnabled());
        assertTrue(confirmed.findViewById(R.id.button_pamm_investor).isEnabled());
    }

    /**
     * Waits for the manager button, clicks it and builds the manager screen from the intent it
     * started.
     */
    private PammManagerActivity manager() throws Exception {
        PammActivity screen = pamm("3");
        waitFor(() -> screen.findViewById(R.id.button_pamm_manager).isEnabled());
        screen.findViewById(R.id.button_pamm_manager).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(PammManagerActivity.class, intent).setup().get();
    }

    /**
     * Counts the data rows of the given list, leaving out the header; an unset adapter counts as
     * 0.
     */
    private static int rows(PammManagerActivity manager, int list) {
        ListView view = (ListView) manager.findViewById(list);
        return view.getAdapter() == null ? 0 : ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * Adds one closed PAMM account with fixed dates and result for the current user.
     */
    private void closedAccount() {
        JsonObject old = new JsonObject();
        old.addProperty("account_num", "2100009");
        old.addProperty("name", "Old Fund");
        old.addProperty("date_create", "2025-01-01");
        old.addProperty("date_end", "2025-12-31");
        old.addProperty("op", "12.5%");
        server.pammOldAccounts.get(phone).add(old);
    }

    @Test
    public void managerSeesCurrentAndClosedAccounts() throws Exception {
        PammManagerActivity empty = manager();
        waitFor(() -> shownDialogId(empty) == 0);
        // The only account pamm() made has no pamm_name, so the hint is shown.
        assertEquals(android.view.View.VISIBLE, empty.findViewById(R.id.text_pamm_manager_hint).getVisibility());

        account("2200001", "Alpha Fund");
        closedAccount();
        // A new screen is built from the same intent, since the first one loaded before these
        // accounts existed.
        PammManagerActivity manager = Robolectric.buildActivity(PammManagerActivity.class, empty.getIntent()).setup().get();
        // The plain account is not listed; only Alpha Fund and the one closed account appear.
        waitFor(() -> rows(manager, R.id.list_pamm_manager_accounts) == 1 && rows(manager, R.id.list_pamm_manager_oldaccounts) == 1);
        Map row = (Map) ((ListView) manager.findViewById(R.id.list_pamm_manager_accounts)).getAdapter().getItem(1);
        assertEquals("Alpha Fund", row.get("pamm_name"));
        Map closed = (Map) ((ListView) manager.findViewById(R.id.list_pamm_manager_oldaccounts)).getAdapter().getItem(1);
        assertEquals("12.5%", closed.get("op"));
    }

    @Test
    public void pammAccountIsOpenedWithAFreeNameAndItsEndDate() throws Exception {
        // The first manager screen serves only for its intent.
        Intent intent = manager().getIntent();
        closedAccount();
        PammManagerActivity manager = Robolectric.buildActivity(PammManagerActivity.class, intent).setup().get();
        waitFor(() -> rows(manager, R.id.list_pamm_manager_oldaccounts) == 1);
        // The phone tail keeps the name unique per user. The account is added to the server after
        // the screen loaded, so the clash is found only on send.
        String taken = "Taken" + phone.substring(9);
        account("2200002", taken);

        manager.findViewById(R.id.button_pamm_manager_open).performClick();
        waitFor(() -> shownDialogId(manager) == 802);
        Dialog form = shownDialog(manager);
        ((EditText) form.findViewById(R.id.edit_pamm_manager_open_name)).setText(taken);
        form.findViewById(R.id.button_pamm_manager_open_send).performClick();
        waitFor(() -> manager.getString(R.string.alert_error_pamm_name_exists).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) form.findViewById(R.id.edit_pamm_manager_open_name)).setText("Growth" + phone.substring(9));
        // With a free name, the first send fills the end-date button with a yyyy-mm-dd date
        // instead of opening the account; the second send opens it.
        form.findViewById(R.id.button_pamm_manager_open_send).performClick();
        Button dateEnd = (Button) form.findViewById(R.id.button_pamm_manager_open_date_end);
        waitFor(() -> dateEnd.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));

        form.findViewById(R.id.button_pamm_manager_open_send).performClick();
        waitFor(() -> rows(manager, R.id.list_pamm_manager_accounts) == 2);
        List<JsonObject> accounts = server.realAccounts.get(phone);
        // The new account is the last one appended for this user, and its date_end equals the date
        // the button showed.
        JsonObject opened = accounts.get(accounts.size() - 1);
        assertEquals("Growth" + phone.substring(9), opened.get("pamm_name").getAsString());
        assertEquals(dateEnd.getText().toString(), opened.get("date_end").getAsString());
        // After opening, no dialog is left and the accounts list is visible, holding the taken
        // account and the new one.
        assertEquals(0, shownDialogId(manager));
        assertEquals(android.view.View.VISIBLE, manager.findViewById(R.id.list_pamm_manager_accounts).getVisibility());
    }
}
