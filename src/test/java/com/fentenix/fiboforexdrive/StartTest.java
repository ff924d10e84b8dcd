/*
 * Drives the login and main screens under Robolectric against a local CabinetServer held in the
 * inherited server field. The tests check which screen each action starts, what lands in shared
 * preferences, and what error the user sees. Most tests first register a fresh user with newUser,
 * then sign in through login or mainPage. Tests that change global state (the running server, the
 * static system language) restore it in a finally block, so later tests see it unchanged. Started
 * screens are read from Robolectric's record of started intents, so each click is followed by one
 * read of the next started intent.
 */
package com.fentenix.fiboforexdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import android.net.Uri;

import com.fentenix.fiboforexdrive.activities.YouTubeActivity;
import com.livechatinc.inappchat.ChatWindowActivity;
import com.livechatinc.inappchat.ChatWindowConfiguration;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.CabinetServer;

/** The app's start: login against the server stand-in, then the main page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void loginOpensTheMainPageAndStoresTheUser() throws Exception {
        String phone = newUser("secret1", "22", "272");
        LoginActivity activity = login(phone, "secret1");
        // The login result arrives later than the call returns, so the test polls until some
        // activity has been started before reading it.
        waitFor(() -> nextStarted(activity) != null);

        Intent main = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The stored login response is JSON whose data object carries the user id, and the
        // separate user_id entry must match it.
        JSONObject data = new JSONObject(prefs().getString("user_login_data", "")).getJSONObject("data");
        assertEquals(data.getString("userID"), prefs().getString("user_id", null));
        assertEquals("Smith Anna", prefs().getString("user_name", null));
        assertEquals(phone.substring(1) + "@example.com", prefs().getString("user_email", null));
        assertNull("the password is not kept on the device", prefs().getString("user_password", null));

        // The recorded intent is replayed into a MainActivity so its layout can be checked and
        // drawn.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Button demo = (Button) mainActivity.findViewById(R.id.button_main_demo);
        assertEquals(View.VISIBLE, demo.getVisibility());
        // Saves a picture of the drawn screen under target for a person to inspect; it asserts
        // nothing.
        writePicture(mainActivity.getWindow().getDecorView(), "main.png");
    }

    @Test
    public void wrongPasswordShowsTheAuthErrorAndStaysOnLogin() throws Exception {
        String phone = newUser("secret1", "22", "272");
        LoginActivity activity = login(phone, "wrong");
        // A rejected password is reported in a snackbar, so the test waits until its text appears.
        waitFor(() -> snackbarText(activity) != null);

        assertEquals(activity.getString(R.string.alert_error_login_auth), snackbarText(activity));
        assertNull(nextStarted(activity));
        // After a rejected password no login response may be stored.
        assertNull(prefs().getString("user_login_data", null));
    }

    @Test
    public void emptyFieldIsHighlightedAndNothingIsSent() throws Exception {
        LoginActivity activity = login("", "secret1");
        // Runs the tasks queued on the main looper so any reaction to the click has happened
        // before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        EditText phone = (EditText) activity.findViewById(R.id.edit_login_phone);
        // Drawables are compared by the resource id they were created from, because two loads of
        // the same resource are distinct objects.
        assertEquals(shadowOf(activity.getDrawable(R.drawable.edit_alert_no_border_gray)).getCreatedFromResId(),
                shadowOf(phone.getBackground()).getCreatedFromResId());
        assertNull(nextStarted(activity));
    }

    @Test
    public void noNetworkShowsTheNetworkToast() throws Exception {
        String phone = newUser("secret1", "22", "272");
        // The port is read before stopping so that a new server can be started on the same address
        // afterward.
        int port = Uri.parse(app.getString(R.string.url_api)).getPort();
        server.stop();
        try {
            LoginActivity activity = login(phone, "secret1");
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.alert_network), ShadowToast.getTextOfLatestToast());
            assertNull(nextStarted(activity));
        } finally {
            // A new server on the same port replaces the stopped one, and the field is reassigned
            // so later uses of it reach the running instance.
            server = new CabinetServer(port);
            server.start();
        }
    }

    @Test
    public void mainPagePreviewsAndButtonsOpenTheirScreens() throws Exception {
        MainActivity main = mainPage(newUser("secret1", "22", "272"), "secret1");
        // Each of the ten previews has two views, one id without and one with a p suffix, such as
        // image_main_preview3 and image_main_preview3p. Both must open the video named by
        // url_video_preview3.
        for (int i = 1; i <= 10; i++) {
            for (String suffix : new String[]{"", "p"}) {
                // getIdentifier gives 0 for an unknown name, so findViewById returns null and the
                // click throws, failing the test for a missing preview.
                int id = main.getResources().getIdentifier("image_main_preview" + i + suffix, "id", main.getPackageName());
                main.findViewById(id).performClick();
                Intent video = shadowOf(main).getNextStartedActivity();
                assertEquals(YouTubeActivity.class.getName(), video.getComponent().getClassName());
                int url = main.getResources().getIdentifier("url_video_preview" + i, "string", main.getPackageName());
                assertEquals(main.getString(url), video.getStringExtra("video"));
            }
        }
        main.findViewById(R.id.button_main_demo).performClick();
        assertEquals(DemoAccountsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.button_main_profile).performClick();
        assertEquals(RealAccountsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void persianPreviewsOpenTheExternalLink() throws Exception {
        MainActivity main = mainPage(newUser("secret1", "22", "272"), "secret1");
        // systemLanguage is static, so it is saved here and restored in finally to keep other
        // tests on their usual language.
        String saved = com.fentenix.fiboforexdrive.helpers.AppUtils.systemLanguage;
        try {
            com.fentenix.fiboforexdrive.helpers.AppUtils.systemLanguage = "fa";
            main.findViewById(R.id.image_main_preview1).performClick();
            // While no app can resolve the link, the click starts nothing.
            assertNull("nothing opens a link that no app can show", shadowOf(main).getNextStartedActivity());

            android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
            info.activityInfo = new android.content.pm.ActivityInfo();
            info.activityInfo.packageName = "browser";
            info.activityInfo.name = "Browser";
            // Registering a resolver for exactly this URL makes the view intent resolvable, so the
            // second click must start it.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/dEyAT?playlist=359504")), info);
            main.findViewById(R.id.image_main_preview1).performClick();
            Intent link = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("https://www.aparat.com/v/dEyAT?playlist=359504", link.getDataString());
        } finally {
            com.fentenix.fiboforexdrive.helpers.AppUtils.systemLanguage = saved;
        }
    }

    @Test
    public void confirmedClientGetsTheOpenButtonWithoutTheHint() throws Exception {
        String phone = newUser("secret1", "22", "272");
        // The server's record for this user gets confirm_personality set to 3 before login, so the
        // main page is built for a confirmed client.
        server.users.get(phone).addProperty("confirm_personality", "3");
        MainActivity main = mainPage(phone, "secret1");
        assertEquals(main.getString(R.string.form_button_open), ((Button) main.findViewById(R.id.button_main_profile)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.text_real_accounts_title_hint).getVisibility());

        // A second user without that property gives the unconfirmed case for comparison.
        String other = newUser("secret1", "22", "272");
        MainActivity unconfirmed = mainPage(other, "secret1");
        assertEquals(View.VISIBLE, unconfirmed.findViewById(R.id.text_real_accounts_title_hint).getVisibility());
    }

    @Test
    public void fabOpensTheLiveChatWithTheUser() throws Exception {
        MainActivity main = mainPage(newUser("secret1", "22", "272"), "secret1");
        main.findViewById(R.id.fab).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(main.getString(R.string.livechat_license_number), chat.getStringExtra(ChatWindowConfiguration.KEY_LICENCE_NUMBER));
        assertEquals(main.getString(R.string.livechat_group_id), chat.getStringExtra(ChatWindowConfiguration.KEY_GROUP_ID));
        assertEquals("Smith Anna", chat.getStringExtra(ChatWindowConfiguration.KEY_VISITOR_NAME));
        assertEquals(prefs().getString("user_email", null), chat.getStringExtra(ChatWindowConfiguration.KEY_VISITOR_EMAIL));
    }

    @Test
    public void videoPreviewsOpenTheirVideos() throws Exception {
        // The activity is built without any login; only its preview and chat clicks are checked.
        VideoActivity videos = Robolectric.buildActivity(VideoActivity.class).setup().get();
        for (int i = 1; i <= 10; i++) {
            // Only the p-suffixed preview ids are clicked on this screen.
            int id = videos.getResources().getIdentifier("image_video_preview" + i + "p", "id", videos.getPackageName());
            videos.findViewById(id).performClick();
            Intent video = shadowOf(videos).getNextStartedActivity();
            int url = videos.getResources().getIdentifier("url_video_preview" + i, "string", videos.getPackageName());
            assertEquals(videos.getString(url), video.getStringExtra("video"));
        }
        videos.findViewById(R.id.fab).performClick();
        assertEquals(ChatWindowActivity.class.getName(), shadowOf(videos).getNextStartedActivity().getComponent().getClassName());
    }

    static void writePicture(View view, String name) throws Exception {
        // Both sizes are at least 1 because createBitmap rejects a zero width or height, which a
        // view not yet laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
