/*
 * Checks the app's static helpers with fixed inputs and exact outputs, with no server involved.
 * The reply helper compresses JSON into the same length and data form the server sends, and
 * CompressedData.inflate is expected to reverse it. Other tests cover amounts and currency signs,
 * demo and real account types, document types per language, field validation and the user status
 * flags. The validation test changes the static AppUtils.languageCode and the stored "lang"
 * preference, and puts languageCode back in a finally block.
 */
package com.fentenix.fiboforexdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.accounts.AccountTypeHelper;
import com.fentenix.fiboforexdrive.accounts.AccountTypeInfo;
import com.fentenix.fiboforexdrive.accounts.DocumentTypeHelper;
import com.fentenix.fiboforexdrive.helpers.AppUtils;
import com.fentenix.fiboforexdrive.helpers.CurrencyFormat;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: reply decoding, amounts and currencies, account and document types. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static CompressedData reply(String json, int length) {
        // The true argument gives raw deflate with no zlib header or checksum, and inflate is
        // expected to read that form.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] buffer = new byte[4096];
        // One deflate call fills the 4096-byte buffer, so inputs here have to compress to no more
        // than that size.
        int size = deflater.deflate(buffer);
        // NO_WRAP keeps line breaks out of the base64 text, which is pasted straight into a JSON
        // string literal.
        String data = Base64.encodeToString(java.util.Arrays.copyOf(buffer, size), Base64.NO_WRAP);
        return new Gson().fromJson("{\"length\":" + length + ",\"data\":\"" + data + "\"}", CompressedData.class);
    }

    @Test
    public void inflateDecodesRawDeflateUpToTheDeclaredLength() throws Exception {
        String json = "{\"status\":1,\"data\":{\"name\":\"Иван\"},\"msg\":\"\"}";
        // The length has to count UTF-8 bytes: each of the four Cyrillic letters takes two bytes,
        // so this is four more than json.length().
        int bytes = json.getBytes(StandardCharsets.UTF_8).length;
        assertEquals(json, reply(json, bytes).inflate());
        // With a declared length of 11, only the first 11 bytes come back, which is exactly
        // {"status":1.
        assertEquals("{\"status\":1", reply(json, 11).inflate());
    }

    @Test
    public void formatAccountNumberDropsWholeTensOfMillionsAboveTenMillion() {
        // Values up to and including 10000000 stay as they are. Above that, whole tens of millions
        // are removed: 25000000 gives 5000000 and 20000001 gives 1.
        assertEquals("", CurrencyFormat.formatAccountNumber(""));
        assertEquals("1234567", CurrencyFormat.formatAccountNumber("1234567"));
        assertEquals("10000000", CurrencyFormat.formatAccountNumber("10000000"));
        assertEquals("5000000", CurrencyFormat.formatAccountNumber("25000000"));
        assertEquals("1", CurrencyFormat.formatAccountNumber("20000001"));
    }

    @Test(expected = NumberFormatException.class)
    public void formatAccountNumberRefusesText() {
        // A letter in the input throws NumberFormatException, so the text is parsed as a number
        // and is not formatted character by character.
        CurrencyFormat.formatAccountNumber("12a");
    }

    @Test
    public void currencySymbolsIgnoreCaseAndUnknownCodesAreEmpty() {
        // Lookups ignore case, RUR and rub both give the rouble sign, and an unknown code gives an
        // empty string rather than null or an exception.
        assertEquals("$", CurrencyFormat.getCurrencySymbol("usd"));
        assertEquals("\u20ac", CurrencyFormat.getCurrencySymbol("EUR"));
        assertEquals("\u20BD", CurrencyFormat.getCurrencySymbol("RUR"));
        assertEquals("\u20BD", CurrencyFormat.getCurrencySymbol("rub"));
        assertEquals("G", CurrencyFormat.getCurrencySymbol("GLD"));
        assertEquals("", CurrencyFormat.getCurrencySymbol("XYZ"));
    }

    @Test
    public void demoAccountTypesMapCodesNamesAndChoices() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("MT4 Fixed", AccountTypeHelper.getAccountTypeName("12"));
        assertEquals("MT4 Floating", AccountTypeHelper.getAccountTypeName("13"));
        assertEquals("MT4 NDD", AccountTypeHelper.getAccountTypeName("85"));
        assertEquals("MT4 NDD No Commission", AccountTypeHelper.getAccountTypeName("97"));
        assertEquals("cTrader NDD", AccountTypeHelper.getAccountTypeName("44"));
        // The index is the name's position in the choice list and not its code: "MT4 Floating" has
        // code 13 but index 0.
        assertEquals(6, AccountTypeHelper.getAccountTypeIndex("MT4 NDD No Commission"));
        assertEquals(0, AccountTypeHelper.getAccountTypeIndex("MT4 Floating"));
        assertEquals("1:100", AccountTypeHelper.getLeverageLabel(context, "13", "100"));
        // Type "80" does not get a "1:" ratio; its label is a fixed string resource whatever
        // leverage value is passed.
        assertEquals(context.getString(R.string.text_accounts_item_leverage_type), AccountTypeHelper.getLeverageLabel(context, "80", "100"));
        assertArrayEquals(new String[]{"USD", "EUR", "GLD"}, AccountTypeHelper.getCurrencies("MT4 NDD"));
        // The Invest type offers no leverage choices, so an empty array comes back.
        assertEquals(0, AccountTypeHelper.getLeverages("Invest").length);
    }

    @Test
    public void realAccountTypesMapCodesNamesAndChoices() {
        Context context = RuntimeEnvironment.getApplication();
        // The Invest name comes from a string resource, which is why the real-account lookups take
        // a Context.
        String invest = context.getString(R.string.text_accounts_item_type_invest);
        assertEquals("Invest", AccountTypeInfo.getAccountTypeName("41"));
        assertEquals("MT5 NDD", AccountTypeInfo.getAccountTypeName("6"));
        assertEquals("MT4 NDD No Commission Affiliate", AccountTypeInfo.getAccountTypeName("93"));
        assertEquals("MT4 Fixed", AccountTypeInfo.getAccountTypeName("1"));
        // A display name maps back to its code: "MT4 Cent" gives MT4_CENT, and the resource Invest
        // name gives "invest".
        assertEquals("MT4_CENT", AccountTypeInfo.getAccountTypeCode(context, "MT4 Cent"));
        assertEquals("invest", AccountTypeInfo.getAccountTypeCode(context, invest));
        assertEquals(6, AccountTypeInfo.getCurrencies(context, invest).length);
        assertArrayEquals(new String[]{"USD", "EUR", "GLD", "RFC"}, AccountTypeInfo.getCurrencies(context, "MT4 NDD"));
        // The third leverage choice for MT5 NDD is 1:30.
        assertEquals("1:30", AccountTypeInfo.getLeverages("MT5 NDD")[2]);
        assertEquals(0, AccountTypeInfo.getLeverages(invest).length);
    }

    @Test
    public void documentTypesFollowTheLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        String[] base = context.getResources().getStringArray(R.array.profile_document_document_types);
        // "de" gets the base array while "ua" gets the _ru array.
        assertArrayEquals(base, DocumentTypeHelper.getDocumentTypes(context, "de"));
        assertArrayEquals(context.getResources().getStringArray(R.array.profile_document_document_types_ru),
                DocumentTypeHelper.getDocumentTypes(context, "ua"));
        assertEquals(base.length, DocumentTypeHelper.getDocumentTypeMap("de").size());
        // The index of "other" depends on the language: 5 for "de" but 6 for "fa", where "driving"
        // sits at 4.
        assertEquals(5, DocumentTypeHelper.getDocumentTypeMap("de").get("other"));
        assertEquals(6, DocumentTypeHelper.getDocumentTypeMap("fa").get("other"));
        assertEquals(4, DocumentTypeHelper.getDocumentTypeMap("fa").get("driving"));
    }
    @Test
    public void validateFieldChecksEmptinessAndTheAddressCharacters() {
        Context context = RuntimeEnvironment.getApplication();
        android.support.design.widget.TextInputLayout layout = new android.support.design.widget.TextInputLayout(context, null);
        EditText edit = new EditText(context);
        edit.setId(R.id.edit_profile_document_document_num);
        // The return value is 1 for a valid field and 0 for an invalid one; an empty document
        // number fails and sets the empty-field error.
        assertEquals(0, AppUtils.validateField(context, edit, layout));
        assertEquals(context.getString(R.string.alert_empty_field), layout.getError());
        edit.setText("AB-12/3, #4");
        assertEquals(1, AppUtils.validateField(context, edit, layout));
        // A valid value also clears the error that the previous call set.
        assertEquals(null, layout.getError());
        edit.setText("Улица 5");
        String saved = AppUtils.languageCode;
        try {
            AppUtils.languageCode = "en";
            // With languageCode "en", Cyrillic letters in an address field are rejected.
            assertEquals(0, AppUtils.validateField(context, edit, layout));
            assertEquals(context.getString(R.string.alert_error_incorrect_characters), layout.getError());
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lang", "ru").commit();
            AppUtils.validateField(context, edit, layout);
            // The result is not checked here. Only the message changes to its _ru form, so the
            // wording follows the stored "lang" preference while languageCode is still "en".
            assertEquals(context.getString(R.string.alert_error_incorrect_characters_ru), layout.getError());
            AppUtils.languageCode = "ru";
            // Once languageCode is "ru", the same Cyrillic text passes.
            assertEquals(1, AppUtils.validateField(context, edit, layout));
        } finally {
            AppUtils.languageCode = saved;
        }
        EditText name = new EditText(context);
        name.setId(R.id.edit_profile_personal_lastname);
        name.setText("Иванов");
        assertEquals("only address fields are checked for characters", 1, AppUtils.validateField(context, name, layout));
        EditText zip = new EditText(context);
        zip.setId(R.id.edit_profile_location_zip_code);
        assertEquals("a zip code may be left empty", 1, AppUtils.validateField(context, zip, layout));
    }

    @Test
    public void statusFlagsFollowTheUsersFields() throws Exception {
        // All values are strings, "null" included, the way the server sends them.
        JSONObject user = new JSONObject("{\"groupID\":\"23\",\"confirm_registration\":\"1\",\"country\":\"353\","
                + "\"activation_code\":\"null\",\"confirm_phone\":\"0\",\"confirm_personality\":\"3\"}");
        assertTrue(AppUtils.checkStatusFlag(user, "is_potential_client"));
        assertFalse(AppUtils.checkStatusFlag(user, "is_client"));
        assertFalse(AppUtils.checkStatusFlag(user, "is_confirm_registration"));
        // An activation_code of the string "null" counts as a confirmed email; "x1" below turns
        // that flag off.
        assertTrue(AppUtils.checkStatusFlag(user, "is_confirm_email"));
        assertFalse(AppUtils.checkStatusFlag(user, "is_confirm_phone"));
        // confirm_personality "3" is enough for the flag to be true.
        assertTrue(AppUtils.checkStatusFlag(user, "is_confirm_personality"));
        assertFalse(AppUtils.checkStatusFlag(user, "is_deposit_zotapay"));
        // With country "353", registration stays unconfirmed even though confirm_registration is
        // "1"; "301" turns it on, along with the deposit flag.
        user.put("country", "301");
        assertTrue("a listed country counts as registered", AppUtils.checkStatusFlag(user, "is_confirm_registration"));
        assertTrue(AppUtils.checkStatusFlag(user, "is_deposit_zotapay"));
        user.put("groupID", "50").put("activation_code", "x1");
        // groupID "50" turns on the filled-questionnaire flag.
        assertTrue(AppUtils.checkStatusFlag(user, "is_client_filled_anket"));
        assertFalse(AppUtils.checkStatusFlag(user, "is_confirm_email"));
        // A user with none of the fields yields false rather than throwing.
        assertFalse(AppUtils.checkStatusFlag(new JSONObject(), "is_client"));
    }
}
