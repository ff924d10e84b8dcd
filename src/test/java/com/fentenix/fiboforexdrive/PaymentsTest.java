/*
 * Tests deposits and withdrawals reached the way a user does. open() logs in, goes from the main
 * page to the real accounts list, clicks the first account and picks deposit or withdraw in the
 * chooser dialog, then builds the target screen from the started intent. Each test creates a user
 * first, since account() and open() read the phone field. Accounts are added to
 * server.realAccounts before open() so the list has them. Payment method buttons and their dialog
 * ids are checked by order, and sent payments, withdrawals and SMS codes are read back from the
 * fake server.
 */
package com.fentenix.fiboforexdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.activities.DepositAccountActivity;
import com.fentenix.fiboforexdrive.activities.WebViewActivity;
import com.fentenix.fiboforexdrive.activities.WithdrawAccountActivity;
import com.google.gson.JsonObject;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Deposit and withdrawal from a real account, opened from the accounts list. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest extends AppTestBase {

    /**
     * Phone of the user each test creates first; account() and open() both depend on it being set.
     */
    private String phone;

    private JsonObject account(String currency, String balance) {
        JsonObject account = new JsonObject();
        // Numbers accounts from the list size: the first gets 100001, the second 100002.
        account.addProperty("account_num", String.valueOf(100000 + server.realAccounts.get(phone).size() + 1));
        account.addProperty("account_type_id", "1");
        account.addProperty("balance", balance);
        account.addProperty("equity", balance);
        account.addProperty("margin_free", balance);
        account.addProperty("leverages", "100");
        account.addProperty("account_deposit", currency);
        server.realAccounts.get(phone).add(account);
        return account;
    }

    /** Logs in, lists the real accounts and picks deposit (0) or withdraw (1) on the first one. */
    private <T extends Activity> T open(Class<T> screen, int choice) throws Exception {
        // Logs in with the password every test creates its user with.
        MainActivity main = mainPage(phone, "secret1");
        main.findViewById(R.id.button_main_profile).performClick();
        RealAccountsActivity real = Robolectric.buildActivity(RealAccountsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the accounts screen holds at least one account before clicking.
        waitFor(() -> real.accounts.size() > 0);
        android.widget.ListView list = (android.widget.ListView) real.findViewById(R.id.list_real_accounts);
        // Position 0 is the first account; no view is passed, only the position.
        list.performItemClick(null, 0, 0);
        // Item 0 of the dialog that appears leads to deposit and item 1 to withdraw.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        Intent intent = shadowOf(real).getNextStartedActivity();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Only the deposit screen is waited on, until its latest dialog stops showing; for any
        // other class the instanceof test makes the condition true at once.
        waitFor(() -> !(activity instanceof DepositAccountActivity) || !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    @Test
    public void depositPaymentOpensThePaymentPageWithTheServersFields() throws Exception {
        phone = newUser("secret1", "22", "272");
        JsonObject account = account("USD", "0");
        DepositAccountActivity deposit = open(DepositAccountActivity.class, 0);

        deposit.findViewById(R.id.button_deposit_account_yandex).performClick();
        // Dialog ids follow button order, yandex 201 through zotapay 206, which the loop in the
        // next test relies on.
        waitFor(() -> shownDialogId(deposit) == 201);
        Dialog form = shownDialog(deposit);
        EditText amount = (EditText) form.findViewById(R.id.edit_deposit_account_amount);
        amount.setText("150");
        // The DONE action is sent before the result text is read. With the figures in the comment
        // below, 150 × (1 − 0.0235) = 146.475 RUR, and 146.475 / 90 = 1.6275, shown as 1.63 USD.
        amount.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // 150 RUR less the 2.35% fee, at 90 RUR to the dollar
        assertEquals("1.63 USD", ((TextView) form.findViewById(R.id.text_deposit_account_amount_get)).getText().toString());
        form.findViewById(R.id.button_deposit_account_deposit).performClick();
        waitFor(() -> nextStarted(deposit) != null);

        Intent page = nextStarted(deposit);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The payment the app created is the last one the server recorded.
        JsonObject payment = server.payments.get(server.payments.size() - 1);
        assertEquals(app.getString(R.string.url_api) + "pay/yandex", page.getStringExtra("url"));
        // The trailing & makes the match exact, so an order id that is only a prefix of a longer
        // one does not pass.
        assertTrue(page.getStringExtra("data").contains("order_id=" + payment.get("order_id").getAsString() + "&"));
        assertEquals(account.get("account_num").getAsString(), payment.get("account").getAsString());
        assertEquals("RUR", payment.get("currency").getAsString());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        android.webkit.WebView view = (android.webkit.WebView) web.findViewById(R.id.web_view_payment);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves. The qiwi link below therefore takes the no-handler path, and the page
        // must still report the link as handled.
        shadowOf(app).checkActivities(true);
        assertTrue("a payment link with no app for it leaves the page open",
                shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "qiwi://order/1"));
    }

    @Test
    public void eachDepositMethodShowsItsDialogAndOnlyOfferedMethodsShow() throws Exception {
        phone = newUser("secret1", "22", "397");
        // With deposit_qiwi set to "0" the qiwi layout is hidden, yet the loop still clicks its
        // button and expects dialog 205.
        server.users.get(phone).addProperty("deposit_qiwi", "0");
        account("USD", "0");
        DepositAccountActivity deposit = open(DepositAccountActivity.class, 0);
        assertEquals(android.view.View.VISIBLE, deposit.findViewById(R.id.layout_deposit_account_yandex).getVisibility());
        assertEquals(android.view.View.GONE, deposit.findViewById(R.id.layout_deposit_account_qiwi).getVisibility());
        int[] buttons = {R.id.button_deposit_account_yandex, R.id.button_deposit_account_raidopay, R.id.button_deposit_account_webmoney,
                R.id.button_deposit_account_blockchain, R.id.button_deposit_account_qiwi, R.id.button_deposit_account_zotapay};
        // Button i opens dialog 201 + i: yandex 201, raidopay 202, webmoney 203, blockchain 204,
        // qiwi 205, zotapay 206. Each dialog is dismissed before the next click.
        for (int i = 0; i < buttons.length; i++) {
            deposit.findViewById(buttons[i]).performClick();
            int dialogId = 201 + i;
            waitFor(() -> shownDialogId(deposit) == dialogId);
            shownDialog(deposit).dismiss();
        }
    }

    @Test
    public void eachWithdrawMethodShowsItsDialog() throws Exception {
        phone = newUser("secret1", "22", "397");
        account("USD", "1000");
        WithdrawAccountActivity withdraw = open(WithdrawAccountActivity.class, 1);
        int[] buttons = {R.id.button_withdraw_account_yandex, R.id.button_withdraw_account_raidopay, R.id.button_withdraw_account_webmoney,
                R.id.button_withdraw_account_blockchain, R.id.button_withdraw_account_qiwi, R.id.button_withdraw_account_zotapay};
        // Withdraw dialogs run from 301 to 306 in the same button order.
        for (int i = 0; i < buttons.length; i++) {
            withdrawForm(withdraw, buttons[i], 301 + i).dismiss();
        }
    }

    @Test
    public void raidopayAndZotapayDepositsAreSentInEachOfferedCurrency() throws Exception {
        phone = newUser("secret1", "22", "301");
        account("USD", "0");
        DepositAccountActivity deposit = open(DepositAccountActivity.class, 0);
        int[][] methods = {{R.id.button_deposit_account_raidopay, 202}, {R.id.button_deposit_account_zotapay, 206}};
        for (int[] method : methods) {
            // Opens the form once per currency and once more. With three currencies in the
            // spinner, passes 0, 1 and 2 each send a payment and pass 3 only closes the form.
            for (int i = 0; ; i++) {
                deposit.findViewById(method[0]).performClick();
                waitFor(() -> shownDialogId(deposit) == method[1]);
                Dialog form = shownDialog(deposit);
                Spinner currencies = (Spinner) form.findViewById(R.id.spinner_deposit_account_currency);
                if (i == currencies.getCount()) {
                    form.dismiss();
                    break;
                }
                choose(currencies, i);
                ((EditText) form.findViewById(R.id.edit_deposit_account_amount)).setText("250");
                // Counts payments before the send, so the new payment is the one at the old size
                // and its currency must match the spinner item chosen.
                int payments = server.payments.size();
                form.findViewById(R.id.button_deposit_account_deposit).performClick();
                waitFor(() -> server.payments.size() == payments + 1);
                assertEquals(currencies.getItemAtPosition(i), server.payments.get(payments).get("currency").getAsString());
            }
        }
    }

    @Test
    public void unconfirmedEmailClosesTheDepositWithItsMessage() throws Exception {
        phone = newUser("secret1", "22", "272");
        server.users.get(phone).addProperty("activation_code", "a1b2");
        account("USD", "0");
        DepositAccountActivity deposit = open(DepositAccountActivity.class, 0);
        // With an activation_code on the user, the deposit screen must finish with result code 102
        // and the confirm-email toast.
        assertTrue(deposit.isFinishing());
        assertEquals(102, shadowOf(deposit).getResultCode());
        assertEquals(deposit.getString(R.string.alert_error_confirm_email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ibBonusAccountIsRefusedDeposits() throws Exception {
        phone = newUser("secret1", "22", "272");
        JsonObject account = account("USD", "0");
        // Marked as a bonus account with program_id 19, this account is refused: the deposit
        // screen finishes with the access toast.
        account.addProperty("is_bonus_account", "1");
        account.addProperty("program_id", "19");
        DepositAccountActivity deposit = open(DepositAccountActivity.class, 0);
        waitFor(deposit::isFinishing);
        assertEquals(deposit.getString(R.string.alert_error_access), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amountRulesRefuseWithTheirAlerts() throws Exception {
        phone = newUser("secret1", "22", "397");
        account("USD", "0");
        DepositAccountActivity deposit = open(DepositAccountActivity.class, 0);
        int payments = server.payments.size();

        deposit.findViewById(R.id.button_deposit_account_zotapay).performClick();
        waitFor(() -> shownDialogId(deposit) == 206);
        Dialog form = shownDialog(deposit);
        // For this user zotapay preselects ZAR. 5 falls below the 10 ZAR minimum and 2000 above
        // the 1000 ZAR maximum, and each refusal shows its limit in the toast.
        assertEquals("ZAR", ((Spinner) form.findViewById(R.id.spinner_deposit_account_currency)).getSelectedItem());
        ((EditText) form.findViewById(R.id.edit_deposit_account_amount)).setText("5");
        form.findViewById(R.id.button_deposit_account_deposit).performClick();
        assertEquals(deposit.getString(R.string.alert_error_payments_min_amount_deposit) + " 10 ZAR", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.edit_deposit_account_amount)).setText("2000");
        form.findViewById(R.id.button_deposit_account_deposit).performClick();
        assertEquals(deposit.getString(R.string.alert_error_payments_max_amount_deposit) + " 1000 ZAR", ShadowToast.getTextOfLatestToast());
        // Neither refused amount reached the server.
        assertEquals(payments, server.payments.size());

        form.dismiss();
        deposit.findViewById(R.id.button_deposit_account_qiwi).performClick();
        waitFor(() -> shownDialogId(deposit) == 205);
        Dialog qiwi = shownDialog(deposit);
        ((EditText) qiwi.findViewById(R.id.edit_deposit_account_amount)).setText("4");
        // An amount of 4 in the qiwi form is refused with the qiwi amount alert, again with no
        // payment sent.
        qiwi.findViewById(R.id.button_deposit_account_deposit).performClick();
        assertEquals(deposit.getString(R.string.alert_error_payments_qiwi_amount), ShadowToast.getTextOfLatestToast());
        assertEquals(payments, server.payments.size());
    }

    @Test
    public void blockchainAddressIsStoredAndCopied() throws Exception {
        phone = newUser("secret1", "22", "272");
        account("USD", "0");
        DepositAccountActivity deposit = open(DepositAccountActivity.class, 0);

        int payments = server.payments.size();
        deposit.findViewById(R.id.button_deposit_account_blockchain).performClick();
        waitFor(() -> shownDialogId(deposit) == 204);
        shownDialog(deposit).findViewById(R.id.button_deposit_account_deposit).performClick();
        // Waits for three things at once: the payment recorded, a dialog shown and the address
        // text filled, since the address arrives after the send.
        waitFor(() -> server.payments.size() == payments + 1 && shownDialog(deposit) != null
                && ((TextView) shownDialog(deposit).findViewById(R.id.text_deposit_account_blockchain_address)).length() > 0);

        // The address the server put in the user's profile must also be saved in the stored login
        // data and shown in the dialog.
        String address = server.users.get(phone).getAsJsonObject("user_profile").get("reg_blockchain_pay").getAsString();
        JSONObject stored = new JSONObject(prefs().getString("user_login_data", "")).getJSONObject("data").getJSONObject("user_profile");
        assertEquals(address, stored.getString("reg_blockchain_pay"));
        Dialog shown = shownDialog(deposit);
        assertEquals(address, ((TextView) shown.findViewById(R.id.text_deposit_account_blockchain_address)).getText().toString());
        // The copy button puts the same address on the clipboard as its first item.
        shown.findViewById(R.id.button_deposit_account_copy).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Clicks a withdraw method and waits for its dialog id before returning the dialog.
     */
    private Dialog withdrawForm(WithdrawAccountActivity withdraw, int button, int dialogId) throws Exception {
        withdraw.findViewById(button).performClick();
        waitFor(() -> shownDialogId(withdraw) == dialogId);
        return shownDialog(withdraw);
    }

    @Test
    public void withdrawalNeedsTheRightSmsCode() throws Exception {
        phone = newUser("secret1", "22", "272");
        JsonObject account = account("USD", "1000");
        WithdrawAccountActivity withdraw = open(WithdrawAccountActivity.class, 1);

        Dialog form = withdrawForm(withdraw, R.id.button_withdraw_account_raidopay, 302);
        ((EditText) form.findViewById(R.id.edit_withdraw_account_amount)).setText("100");
        ((EditText) form.findViewById(R.id.edit_withdraw_account_receiver)).setText("wallet-1");
        form.findViewById(R.id.button_withdraw_account_receive_sms).performClick();
        // The SMS request counts as done once the screen's codes map holds sms_id; the server's
        // last code for the user is read after that.
        waitFor(() -> withdraw.codes.containsKey("sms_id"));
        String code = server.lastSmsCode(phone);
        ((EditText) form.findViewById(R.id.edit_withdraw_account_sms_code)).setText(code.equals("0000") ? "1111" : "0000");
        form.findViewById(R.id.button_withdraw_account_withdraw).performClick();
        waitFor(() -> snackbarText(withdraw) != null);
        // A wrong code shows the SMS-code snackbar, and no withdrawal is stored.
        assertEquals(withdraw.getString(R.string.alert_error_sms_code), snackbarText(withdraw));
        assertEquals(0, server.withdrawals.size());

        // The form is filled again, now with the real code.
        Dialog again = withdrawForm(withdraw, R.id.button_withdraw_account_raidopay, 302);
        ((EditText) again.findViewById(R.id.edit_withdraw_account_amount)).setText("100");
        ((EditText) again.findViewById(R.id.edit_withdraw_account_receiver)).setText("wallet-1");
        ((EditText) again.findViewById(R.id.edit_withdraw_account_sms_code)).setText(code);
        again.findViewById(R.id.button_withdraw_account_withdraw).performClick();
        // After a send with the real code the test waits for dialog 400; by then the server holds
        // one withdrawal.
        waitFor(() -> shownDialogId(withdraw) == 400);
        assertEquals(1, server.withdrawals.size());
        // The balance is 1000 less the 100 withdrawn; the fake server writes it back as a decimal
        // string, hence 900.0.
        assertEquals("900.0", account.get("balance").getAsString());
        assertEquals("wallet-1", server.withdrawals.get(0).get("receiver").getAsString());
    }

    @Test
    public void webmoneyWithdrawOffersThePursesAndBlockchainRatesAreScaled() throws Exception {
        phone = newUser("secret1", "22", "272");
        account("USD", "1000");
        server.purses.get(phone).add("Z123456789012");
        WithdrawAccountActivity withdraw = open(WithdrawAccountActivity.class, 1);

        Dialog form = withdrawForm(withdraw, R.id.button_withdraw_account_webmoney, 303);
        Spinner purses = (Spinner) form.findViewById(R.id.spinner_withdraw_account_receiver);
        // The purse added on the server is the receiver preselected in the webmoney form.
        assertEquals("Z123456789012", purses.getSelectedItem());
        form.dismiss();

        withdrawForm(withdraw, R.id.button_withdraw_account_blockchain, 304);
        // The blockchain dialog is a fragment whose params argument is a list; element 1 is the
        // map of rates by coin.
        @SuppressWarnings("unchecked")
        Map<String, Double> rates = (Map<String, Double>) ((java.util.ArrayList) shownFragmentParams(withdraw)).get(1);
        // The rates shown are the server courses scaled down, BTC divided by 1000 and ETH by 100,
        // so a BTC course of 50000 would give 50; the tolerance absorbs rounding.
        assertEquals(server.courses.get("BTC") / 1000, rates.get("BTC"), 1e-12);
        assertEquals(server.courses.get("ETH") / 100, rates.get("ETH"), 1e-12);
    }

    private static Object shownFragmentParams(Activity activity) {
        // Runs pending main-looper work so the dialog fragment is added before it is looked up by
        // its Dialog tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentByTag("Dialog").getArguments().getSerializable("params");
    }
}
