/*
 * Checks the FAQ list, its answers and its contact buttons on activities built straight from
 * Robolectric, with no login. Rows are created and tapped through the ListView itself, so the
 * screens' own item click listeners run. The contact check first registers a handler for the exact
 * view and dial intents, then reads the intent each button started.
 */
package com.fentenix.fiboforexdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fentenix.fiboforexdrive.activities.FaqAnswersActivity;
import com.livechatinc.inappchat.ChatWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The FAQ subjects, their answers and the contact buttons, from the screens' own start. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest extends AppTestBase {

    /**
     * populateItems makes the ListView create its child views without a layout pass; the child is
     * clicked as a tap would be and returned for later visibility checks.
     */
    private static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        View row = list.getChildAt(position);
        list.performItemClick(row, position, position);
        return row;
    }

    private FaqAnswersActivity answers(String id) {
        // The extras bundle is always present; a null id only leaves out the answers_id key.
        Intent intent = new Intent(app, FaqAnswersActivity.class);
        intent.putExtras(new android.os.Bundle());
        if (id != null) {
            intent.putExtra("answers_id", id);
        }
        return Robolectric.buildActivity(FaqAnswersActivity.class, intent).setup().get();
    }

    @Test
    public void subjectsAreListedAndOpenTheirAnswers() {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ListView list = (ListView) faq.findViewById(R.id.list_faq);
        // Two subjects are listed.
        assertEquals(2, list.getAdapter().getCount());
        row(list, 1);
        Intent open = shadowOf(faq).getNextStartedActivity();
        assertEquals(FaqAnswersActivity.class.getName(), open.getComponent().getClassName());
        // The second row opens FaqAnswersActivity with answers_id "2".
        assertEquals("2", open.getStringExtra("answers_id"));
        assertEquals("Deposit and withdrawal", ((TextView) list.getChildAt(1).findViewById(R.id.text_faq_subject)).getText().toString());
    }

    @Test
    public void oneAnswerIsOpenAtATime() {
        FaqAnswersActivity answers = answers("1");
        ListView list = (ListView) answers.findViewById(R.id.list_faq_answers);
        assertEquals(2, list.getAdapter().getCount());
        // A tapped answer shows its body.
        View first = row(list, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.text_faq_answers_body).getVisibility());
        View second = row(list, 1);
        // Tapping another row hides the body of the one open before.
        assertEquals(View.GONE, first.findViewById(R.id.text_faq_answers_body).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.text_faq_answers_body).getVisibility());
        assertTrue(((TextView) second.findViewById(R.id.text_faq_answers_body)).getText().toString().startsWith("Open the profile button"));
        // Tapping the open row again closes it, so none stays open.
        row(list, 1);
        assertEquals(View.GONE, second.findViewById(R.id.text_faq_answers_body).getVisibility());
    }

    @Test
    public void unknownOrMissingAnswersIdIsRefused() {
        // An id of "3" and no id at all are refused alike: the screen finishes and the access
        // toast is shown.
        for (String id : new String[]{"3", null}) {
            FaqAnswersActivity answers = answers(id);
            assertTrue(answers.isFinishing());
            assertEquals(answers.getString(R.string.alert_error_access), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void contactButtonsOpenTheSiteTheDialerAndTheChat() {
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_DIAL}) {
            // Registered so that lookups for the intents the site and phone buttons build find a
            // handler.
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "other.app";
            info.activityInfo.name = "Handler";
            Intent intent = action.equals(Intent.ACTION_VIEW)
                    ? new Intent(action, Uri.parse(app.getString(R.string.url_real_accounts_nontrading)))
                    : new Intent(action, Uri.parse("tel:" + app.getString(R.string.text_button_accounts_phone)));
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        }
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        faq.findViewById(R.id.button_real_accounts_nontrading).performClick();
        // The site button opens the url_real_accounts_nontrading address.
        assertEquals(app.getString(R.string.url_real_accounts_nontrading), shadowOf(faq).getNextStartedActivity().getDataString());
        faq.findViewById(R.id.button_real_accounts_phone).performClick();
        // The phone button starts a dial intent.
        assertEquals(Intent.ACTION_DIAL, shadowOf(faq).getNextStartedActivity().getAction());
        faq.findViewById(R.id.button_real_accounts_chat).performClick();
        // The chat button names ChatWindowActivity directly, so it needs no registered handler.
        assertEquals(ChatWindowActivity.class.getName(), shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
    }
}
