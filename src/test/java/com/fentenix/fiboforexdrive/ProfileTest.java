/*
 * Drives the profile screens under Robolectric against the base class's test server. Each test
 * creates a user with newUser, logs in through mainPage, then builds screens, clicks their views
 * and polls with waitFor until a text, dialog id, snackbar or the server's stored user matches.
 * follow checks each move between screens by reading the next started intent and builds the target
 * activity from that intent, so extras pass from step to step. The server's users map is read to
 * assert saved fields and written to change data behind the app. AccountRequestHandler and
 * LocationLoader are also built directly to reach server replies without going through the UI.
 */
package com.fentenix.fiboforexdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.account.AccountRequestHandler;
import com.fentenix.fiboforexdrive.account.LocationLoader;
import com.fentenix.fiboforexdrive.activities.ProfileDocumentActivity;
import com.fentenix.fiboforexdrive.activities.ProfilePersonalActivity;
import com.fentenix.fiboforexdrive.activities.ProfilePersonalityActivity;
import com.fentenix.fiboforexdrive.activities.ProfileQuestionaryActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The profile, the trader profile's three steps, identity confirmation and the profile calls. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestBase {

    private static String text(Activity activity, int id) {
        // Casts whatever view the id names to TextView, so EditText and AutoCompleteTextView ids
        // work here too, since both extend TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // If the activity started nothing, this is null and the getComponent call below throws a
        // NullPointerException instead of failing the assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds the target from the very intent that was started, so any extras the previous
        // screen put in reach the new one.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Presses the OK button of the dialog the app shows. */
    private static void ok(Activity activity, int button) {
        // Looks inside the dialog's own view tree, because a dialog's buttons live in its window
        // and cannot be found through the activity.
        shownDialog(activity).findViewById(button).performClick();
    }

    private ProfileActivity profile(String phone) throws Exception {
        mainPage(phone, "secret1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The name arrives from the server after setup returns, so the test polls until the field
        // is no longer empty before using the screen.
        waitFor(() -> !text(profile, R.id.text_profile_name).isEmpty());
        return profile;
    }

    @Test
    public void profileShowsTheUserRefreshesItAndLeadsAClientToIdentityConfirmation() throws Exception {
        String phone = newUser("secret1", "22", "272");
        ProfileActivity profile = profile(phone);
        // The last name comes first. Changing last_name below to "Brown" turns this into "Brown
        // Anna".
        assertEquals("Smith Anna", text(profile, R.id.text_profile_name));
        assertEquals(phone, text(profile, R.id.text_profile_phone));

        server.users.get(phone).addProperty("last_name", "Brown");
        // Editing the stored user and calling onResume makes the screen fetch again; the result is
        // awaited because the reload is asynchronous.
        profile.onResume();
        waitFor(() -> text(profile, R.id.text_profile_name).equals("Brown Anna"));

        profile.findViewById(R.id.button_profile_trader).performClick();
        // For this user the trader button shows dialog id 8 instead of opening a step directly.
        assertEquals(8, shownDialogId(profile));
        ok(profile, R.id.button_profile_open_ok);
        follow(profile, ProfilePersonalityActivity.class);
    }

    @Test
    public void traderProfileIsFilledInThreeSteps() throws Exception {
        String phone = newUser("secret1", "23", "272");
        ProfileActivity profile = profile(phone);
        profile.findViewById(R.id.button_profile_trader).performClick();
        ok(profile, R.id.button_profile_open_ok);
        // The controller is kept, not just the activity, so the screen can be stopped and
        // restarted later in the test.
        org.robolectric.android.controller.ActivityController<ProfilePersonalActivity> step =
                Robolectric.buildActivity(ProfilePersonalActivity.class, shadowOf(profile).getNextStartedActivity()).setup();
        ProfilePersonalActivity personal = step.get();

        AutoCompleteTextView nationality = (AutoCompleteTextView) personal.findViewById(R.id.edit_profile_personal_nationality_name);
        // Waits until the nationality suggestions hold one entry per server country, so that the
        // forward check has a list to compare the typed name against.
        waitFor(() -> nationality.getAdapter() != null && nationality.getAdapter().getCount() == server.countries.size());
        ((EditText) personal.findViewById(R.id.edit_profile_personal_lastname)).setText("smith");
        ((EditText) personal.findViewById(R.id.edit_profile_personal_firstname)).setText("hanna");
        // The birth date field opens a date picker inside a DialogFragment tagged "DateDialog".
        // Idling the main looper commits that fragment, so getDialog is not null when it is read.
        personal.findViewById(R.id.edit_profile_personal_birthdate).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog dateDialog = (DatePickerDialog) ((android.app.DialogFragment) personal.getFragmentManager().findFragmentByTag("DateDialog")).getDialog();
        // DatePicker months count from zero, so month 4 is May and the field shows "1990-05-07".
        dateDialog.updateDate(1990, 4, 7);
        dateDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1990-05-07", text(personal, R.id.edit_profile_personal_birthdate));

        nationality.setText("Atlantis");
        personal.findViewById(R.id.button_profile_personal_forward).performClick();
        assertEquals(personal.getString(R.string.alert_error_name_invalid2), snackbarText(personal));
        // A name missing from the list raises the snackbar and also empties the field.
        assertEquals("", nationality.getText().toString());

        nationality.setText("Germany");
        personal.findViewById(R.id.button_profile_personal_forward).performClick();
        // Going forward capitalises the typed "smith" in place.
        assertEquals("Smith", text(personal, R.id.edit_profile_personal_lastname));
        ProfileDocumentActivity document = follow(personal, ProfileDocumentActivity.class);
        step.pause().stop().restart().start().resume();
        // After the stop and restart, "hanna" still reads "Hanna", so the forward step's
        // capitalisation survives the lifecycle round trip.
        assertEquals("coming back keeps the names", "Hanna", text(personal, R.id.edit_profile_personal_firstname));

        document.findViewById(R.id.button_profile_document_send).performClick();
        assertEquals(document.getString(R.string.alert_empty_field),
                ((android.support.design.widget.TextInputLayout) document.findViewById(R.id.layout_profile_document_document_num)).getError());
        ((EditText) document.findViewById(R.id.edit_profile_document_document_num)).setText("AB 123456");
        ((EditText) document.findViewById(R.id.edit_profile_document_document_issue)).setText("Berlin, office 4");
        document.findViewById(R.id.button_profile_document_send).performClick();
        // Sending is asynchronous; dialog id 9 appears only once the server has answered.
        waitFor(() -> shownDialogId(document) == 9);

        JsonObject user = server.users.get(phone);
        // The questionary check further down reads from this same object, so the test expects the
        // server to add to user_profile in place rather than replace it.
        JsonObject saved = user.getAsJsonObject("user_profile");
        assertEquals("1990-05-07", saved.get("birth_date").getAsString());
        // Although "Germany" was typed, the stored nationality is the value "353" and not the
        // name.
        assertEquals("353", saved.get("nationality").getAsString());
        assertEquals("AB 123456", saved.get("document_num").getAsString());
        // The user was created with group "23"; finishing this step leaves it at "24".
        assertEquals("24", user.get("groupID").getAsString());
        ok(document, R.id.button_profile_final_ok);
        ProfileQuestionaryActivity questionary = follow(document, ProfileQuestionaryActivity.class);

        ((EditText) questionary.findViewById(R.id.edit_profile_questionary_experience)).setText("3 years");
        ((EditText) questionary.findViewById(R.id.edit_profile_questionary_income)).setText("50000");
        ((EditText) questionary.findViewById(R.id.edit_profile_questionary_purpose)).setText("Investment");
        questionary.findViewById(R.id.button_profile_questionary_send).performClick();
        // The questionary send shows dialog id 11 once the server has stored the answers.
        waitFor(() -> shownDialogId(questionary) == 11);
        assertEquals("Investment", saved.getAsJsonObject("questionary").get("purpose").getAsString());
        ok(questionary, R.id.button_profile_final_ok);
        follow(questionary, ProfileActivity.class);
    }

    @Test
    public void serverRefusalsOfTheProfileShowTheirSnackbars() throws Exception {
        // A second user exists so that its phone can be sent as one that is already taken.
        String other = newUser("secret1", "23", "272");
        String phone = newUser("secret1", "23", "272");
        ProfileActivity profile = profile(phone);
        // The handler is built by hand so that each server refusal can be triggered by a single
        // parameter, without filling in a form.
        AccountRequestHandler handler = new AccountRequestHandler(profile, (android.support.design.widget.FloatingActionButton) profile.findViewById(R.id.fab),
                ((AppApplication) app).getRetrofit(), serial);
        // Each row holds the field, the value to send and the name of the snackbar string
        // expected: a Cyrillic first name fails server validation, and the other user's phone
        // counts as taken.
        String[][] cases = {{"first_name", "Анна", "alert_error_server_validate"}, {"phone_mobile", other, "alert_error_sms_phone_exist"}};
        for (String[] c : cases) {
            Map<String, String> map = new HashMap<>();
            map.put("params[" + c[0] + "]", c[1]);
            handler.saveProfile(map, false);
            // The rows hold resource names, so each one is turned into an id at run time.
            int message = profile.getResources().getIdentifier(c[2], "string", profile.getPackageName());
            waitFor(() -> profile.getString(message).equals(snackbarText(profile)));
        }
        // An empty map gets neither specific refusal and ends in the general save error.
        handler.saveProfile(new HashMap<String, String>(), false);
        waitFor(() -> profile.getString(R.string.alert_error_save).equals(snackbarText(profile)));
    }

    private Uri image(int size) throws Exception {
        File file = File.createTempFile("document", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds size zero bytes, which is enough for both the empty upload and the
            // over-limit upload.
            out.write(new byte[size]);
        }
        Uri uri = Uri.fromFile(file);
        // What the file picker hands back is read through the content resolver.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new java.io.FileInputStream(file));
        return uri;
    }

    /**
     * Presses the choose button, takes the intent it started for a result, and answers it with
     * RESULT_OK and the file's Uri as the result data.
     */
    private ProfilePersonalityActivity upload(ProfilePersonalityActivity screen, int size) throws Exception {
        screen.findViewById(R.id.button_profile_personality_choose).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image(size)));
        return screen;
    }

    @Test
    public void identityDocumentIsUploadedAndTheStatusRefreshed() throws Exception {
        String phone = newUser("secret1", "22", "272");
        mainPage(phone, "secret1");
        ProfilePersonalityActivity screen = Robolectric.buildActivity(ProfilePersonalityActivity.class).setup().get();
        // Before any upload, the status shows the "none" text.
        assertEquals(screen.getString(R.string.text_profile_personality_none), text(screen, R.id.text_profile_personality_status));

        upload(screen, 0);
        waitFor(() -> screen.getString(R.string.alert_error_save).equals(snackbarText(screen)));
        // One byte over server.FILE_LIMIT is the smallest size that gives the limit error.
        upload(screen, server.FILE_LIMIT + 1);
        waitFor(() -> screen.getString(R.string.alert_error_limit_file).equals(snackbarText(screen)));

        upload(screen, 2048);
        waitFor(() -> shownDialogId(screen) == 13);
        ok(screen, R.id.button_profile_final_ok);
        // After the final OK the status switches to pending, and the server has marked the user
        // with confirm_personality "1".
        assertEquals(screen.getString(R.string.text_profile_personality_pending), text(screen, R.id.text_profile_personality_status));
        assertEquals("1", server.users.get(phone).get("confirm_personality").getAsString());
    }

    @Test
    public void verificationAndExistenceChecksShowTheirDialogsOrErrors() throws Exception {
        // The other user supplies a phone, and an email built from that phone, that both count as
        // taken.
        String other = newUser("secret1", "22", "272");
        ProfileActivity profile = profile(newUser("secret1", "22", "272"));
        AccountRequestHandler handler = new AccountRequestHandler(profile, (android.support.design.widget.FloatingActionButton) profile.findViewById(R.id.fab),
                ((AppApplication) app).getRetrofit(), serial);
        handler.sendVerification("22", "+440000000001");
        // Each check shows its own dialog id: 7 for the verification, 5 for a free email and 6 for
        // a free phone.
        waitFor(() -> shownDialogId(profile) == 7);
        handler.checkEmailExists("free@example.com");
        waitFor(() -> shownDialogId(profile) == 5);
        handler.checkSmsPhoneExists("+440000000002");
        waitFor(() -> shownDialogId(profile) == 6);
        // Builds the address from the other user's phone without its first character; the test
        // expects the server to hold this email for that user.
        handler.checkEmailExists(other.substring(1) + "@example.com");
        waitFor(() -> profile.getString(R.string.alert_error_email_exist).equals(snackbarText(profile)));
        handler.checkSmsPhoneExists(other);
        waitFor(() -> profile.getString(R.string.alert_error_sms_phone_exist).equals(snackbarText(profile)));
    }

    @Test
    public void regionsAndCitiesFillTheirFields() throws Exception {
        mainPage(newUser("secret1", "23", "272"), "secret1");
        ProfilePersonalActivity personal = Robolectric.buildActivity(ProfilePersonalActivity.class).setup().get();
        // Polls until the personal screen's own load has filled the country cache, before regions
        // are asked for by country name.
        waitFor(() -> !AppUtils.countryCache.isEmpty());
        LocationLoader loader = new LocationLoader(personal, null, ((AppApplication) app).getRetrofit(), serial);
        AutoCompleteTextView region = new AutoCompleteTextView(personal);
        loader.loadRegions(region, "United Kingdom", "");
        // An empty filter for "United Kingdom" returns both of its regions.
        waitFor(() -> region.getAdapter() != null && region.getAdapter().getCount() == 2);
        AutoCompleteTextView city = new AutoCompleteTextView(personal);
        loader.loadCities(city, "England", "lon");
        waitFor(() -> city.getAdapter() != null);
        // The "lon" filter leaves only London among England's cities.
        assertEquals(1, city.getAdapter().getCount());
        assertEquals("London", city.getAdapter().getItem(0));
        // No snackbar at all means neither location request reported an error.
        assertNull(snackbarText(personal));
    }
}
