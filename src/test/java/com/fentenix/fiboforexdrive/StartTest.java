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

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start: login against the server stand-in, then the main page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    private LoginActivity login(String phone, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_login_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.edit_login_password)).setText(password);
        ((Button) activity.findViewById(R.id.button_login)).performClick();
        return activity;
    }

    @Test
    public void loginOpensTheMainPageAndStoresTheUser() throws Exception {
        String phone = newUser("secret1", "22", "272");
        LoginActivity activity = login(phone, "secret1");
        waitFor(() -> nextStarted(activity) != null);

        Intent main = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        JSONObject data = new JSONObject(prefs().getString("user_login_data", "")).getJSONObject("data");
        assertEquals(data.getString("userID"), prefs().getString("user_id", null));
        assertEquals("Smith Anna", prefs().getString("user_name", null));
        assertEquals(phone.substring(1) + "@example.com", prefs().getString("user_email", null));

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Button demo = (Button) mainActivity.findViewById(R.id.button_main_demo);
        assertEquals(View.VISIBLE, demo.getVisibility());
        writePicture(mainActivity.getWindow().getDecorView(), "main.png");
    }

    @Test
    public void wrongPasswordShowsTheAuthErrorAndStaysOnLogin() throws Exception {
        String phone = newUser("secret1", "22", "272");
        LoginActivity activity = login(phone, "wrong");
        waitFor(() -> snackbarText(activity) != null);

        assertEquals(activity.getString(R.string.alert_error_login_auth), snackbarText(activity));
        assertNull(nextStarted(activity));
        assertNull(prefs().getString("user_login_data", null));
    }

    @Test
    public void emptyFieldIsHighlightedAndNothingIsSent() throws Exception {
        LoginActivity activity = login("", "secret1");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        EditText phone = (EditText) activity.findViewById(R.id.edit_login_phone);
        assertEquals(shadowOf(activity.getDrawable(R.drawable.edit_alert_no_border_gray)).getCreatedFromResId(),
                shadowOf(phone.getBackground()).getCreatedFromResId());
        assertNull(nextStarted(activity));
    }

    static void writePicture(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
